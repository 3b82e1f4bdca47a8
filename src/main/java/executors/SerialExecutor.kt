/*
 * Serializes tasks on top of another executor by handing it one wrapped task at a time.
 */
package executors

import java.util.concurrent.Executor

/** Runs tasks one at a time, in the order they came, on the given executor. */
class SerialExecutor(@JvmField val executor: Executor) : Executor {
    private val tasks = java.util.ArrayDeque<Runnable>()

    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(Runnable {
            try {
                command.run()
            } finally {
                // Runs even when the command throws, so one failure does not stall the tasks
                // behind it.
                next()
            }
        })
        if (active == null) next()
    }

    /** Hands the oldest waiting task to the executor, if any. */
    @Synchronized
    private fun next() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
