/*
 * A tag logger whose info messages are logged only when level is 3 or lower.
 */
package diagnostics

import android.util.Log

/** Logs under a tag at the given level and above (1 verbose, 2 debug, 3 info). */
class TagLogger(@JvmField val level: Int, @JvmField val tag: String, @JvmField val flag: Boolean) {
    fun info(message: String) {
        if (level <= 3) Log.i(tag, message)
    }
}
