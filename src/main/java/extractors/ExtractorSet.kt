package extractors

/** The container formats a source can be read from. */
class ExtractorSet

/** Reads bits, most significant first, from a ByteReader's data at its position. */
class BitReader {
    fun reset(reader: util.ByteReader) {
        TODO()
    }
}
