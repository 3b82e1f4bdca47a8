// Stand-in for the GL context a frame processor renders with; there is no GL here.
package effect

object GlState {
    @JvmStatic
    fun release() {
        TODO()
    }
}
