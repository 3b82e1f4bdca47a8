/*
 * Future callback that hands a linked output surface to the processor in the owner's second slot
 * and logs a warning when linking fails.
 */
package futures

/** A merged future callback: kind 13 ends the link of an output edge. */
class IndexedCallback(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : chaining.FutureCallback {
    override fun onSuccess(result: Any?) {
        ((first as app.media.pipeline.MultiTask).second as processing.SurfaceProcessor).onOutputSurface(result as processing.SurfaceOutput)
    }

    override fun onFailure(error: Throwable) {
        android.util.Log.w("SurfaceProcessorNode", "No surface linked for $second", error)
    }
}
