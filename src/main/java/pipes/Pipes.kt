/*
 * Creates a kotlinx coroutine Channel of the given capacity; the other three arguments do not
 * change it.
 */
package pipes

import kotlinx.coroutines.channels.Channel

object Pipes {
    /** A pipe of the given capacity; kind 6 is the plain buffered pipe. */
    @JvmStatic
    fun create(capacity: Int, onOverflow: Any?, onUndelivered: Any?, kind: Int): Any? = Channel<Any?>(capacity)
}
