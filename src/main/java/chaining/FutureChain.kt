package chaining

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** Turns a result into a future of the next one. */
interface AsyncFunction {
    fun apply(input: Any?): CompletableFuture<*>
}

/** Told how a future ends. */
interface FutureCallback {
    fun onSuccess(result: Any?)

    fun onFailure(error: Throwable)
}

object FutureChain {
    @JvmStatic
    fun chain(future: CompletableFuture<*>, function: AsyncFunction, executor: Executor): CompletableFuture<*> = TODO()

    @JvmStatic
    fun listen(future: CompletableFuture<*>, callback: FutureCallback, executor: Executor) {
        TODO()
    }
}
