/*
 * Models the edges of a camera frame pipeline and the surface handshake on each edge. An edge owns
 * a SettableSurface, whose future its SurfaceRequest completes when the consumer provides a
 * surface or cancels. LinkFunction then wraps the provided surface in a SurfaceOutput for the
 * processor. Invalidating an edge cancels the old future, installs a fresh one and runs the
 * listeners; closing the edge ends that cycle for good.
 */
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

    /** Takes the request for the surface the camera's frames come in on. */
    fun onInputSurface(request: SurfaceRequest)

    /** Takes a surface to draw an output into. */
    fun onOutputSurface(output: SurfaceOutput)
}

/** A node's input edge and the outputs to make from it. */
class ProcessorInput(@JvmField val inputEdge: SurfaceEdge, @JvmField val outputConfigs: List<*>)

class StreamSpec(@JvmField val resolution: Size) {
    /**
     * The builder's build gives an equal StreamSpec, so a caller can change the resolution before
     * rebuilding.
     */
    fun toBuilder(): StreamSpecBuilder = StreamSpecBuilder(resolution)
}

class StreamSpecBuilder(@JvmField var resolution: Size) {
    fun build(): StreamSpec = StreamSpec(resolution)
}

/** A request for an edge's surface: its consumer provides one, or the request ends unserved. */
class SurfaceRequest(@JvmField val resolution: Size, @JvmField val camera: camera.CameraHandle, @JvmField val surface: SettableSurface) {
    fun provideSurface(value: Any) {
        // CompletableFuture.complete has no effect once the future is done, so a surface provided
        // after cancel is ignored.
        surface.future.complete(value)
    }

    fun cancel() {
        // Completes the future with a CancellationException, so anyone waiting sees the request
        // end unserved.
        surface.future.cancel(false)
    }
}

/** A surface that is provided later. */
class SettableSurface {
    @JvmField
    val future = CompletableFuture<Any?>()

    fun surfaceFuture(): CompletableFuture<Any?> = future
}

/** An output surface handed to the processor, with how to draw into it. */
class SurfaceOutput(
    @JvmField val surface: Any?,
    @JvmField val edge: SurfaceEdge,
    @JvmField val format: Int,
    @JvmField val transformInfo: camerautil.TransformInfo
)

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

    /**
     * invalidate resets this to false so that the next consumer can link again.
     */
    @JvmField
    var consumerLinked: Boolean = false

    @JvmField
    var settableSurface = SettableSurface()

    /**
     * Once true it stays true: invalidate becomes a no-op, and checkNotClosed throws
     * IllegalStateException.
     */
    private var closed = false

    fun addOnInvalidated(listener: Runnable) {
        invalidationListeners.add(listener)
    }

    /** A request for this edge's current surface, for its consumer to serve; flag is not used here. */
    fun createSurfaceRequest(camera: camera.CameraHandle, flag: Boolean) = SurfaceRequest(streamSpec.resolution, camera, settableSurface)

    fun checkNotClosed() = check(!closed) { "Edge already closed." }

    /** Drops the surface and the link of an open edge, then tells the listeners, which may link it anew. */
    fun invalidate() {
        if (closed) return
        // The old future is cancelled before it is replaced, so holders of the previous request
        // see it end. The listeners then run against the new surface, so any request they create
        // uses that surface.
        settableSurface.future.cancel(false)
        settableSurface = SettableSurface()
        consumerLinked = false
        for (listener in invalidationListeners) listener.run()
    }

    fun close() {
        // Listeners stay registered but never run again, because invalidate returns early on a
        // closed edge.
        closed = true
        settableSurface.future.cancel(false)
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
    /**
     * Pairs the provided surface, input, with this link's edge, format and transform in a future
     * that is already complete.
     */
    override fun apply(input: Any?): CompletableFuture<*> =
        CompletableFuture.completedFuture(SurfaceOutput(input, edge, format, transformInfo))
}
