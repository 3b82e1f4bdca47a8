/*
 * Single-method interface taking two untyped values.
 */
package functional

/** Called with two values. */
fun interface Callback2 {
    fun invoke(a: Any?, b: Any?)
}
