package codecs

import android.media.MediaCodec
import android.media.MediaFormat

object FormatUtil {
    /** Whether format has the keys a track of this type needs. */
    @JvmStatic
    fun isComplete(type: tracks.TrackType, format: MediaFormat): Boolean {
        TODO()
    }

    /** The decoder's output format once it reports one, else null; drained buffers are released. */
    @JvmStatic
    fun drainFormat(codec: MediaCodec, buffers: codecwrap.CodecBuffers, info: MediaCodec.BufferInfo): MediaFormat? {
        TODO()
    }
}

/** A merged executor: kind 3 runs tasks on the handler in MultiTask.third. */
class BoundTask(@JvmField val kind: Int, @JvmField val owner: app.media.pipeline.MultiTask) : java.util.concurrent.Executor {
    override fun execute(command: Runnable) {
        (owner.third as android.os.Handler).post(command)
    }
}
