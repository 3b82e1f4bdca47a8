/*
 * Single-method consumer of one untyped value.
 */
package functions

/** Takes values. */
fun interface Sink {
    fun accept(value: Any?)
}
