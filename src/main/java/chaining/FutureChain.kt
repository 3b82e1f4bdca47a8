/*
 * Wraps CompletableFuture composition and completion callbacks, running the caller's code on a
 * given executor.
 */
package chaining

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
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
    /**
     * If future fails, function is never called and the result fails too; otherwise the future
     * that function returns becomes the result.
     */
    @JvmStatic
    fun chain(future: CompletableFuture<*>, function: AsyncFunction, executor: Executor): CompletableFuture<*> =
        future.thenComposeAsync({ function.apply(it) }, executor)

    /** Tells the callback how the future ends, unwrapped from CompletionException. */
    @JvmStatic
    fun listen(future: CompletableFuture<*>, callback: FutureCallback, executor: Executor) {
        // Failures from earlier stages arrive wrapped in CompletionException; the callback gets
        // the cause, or the wrapper itself when it has none.
        future.whenCompleteAsync({ result, error ->
            if (error == null) callback.onSuccess(result)
            else callback.onFailure(if (error is CompletionException) error.cause ?: error else error)
        }, executor)
    }
}
