/*
 * Runnable that passes the input edge and one output entry to the owner's linkOutput.
 */
package listeners

/** A merged listener: kind 10 acts on an output edge's invalidation. */
class EdgeListener(
    @JvmField val owner: app.media.pipeline.MultiTask,
    @JvmField val inputEdge: processing.SurfaceEdge,
    @JvmField val entry: Map.Entry<*, *>,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        owner.linkOutput(inputEdge, entry)
    }
}
