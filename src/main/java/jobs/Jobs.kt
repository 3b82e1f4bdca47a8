/*
 * Minimal job and completion primitives over coroutine contexts: a job element found by one shared
 * key, a once-only job that runs completion hooks, a once-only signal, and an
 * executor-to-dispatcher adapter.
 */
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

    private val hooks = ArrayList<datastore.CompletionHook>()
    private var done = false
    private var cause: Throwable? = null

    /** Runs the hook when the job completes, or now if it already has. */
    fun onCompletion(hook: datastore.CompletionHook) {
        // done is checked under the lock, so a hook is either queued before completion or run at
        // once with the final cause.
        synchronized(this) {
            if (!done) {
                hooks.add(hook)
                return
            }
        }
        hook.invoke(cause)
    }

    /** Completes the job once, with the cause (null when it ended normally), and runs its hooks. */
    fun complete(cause: Throwable?): Boolean {
        val toRun = synchronized(this) {
            // A second call returns false and keeps the first cause.
            if (done) return false
            done = true
            this.cause = cause
            // Hooks are copied and cleared under the lock but run outside it, so other threads
            // calling onCompletion or complete are not blocked while hooks run.
            ArrayList(hooks).also { hooks.clear() }
        }
        for (hook in toRun) hook.invoke(cause)
        return true
    }
}

/** Completes once. */
class DoneSignal {
    private val done = kotlinx.coroutines.CompletableDeferred<Unit>()

    fun isDone(): Boolean = done.isCompleted

    fun complete(value: Unit): Boolean = done.complete(value)
}

object DispatcherUtil {
    @JvmStatic
    fun fromExecutor(executor: java.util.concurrent.Executor): kotlinx.coroutines.CoroutineDispatcher =
        executor.asCoroutineDispatcher()
}
