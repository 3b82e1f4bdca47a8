/*
 * Single-method interface for completing a pending result with a value.
 */
package concurrentfutures

/** Completes a pending result. */
fun interface ResultCompleter {
    fun complete(value: Any?): Boolean
}
