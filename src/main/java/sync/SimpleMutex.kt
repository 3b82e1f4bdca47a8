package sync

/** A mutex for coroutines. */
class SimpleMutex {
    suspend fun lock() {
        TODO()
    }

    fun unlock(owner: Any?) {
        TODO()
    }
}

/** Counts what may go ahead. */
class Permits(@JvmField val count: Int)
