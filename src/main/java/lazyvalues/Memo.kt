/*
 * Lazily caches a source's value with double-checked locking on this.
 */
package lazyvalues

/** Computes its source's value on the first call and returns that value ever after. */
class Memo(@JvmField val source: providers.Source) : providers.Source {
    @Volatile
    private var computed = false

    private var value: Any? = null

    override fun get(): Any? {
        if (!computed) {
            synchronized(this) {
                if (!computed) {
                    value = source.get()
                    // Set after value, so the volatile read publishes it; a null result is cached
                    // too, and a throwing source leaves computed false for a retry.
                    computed = true
                }
            }
        }
        return value
    }
}
