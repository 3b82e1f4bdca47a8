package datastore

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
        TODO()
    }
}

/** The data a store holds. */
class StoreState(@JvmField val data: Any?)

class StateHolder {
    fun update(state: StoreState) {
        TODO()
    }
}

class Coordinator {
    suspend fun lock(task: InitTask): Any? = TODO()
}

/** A store that keeps its data in a file. */
class StoreCore {
    @JvmField
    val stateHolder = StateHolder()

    fun coordinator(): Coordinator = TODO()

    companion object {
        @JvmStatic
        suspend fun readState(store: StoreCore, requireLock: Boolean): StoreState = TODO()
    }
}

/** Applies the migrations in order under the lock and yields the new state. */
class InitTask(@JvmField val store: StoreCore, @JvmField val owner: app.media.pipeline.MultiTask, @JvmField val extra: Any?)
