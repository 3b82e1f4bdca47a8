package executors

import java.util.concurrent.Executor

/** Runs tasks one at a time, in the order they came, on the given executor. */
class SerialExecutor(@JvmField val executor: Executor) : Executor {
    override fun execute(command: Runnable) {
        TODO()
    }
}
