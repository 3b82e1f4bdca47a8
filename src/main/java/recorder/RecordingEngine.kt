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
    var pendingVideoData: Any? = null

    @JvmField
    var encoderOutput: subtitles.IndexedHolder? = null

    fun startMuxer(recording: ActiveRecording) {
        TODO()
    }

    fun writeAudio(data: encoding.EncodedChunk, recording: ActiveRecording) {
        TODO()
    }
}
