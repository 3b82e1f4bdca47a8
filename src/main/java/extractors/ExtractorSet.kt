/*
 * Declares a container-format marker and a bit reader that pulls big-endian bit fields from a byte
 * array, tracking a byte and a bit offset.
 */
package extractors

/** The container formats a source can be read from. */
class ExtractorSet

/** Reads bits, most significant first, from a ByteReader's data at its position. */
class BitReader {
    private var data = ByteArray(0)
    private var byteOffset = 0
    private var bitOffset = 0

    /** Reads from reader.data at reader.position, up to reader.limit. */
    fun reset(reader: util.ByteReader) {
        data = reader.data
        byteOffset = reader.position
        bitOffset = 0
    }

    fun readBits(count: Int): Int {
        var value = 0
        repeat(count) {
            // Takes bit 7 - bitOffset: from byte 0b10110000, readBits(3) yields 0b101 = 5; beyond
            // 32 bits the earliest ones shift out.
            value = (value shl 1) or ((data[byteOffset].toInt() shr (7 - bitOffset)) and 1)
            if (++bitOffset == 8) {
                bitOffset = 0
                byteOffset++
            }
        }
        return value
    }

    /** Skips to the start of the next byte unless already there. */
    fun byteAlign() {
        if (bitOffset != 0) {
            bitOffset = 0
            byteOffset++
        }
    }
}
