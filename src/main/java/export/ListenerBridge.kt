package export

/** The caller's listener for an export's end. */
interface ExportListener {
    fun onCompleted(outputPath: String)

    fun onError(error: Exception)
}

/** The exporter's listener: forwards the end to the caller and stops the progress poller. */
class ListenerBridge(@JvmField val owner: app.media.pipeline.MultiTask, @JvmField val listener: ExportListener) {
    fun onCompleted(outputPath: String) {
        TODO()
    }

    fun onError(error: Exception) {
        TODO()
    }
}
