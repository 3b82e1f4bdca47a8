/*
 * Tests MultiTask built over a StoreCore and a list of migrations: runOnce applies the migrations
 * in list order to the file's text, publishes the result in stateHolder, writes it back, and does
 * so only once even under concurrent callers or after a failure. store makes a temp file per call,
 * so no test sees another's data. The last test covers a MultiTask that ties a Channel's lifetime
 * to a job scope.
 */
package app.media.pipeline

import datastore.Migration
import datastore.StoreCore
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    /**
     * createTempFile gives a unique file per call, preloaded with text.
     */
    private fun store(text: String) = StoreCore(File.createTempFile("store", ".txt").apply { writeText(text) })

    @Test
    fun runOnceMigratesInOrderOrReadsPlainly() = runBlocking {
        val store = store("1")
        val task = MultiTask(store, listOf(Migration { it + "a" }, Migration { it + "b" }))
        task.runOnce()
        // Migrations run in list order: "1" plus a plus b gives "1ab".
        assertEquals("1ab", store.stateHolder.state!!.data)
        assertEquals("1ab", store.file.readText())
        // A second runOnce must not apply the migrations again, so the file stays "1ab".
        task.runOnce()
        assertEquals("1ab", store.file.readText())

        val plain = store("2")
        MultiTask(plain, emptyList<Migration>()).runOnce()
        assertEquals("2", plain.stateHolder.state!!.data)
    }

    @Test
    fun failedMigrationIsUndoneAndRetried() = runBlocking {
        val store = store("x")
        val calls = AtomicInteger()
        val task = MultiTask(store, listOf(Migration { it + "1" }, Migration {
            // Throws only on the first call, so a retry succeeds.
            if (calls.incrementAndGet() == 1) throw IllegalStateException("boom")
            it + "2"
        }))
        val error = runCatching { task.runOnce() }.exceptionOrNull()
        assertEquals("boom", error!!.message)
        // Neither the file nor the state keeps the first migration's "x1": the failed run leaves
        // nothing behind.
        assertEquals("x", store.file.readText())
        assertNull(store.stateHolder.state)
        task.runOnce()
        assertEquals("x12", store.stateHolder.state!!.data)
        assertEquals("x12", store.file.readText())
        // The second migration ran twice, once failing and once on the retry.
        assertEquals(2, calls.get())
    }

    @Test
    fun concurrentCallersApplyOnce() {
        val store = store("")
        val calls = AtomicInteger()
        val task = MultiTask(store, listOf(Migration { calls.incrementAndGet(); Thread.sleep(50); it + "m" }))
        // Eight coroutines on the default pool call runOnce together; the 50 ms sleep keeps the
        // first migration running while the others arrive.
        runBlocking(Dispatchers.Default) { repeat(8) { launch { task.runOnce() } } }
        // One migration run and a single "m" in the file mean the other callers waited and reused
        // the finished result.
        assertEquals(1, calls.get())
        assertEquals("m", store.file.readText())
    }

    @Test
    fun jobCompletionClosesPipeAndDrainsIt() {
        val job = jobs.JobImpl()
        val events = ArrayList<Any?>()
        // The second argument records job completion with its cause; the third receives each
        // undelivered element together with that cause.
        val task = MultiTask(object : jobs.Scope {
            override fun context() = job
        }, { events.add("done:" + it?.message) }, { m, c -> events.add("$m:" + c?.message) })
        @Suppress("UNCHECKED_CAST")
        val pipe = task.third as Channel<Any?>
        pipe.trySend("a")
        pipe.trySend("b")
        // Sending alone triggers neither callback.
        assertTrue(events.isEmpty())
        job.complete(RuntimeException("end"))
        // Completing the job reports done with its cause first, then hands each pending element to
        // the undelivered handler in send order, and closes the channel.
        assertEquals(listOf("done:end", "a:end", "b:end"), events)
        assertTrue(pipe.isClosedForSend)

        val free = MultiTask(object : jobs.Scope {
            override fun context() = EmptyCoroutineContext
        }, { events.add(it) }, { _, _ -> })
        // With no Job in the context there is nothing to watch, so the channel stays open.
        assertFalse((free.third as Channel<*>).isClosedForSend)
    }
}
