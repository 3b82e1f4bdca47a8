/*
 * Wraps a kotlinx Mutex; lock suspends until the mutex is free, and unlock passes owner to
 * Mutex.unlock.
 */
package sync

import kotlinx.coroutines.sync.Mutex

/** A mutex for coroutines. */
class SimpleMutex {
    private val mutex = Mutex()

    suspend fun lock() {
        mutex.lock()
    }

    fun unlock(owner: Any?) {
        mutex.unlock(owner)
    }
}

/** Counts what may go ahead. */
class Permits(@JvmField val count: Int)
