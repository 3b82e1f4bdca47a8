/*
 * Keeps a recorder's encoder state and feeds encoded chunks into a Muxer. Video and audio that
 * arrive before the muxer exists wait in pendingVideoData and audioCache. startMuxer writes both
 * out once a recording begins.
 */
package recorder

import android.media.AudioDeviceInfo

/** Told when the audio route changes. */
fun interface AudioRouteCallback {
    fun onRouteChanged(device: AudioDeviceInfo?)
}

/** A recording in progress. */
class ActiveRecording

/** The recorder's state as its encoders report. */
class RecordingEngine {
    @JvmField
    var errorState: Any? = null

    @JvmField
    var audioState: Int = 0

    @JvmField
    var muxer: Muxer? = null

    @JvmField
    var stopping: Boolean = false

    @JvmField
    val audioCache = java.util.ArrayDeque<encoding.BufferedChunk>()

    @JvmField
    var pendingVideoData: encoding.EncodedChunk? = null

    @JvmField
    var encoderOutput: subtitles.IndexedHolder? = null

    /** Starts the muxer for recording and writes the pending video, then the cached audio oldest first. */
    fun startMuxer(recording: ActiveRecording) {
        val started = Muxer(recording)
        muxer = started
        pendingVideoData?.let { started.write(encoding.BufferedChunk(it)) }
        // Cleared so that a later start does not write the same video chunk again.
        pendingVideoData = null
        while (audioCache.isNotEmpty()) started.write(audioCache.pollLast())
    }

    /** Writes a copy of data to the running muxer; the caller closes data. */
    fun writeAudio(data: encoding.EncodedChunk, recording: ActiveRecording) {
        // Valid only after startMuxer; before that, muxer is null and !! throws
        // NullPointerException.
        muxer!!.write(encoding.BufferedChunk(data))
    }
}
