/*
 * Dispatches one of two notifications chosen by kind, casting target to the matching listener
 * type.
 */
package androidx.lifecycle

/** A merged runnable: kind 10 tells a frame listener that processing ended; 29 fires an export timeout. */
class NotifyRunnable(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        // Any other kind does nothing.
        when (kind) {
            10 -> (target as media.FrameListener).onEnded()
            29 -> (target as transform.TimeoutHandler).onTimeout()
        }
    }
}
