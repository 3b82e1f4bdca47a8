// Stand-in for the GL context a frame processor renders with; there is no GL here: it only
// records that it was released.
package effect

object GlState {
    @Volatile
    @JvmField
    var released: Boolean = false

    @JvmStatic
    fun release() {
        released = true
    }
}
