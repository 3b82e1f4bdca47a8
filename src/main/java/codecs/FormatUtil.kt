/*
 * Media format checks and a non-blocking probe for a codec's output format, plus an executor that
 * posts to a handler.
 */
package codecs

import android.media.MediaCodec
import android.media.MediaFormat

/**
 * Any track type other than VIDEO is checked for the audio keys, besides mime.
 */
object FormatUtil {
    /** Whether format has the keys a track of this type needs. */
    @JvmStatic
    fun isComplete(type: tracks.TrackType, format: MediaFormat): Boolean =
        format.containsKey("mime") && (if (type == tracks.TrackType.VIDEO)
            listOf("width", "height", "frame-rate") else listOf("channel-count", "sample-rate")).all(format::containsKey)

    /** The decoder's output format once it reports one, else null; drained buffers are released. */
    @JvmStatic
    fun drainFormat(codec: MediaCodec, buffers: codecwrap.CodecBuffers, info: MediaCodec.BufferInfo): MediaFormat? {
        // Timeout 0 returns at once; a negative id other than format-changed, such as try-again,
        // yields null.
        val id = codec.dequeueOutputBuffer(info, 0)
        if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) return codec.outputFormat
        // Real buffers are dropped unrendered, so callers loop until a format appears.
        if (id >= 0) codec.releaseOutputBuffer(id, false)
        return null
    }
}

/** A merged executor: kind 3 runs tasks on the handler in MultiTask.third. */
class BoundTask(@JvmField val kind: Int, @JvmField val owner: app.media.pipeline.MultiTask) : java.util.concurrent.Executor {
    override fun execute(command: Runnable) {
        (owner.third as android.os.Handler).post(command)
    }
}
