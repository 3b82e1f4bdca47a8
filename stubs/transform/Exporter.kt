// Stand-in for the transcoding engine, which these machines lack: it encodes no media. On its
// looper it writes to the output path a plain-text list of what it would export (each item's
// source, then its effects), moves its progress to 100, then reports completion (or a failure).
package transform

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

class Exporter(
    @JvmField val context: Context,
    @JvmField val request: muxing.ExportRequest?,
    @JvmField val audioMimes: List<String>,
    @JvmField val trimOptimized: Boolean,
    @JvmField val timeoutMs: Long,
    @JvmField val mode: Int,
    @JvmField val listeners: List<export.ListenerBridge>,
    @JvmField val loaderFactory: LoaderFactory?,
    @JvmField val videoFactory: Any?,
    @JvmField val muxerFactory: Any?,
    @JvmField val encoderInfo: EncoderInfo,
    @JvmField val looper: Looper,
    @JvmField val debugOverlay: Any?,
    @JvmField val clock: Any?,
    @JvmField val logger: Any?
) {
    @JvmField
    var watchdog: io.flutter.view.ExportWatchdog? = null

    @JvmField
    var composition: Composition? = null

    @JvmField
    var exportComposition: Composition? = null

    @JvmField
    var outputPath: String? = null

    @JvmField
    val progressHolder = ProgressHolder()

    @JvmField
    var fallbackEncoderInfo: EncoderInfo? = null

    @Volatile
    private var running = false

    private val handler = Handler(looper)

    /** Writes each item's source and effects to the target path, then completes, on the looper. */
    fun startInternal(composition: Composition?, target: OutputTarget, fallbackInfo: EncoderInfo?, startUs: Long) {
        running = true
        handler.post {
            if (!running) return@post
            try {
                val text = StringBuilder()
                for (sequence in composition!!.sequences) for (item in (sequence as ItemSequence).items) {
                    val effects = (item as EditedItem).effects
                    text.append(item.mediaItem?.source?.uri).append('\n')
                    for (e in effects.audioProcessors + effects.videoEffects) text.append("  ").append(e).append('\n')
                }
                File(target.path!!).writeText(text.toString())
                progressHolder.percent = 100
                handler.post { end(target.path, null) }
            } catch (e: Exception) {
                end(null, e)
            }
        }
    }

    /** Copies the progress into state; false once the export has ended. */
    fun getProgress(state: progress.ProgressState): Boolean {
        state.percent = progressHolder.percent
        return running
    }

    /** Ends the export with error, on the looper, unless it has ended already. */
    fun fail(error: Exception) {
        handler.post { end(null, error) }
    }

    private fun end(path: String?, error: Exception?) {
        if (!running) return
        running = false
        watchdog?.let {
            it.scheduledTimeout?.cancel(false)
            it.scheduler.shutdown()
        }
        for (listener in listeners) if (error == null) listener.onCompleted(path!!) else listener.onError(error)
    }
}
