/*
 * A capture failure type, a consumer that fails a surface request's future with an error, output
 * transform data, and an executor that runs tasks inline.
 */
package camerautil

import android.graphics.Rect
import android.util.Size
import java.util.concurrent.Executor
import java.util.function.Consumer

/** A failed capture and its code. */
class CaptureError(@JvmField val code: Int, message: String?) : Exception(message)

/** A merged task: kind 1 gives up a surface request when the processor fails. */
class IndexedTask(@JvmField val target: Any?, @JvmField val kind: Int) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        (target as processing.SurfaceRequest).surface.future.completeExceptionally(error)
    }
}

/** How an output's frames are placed relative to the camera's. */
class TransformInfo(
    @JvmField val resolution: Size,
    @JvmField val cropRect: Rect,
    @JvmField val camera: camera.CameraHandle?,
    @JvmField val rotationDegrees: Int,
    @JvmField val mirroring: Boolean
)

object DirectExecutor {
    /**
     * Each call makes a new executor that runs the task on the calling thread before execute
     * returns.
     */
    @JvmStatic
    fun get(): Executor = Executor { it.run() }
}
