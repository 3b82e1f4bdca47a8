/*
 * Defines the encoder-output listener and chunk types, and copies a chunk's bytes so they stay
 * usable after the chunk is closed.
 */
package encoding

import java.nio.ByteBuffer

/** Receives an encoder's output. */
interface EncodingListener {
    fun onFrame(frame: EncodeFailure)

    fun onEncodedData(data: EncodedChunk)

    fun setCallback(call: subtitles.IndexedHolder)

    fun flush()
}

/** An encoder's failure. */
class EncodeFailure(@JvmField val cause: Throwable?)

/** Encoded data that must be closed once used. */
interface EncodedChunk {
    fun data(): ByteBuffer

    fun timeUs(): Long

    fun close()
}

/** A copy of a chunk's data that outlives the chunk. */
class BufferedChunk(chunk: EncodedChunk) {
    @JvmField
    val data: ByteBuffer

    @JvmField
    val timeUs: Long = chunk.timeUs()

    init {
        // duplicate leaves the chunk's own position alone; the copy spans position to limit, flip
        // makes it readable from 0, and the chunk is not closed here.
        val source = chunk.data().duplicate()
        data = ByteBuffer.allocate(source.remaining()).put(source)
        data.flip()
    }
}
