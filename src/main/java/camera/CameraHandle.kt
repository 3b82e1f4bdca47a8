/*
 * Marker types for the caller's cameras, and a runnable that gives a processor its input surface
 * request.
 */
package camera

/** The caller's camera. */
interface CameraHandle

/** The caller's cameras. */
interface CameraRegistry

/** A merged runnable: kind 15 hands a surface request to a processor. */
class IndexedRunnable(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {
    override fun run() {
        (first as processing.SurfaceProcessor).onInputSurface(second as processing.SurfaceRequest)
    }
}
