/*
 * Precondition checks that throw IllegalArgumentException or IllegalStateException when the
 * condition is false.
 */
package checks

object Checks {
    /**
     * The caller builds the message even when the check passes.
     */
    @JvmStatic
    fun requireArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun require(condition: Boolean) {
        if (!condition) throw IllegalArgumentException()
    }

    @JvmStatic
    fun requireState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
