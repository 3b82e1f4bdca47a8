// Stand-in for the media muxer, which writes no file here: it records what it is given.
package recorder

/** A muxer started for recording; it keeps the samples written to it, in order. */
class Muxer(@JvmField val recording: ActiveRecording) {
    @JvmField
    val samples = ArrayList<encoding.BufferedChunk>()

    fun write(sample: encoding.BufferedChunk) {
        samples.add(sample)
    }
}
