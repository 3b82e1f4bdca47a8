/*
 * A functional supplier that returns a value on each call to get.
 */
package providers

/** Provides a value each time it is asked. */
fun interface Source {
    fun get(): Any?
}
