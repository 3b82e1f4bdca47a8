// Stand-in for the transcoding engine, which these machines lack: it encodes no media. It writes
// to the output path a plain-text list of what it would export, then reports completion.
package transform

import android.content.Context
import android.os.Looper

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
    var watchdog: io.flutter.view.r_2? = null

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

    fun startInternal(composition: Composition?, target: OutputTarget, fallbackInfo: EncoderInfo?, startUs: Long) {
        TODO()
    }
}
