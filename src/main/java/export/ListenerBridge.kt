/*
 * Passes an export's end on to the caller's listener after removing the progress poller's pending
 * posts.
 */
package export

/** The caller's listener for an export's end. */
interface ExportListener {
    fun onCompleted(outputPath: String)

    fun onError(error: Exception)
}

/** The exporter's listener: forwards the end to the caller and stops the progress poller. */
class ListenerBridge(@JvmField val owner: app.media.pipeline.MultiTask, @JvmField val listener: ExportListener) {
    fun onCompleted(outputPath: String) {
        // Stopped first, so no progress is posted after the caller hears the end; needs a Handler
        // in second and the Runnable in fourth.
        stopPoller()
        listener.onCompleted(outputPath)
    }

    fun onError(error: Exception) {
        stopPoller()
        listener.onError(error)
    }

    private fun stopPoller() {
        (owner.second as android.os.Handler).removeCallbacks(owner.fourth as Runnable)
    }
}
