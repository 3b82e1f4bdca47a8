/*
 * Capture error plumbing: a host passes messages straight to the caller's sink, a posted task
 * calls it, and a forwarder hands capture errors to a result; a separate action invalidates edges.
 */
package cameraplugin

import android.os.Handler

/** A merged action: kind 2 invalidates every edge of a node's outputs. */
class IndexedAction(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        // Target must be a map whose values are all SurfaceEdge; any other value fails the cast
        // after the earlier edges were already invalidated.
        for (edge in (target as Map<*, *>).values) (edge as processing.SurfaceEdge).invalidate()
    }
}

/** Where a capture's callbacks run. */
class CaptureBinding(@JvmField val executor: Handler)

/** Sends capture error messages to the caller's errors sink. */
class CaptureCallbackHost(@JvmField val binding: CaptureBinding, @JvmField val errors: functions.Sink) {
    fun sendError(message: String) {
        // Runs on the calling thread; the binding's handler is not used here.
        errors.accept(message)
    }
}

/** A merged task: kind 2 sends an error message through the host. */
class PostedTask(@JvmField val kind: Int, @JvmField val host: CaptureCallbackHost, @JvmField val message: String) : Runnable {
    override fun run() {
        if (kind == 2) host.sendError(message)
    }
}

/** The caller's result of a capture. */
interface CaptureResult {
    fun onError(error: Throwable)
}

object ResultForwarder {
    @JvmStatic
    fun forwardError(error: camerautil.CaptureError, result: CaptureResult) {
        result.onError(error)
    }
}
