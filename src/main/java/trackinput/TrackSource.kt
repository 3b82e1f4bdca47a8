/*
 * Declares a reader of audio and video samples by track type, and the SampleChunk it fills with a
 * sample's buffer, time and keyframe flag. buffer is lateinit, so reading it before it is assigned
 * throws.
 */
package trackinput

import android.media.MediaFormat
import java.nio.ByteBuffer

/** The caller's source of track samples. */
interface TrackSource {
    fun getTrackFormat(type: tracks.TrackType): MediaFormat?

    fun selectTrack(type: tracks.TrackType)

    fun canReadTrack(type: tracks.TrackType): Boolean

    fun readTrack(chunk: SampleChunk)

    fun deselectTrack()

    fun reset()
}

/** One sample read from a source. */
class SampleChunk {
    lateinit var buffer: ByteBuffer

    @JvmField
    var timeUs: Long = 0

    @JvmField
    var keyframe: Boolean = false
}
