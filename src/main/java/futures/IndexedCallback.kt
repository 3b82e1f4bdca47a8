package futures

/** A merged future callback: kind 13 ends the link of an output edge. */
class IndexedCallback(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : chaining.FutureCallback {
    override fun onSuccess(result: Any?) {
        TODO()
    }

    override fun onFailure(error: Throwable) {
        TODO()
    }
}
