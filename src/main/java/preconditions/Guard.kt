/*
 * Runs precondition checks that throw the standard exception for their kind when a condition is
 * false, and otherwise do nothing.
 */
package preconditions

object Guard {
    @JvmStatic
    fun stateWithFormat(condition: Boolean, template: String, arg: Any?) {
        // Only the first %s is replaced, so "Bad %s and %s" with 3 gives "Bad 3 and %s"; a null
        // arg becomes "null".
        if (!condition) throw IllegalStateException(template.replaceFirst("%s", arg.toString()))
    }

    @JvmStatic
    fun argumentWithMessage(message: Any, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message.toString())
    }

    @JvmStatic
    fun state(condition: Boolean) {
        if (!condition) throw IllegalStateException()
    }

    @JvmStatic
    fun argument(condition: Boolean) {
        if (!condition) throw IllegalArgumentException()
    }

    @JvmStatic
    fun <T> notNull(value: T?, name: String): T = value ?: throw NullPointerException(name)
}
