/*
 * Persists one text value in a file, with hooks, migrations and a mutex. InitTask reads, migrates
 * and writes back; Coordinator.lock runs it under the store's mutex, and readState can take the
 * same mutex. CompletionHook ties a job's end to closing a channel and draining what is left in
 * it.
 */
package datastore

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

/** Told when a scope's job completes, with its cause. */
fun interface ScopeHook {
    fun onComplete(cause: Throwable?)
}

/** Takes what is left in a pipe, with the cause that closed it. */
fun interface MessageConsumer {
    fun accept(message: Any?, cause: Throwable?)
}

/** On the job's completion: calls onComplete, closes the pipe, hands what is left to the consumer. */
class CompletionHook(@JvmField val onComplete: ScopeHook, @JvmField val owner: app.media.pipeline.MultiTask) {
    fun invoke(cause: Throwable?) {
        // The hook runs first; then the pipe is closed with the same cause, so no new element can
        // be sent while it is drained.
        onComplete.onComplete(cause)
        @Suppress("UNCHECKED_CAST")
        val pipe = owner.third as Channel<Any?>
        pipe.close(cause)
        while (true) {
            // After close, tryReceive still yields buffered elements and fails once they are gone,
            // which ends the loop.
            val next = pipe.tryReceive()
            if (!next.isSuccess) break
            (owner.second as MessageConsumer).accept(next.getOrNull(), cause)
        }
    }
}

/** Turns the stored text into its next version. */
fun interface Migration {
    fun migrate(data: String): String
}

/** The data a store holds. */
class StoreState(@JvmField val data: Any?)

/** Keeps the store's latest state. */
class StateHolder {
    @Volatile
    @JvmField
    var state: StoreState? = null

    fun update(state: StoreState) {
        this.state = state
    }
}

/** The store's lock. */
class Coordinator {
    @JvmField
    val mutex = Mutex()

    /**
     * withLock releases the mutex even if the task throws.
     */
    suspend fun lock(task: InitTask): Any? = mutex.withLock { task.run() }
}

/** A store that keeps one UTF-8 text value in a file; a missing file reads as "". */
class StoreCore(@JvmField val file: File) {
    @JvmField
    val stateHolder = StateHolder()

    private val coordinator = Coordinator()

    fun coordinator(): Coordinator = coordinator

    fun read(): String = if (file.exists()) file.readText() else ""

    fun write(data: String) = file.writeText(data)

    companion object {
        // The Mutex is not reentrant: code already inside Coordinator.lock must pass requireLock
        // as false, or it suspends forever.
        @JvmStatic
        suspend fun readState(store: StoreCore, requireLock: Boolean): StoreState =
            StoreState(if (requireLock) store.coordinator.mutex.withLock { store.read() } else store.read())
    }
}

/** Applies the migrations in order under the lock and yields the new state. */
class InitTask(@JvmField val store: StoreCore, @JvmField val owner: app.media.pipeline.MultiTask, @JvmField val extra: Any?) {
    /** Writes the result back only when every migration succeeded. */
    fun run(): StoreState {
        // A migration that throws stops the run before write, so the file keeps its old text.
        var data = store.read()
        for (m in owner.third as List<*>) data = (m as Migration).migrate(data)
        store.write(data)
        return StoreState(data)
    }
}
