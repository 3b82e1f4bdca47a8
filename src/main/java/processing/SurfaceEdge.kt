package processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

/** The caller's processor of camera frames. */
interface SurfaceProcessor {
    val released: AtomicBoolean

    fun execute(task: Runnable, onError: Consumer<Throwable>)

    fun release()
}

/** A node's input edge and the outputs to make from it. */
class ProcessorInput(@JvmField val inputEdge: SurfaceEdge, @JvmField val outputConfigs: List<*>)

class StreamSpec(@JvmField val resolution: Size) {
    fun toBuilder(): StreamSpecBuilder = StreamSpecBuilder(resolution)
}

class StreamSpecBuilder(@JvmField var resolution: Size) {
    fun build(): StreamSpec = StreamSpec(resolution)
}

/** A request for a surface to draw into. */
class SurfaceRequest {
    fun cancel() {
        TODO()
    }
}

/** A surface that is provided later. */
class SettableSurface {
    fun surfaceFuture(): CompletableFuture<Any?> = TODO()
}

/** A stream of frames between two nodes. */
class SurfaceEdge(
    @JvmField val targets: Int,
    @JvmField val format: Int,
    @JvmField val streamSpec: StreamSpec,
    @JvmField val sensorToBufferTransform: Matrix,
    @JvmField val hasCameraTransform: Boolean,
    @JvmField val cropRect: Rect,
    @JvmField val rotationDegrees: Int,
    @JvmField val targetRotation: Int,
    @JvmField val mirroring: Boolean
) {
    @JvmField
    val invalidationListeners: MutableList<Runnable> = ArrayList()

    @JvmField
    var consumerLinked: Boolean = false

    @JvmField
    val settableSurface = SettableSurface()

    fun addOnInvalidated(listener: Runnable) {
        invalidationListeners.add(listener)
    }

    fun createSurfaceRequest(camera: camera.CameraHandle, flag: Boolean): SurfaceRequest = TODO()

    fun checkNotClosed() {
        TODO()
    }
}

/** Links an output edge's surface to the processor once it is provided. */
class LinkFunction(
    @JvmField val edge: SurfaceEdge,
    @JvmField val surface: SettableSurface,
    @JvmField val format: Int,
    @JvmField val transformInfo: camerautil.TransformInfo,
    @JvmField val extra: Any?
) : chaining.AsyncFunction {
    override fun apply(input: Any?): CompletableFuture<*> = TODO()
}
