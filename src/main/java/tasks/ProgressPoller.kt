/*
 * Polls an export on a Handler: each run reads progress into state, reports the percent to sink
 * and reposts itself 100 ms later while the exporter says it is running. Kinds other than 1 do
 * nothing.
 */
package tasks

/** A merged runnable: kind 1 polls an export's progress while it runs. */
class ProgressPoller(
    @JvmField val owner: app.media.pipeline.MultiTask,
    @JvmField val state: progress.ProgressState,
    @JvmField val sink: logging.ProgressSink,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val running = (owner.third as transform.Exporter).getProgress(state)
                sink.onProgress(state.percent)
                if (running) (owner.second as android.os.Handler).postDelayed(this, 100)
            }
        }
    }
}
