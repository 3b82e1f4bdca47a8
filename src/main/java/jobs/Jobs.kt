package jobs

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher

/** Where coroutines run; its context may carry a job. */
interface Scope {
    fun context(): CoroutineContext
}

object JobKey {
    @JvmField
    val KEY: CoroutineContext.Key<Job> = object : CoroutineContext.Key<Job> {}
}

/** A unit of work that completes once. */
interface Job : CoroutineContext.Element

class JobImpl : Job {
    override val key: CoroutineContext.Key<*>
        get() = JobKey.KEY

    fun onCompletion(hook: datastore.CompletionHook) {
        TODO()
    }
}

/** Completes once. */
class DoneSignal {
    fun isDone(): Boolean = TODO()

    fun complete(value: Unit): Boolean = TODO()
}

object DispatcherUtil {
    @JvmStatic
    fun fromExecutor(executor: java.util.concurrent.Executor): kotlinx.coroutines.CoroutineDispatcher =
        executor.asCoroutineDispatcher()
}
