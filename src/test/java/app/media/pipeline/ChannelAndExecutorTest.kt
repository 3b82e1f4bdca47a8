/*
 * Robolectric tests that drive MultiTask through a fake message host, an executor pool, a lazily
 * built upload runner and an audio route listener. The fake host appends the arguments of every
 * send and handler registration to log, so each test reads back what MultiTask passed by index.
 * The string codec makes encoded payloads comparable as ByteBuffers. JUnit builds a new instance
 * per test, so log starts empty in each one.
 */
package app.media.pipeline

import android.media.*
import callbacks.TaggedCallback
import java.nio.ByteBuffer
import java.util.concurrent.*
import kotlinx.coroutines.*
import messaging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*
import providers.Source

@RunWith(RobolectricTestRunner::class)
class ChannelAndExecutorTest {
    val codec = object : MessageCodec {
        // Encodes any value as the bytes of its string form and decodes by reading the whole
        // backing array, so "hi" round-trips as "hi" and null stays null both ways.
        override fun encodeMessage(m: Any?) = m?.let { ByteBuffer.wrap("$it".toByteArray()) }
        override fun decodeMessage(m: ByteBuffer?) = m?.let { String(it.array()) }
    }
    /**
     * Each entry is the argument list of one host call, in call order; an extra or missing call
     * shifts every later index the tests read.
     */
    val log = ArrayList<List<*>>()
    val host = object : MessageChannelHost {
        override fun send(n: String, m: ByteBuffer?, r: BinaryReply?) { log += listOf(n, m, r) }
        override fun setHandler(n: String, h: TaggedCallback?) { log += listOf(n, h) }
        override fun setHandlerOnQueue(n: String, h: TaggedCallback?, q: queues.TaskQueue) { log += listOf(n, h, q) }
    }

    @Test
    fun channelCodes() {
        val task = MultiTask(host, "ch", codec, null)
        var got: Any? = null
        task.writeAsync("hi", Reply { got = it })
        // ByteBuffer equality compares remaining content, so the sent payload must equal a fresh
        // encoding of "hi".
        assertEquals(codec.encodeMessage("hi"), log[0][1])
        (log[0][2] as BinaryReply).reply(codec.encodeMessage("ok"))
        // Answering through the BinaryReply the host received must decode the bytes and hand "ok"
        // to the Reply.
        assertEquals("ok", got)
        task.fetchAsync { m, r -> r.reply("$m!") }
        (log[1][1] as TaggedCallback).onMessage(codec.encodeMessage("ping")) { got = codec.decodeMessage(it) }
        // The registered callback was invoked as the host would invoke it: the handler got "ping"
        // decoded, appended "!", and its reply came back encoded and was decoded here.
        assertEquals("ping!", got)
    }

    @Test
    fun noReplyClearedHandler() {
        val q = object : queues.TaskQueue {}
        val task = MultiTask(host, "ch", codec, q)
        task.writeAsync("x", null)
        task.fetchAsync { _, _ -> }
        task.fetchAsync(null)
        MultiTask(host, "b", codec, null).fetchAsync(null)
        assertEquals(listOf("ch", codec.encodeMessage("x"), null), log[0])
        assertTrue(log[1][1] is TaggedCallback && log[1][2] === q)
        // A null handler is still registered, on the queue when the task has one ("ch" with q) and
        // through plain setHandler when it has none ("b").
        assertEquals(listOf(listOf("ch", null, q), listOf("b", null)), log.drop(2))
    }

    @Test
    fun runnerPerGet() {
        var plans = 0
        // plans counts runs of the Memo body, while each Source builds a fresh object per call.
        val task = MultiTask(Source { Executor {} }, Source { object : eventstore.EventLog {} },
            lazyvalues.Memo { plans++; object : scheduling.WorkPlanner {} }, Source { object : timing.SyncGuard {} }, 0)
        val (a, b) = List(2) { task.get() as scheduling.UploadRunner }
        // Each get builds a new runner with its own event log, while the memoized planner is
        // created once and shared.
        assertTrue(a.eventLog !== b.eventLog && a.planner === b.planner && plans == 1)
    }

    @Test
    fun executorParts() {
        val task = MultiTask(Executors.newFixedThreadPool(2))
        val seen = java.util.Vector<String>()
        val gate = CountDownLatch(1)
        // Queued behind the task, the coroutine cannot open its gate.
        (task.first as Executor).execute { seen += "${gate.await(1, TimeUnit.SECONDS)}" }
        runBlocking(task.second as CoroutineDispatcher) { gate.countDown(); seen += "b" }
        (task.fourth as Executor).execute { seen += "c" }
        // false before "b" means the coroutine started only after the executor task gave up its
        // one-second wait.
        assertEquals(listOf("false", "b"), seen)
        // The fourth executor posts to the main looper, so "c" appears only once the looper is
        // idled.
        ShadowLooper.idleMainLooper()
        assertEquals("c", seen[2])
    }

    @Test
    fun serialOnPool() {
        val first = MultiTask(Executors.newFixedThreadPool(4)).first as Executor
        val order = java.util.Vector<Int>()
        val end = FutureTask<Unit> {}
        // Each task writes its index twice with a sleep between; on a pool of four any overlap
        // would interleave pairs, so the expected 0,0,1,1,… shows the first executor runs one task
        // at a time in submission order.
        repeat(40) { i -> first.execute { order += i; Thread.sleep(1); order += i } }
        first.execute(end)
        // end is queued last, so waiting on it waits for all 40 tasks, and the nine-second timeout
        // fails the test instead of hanging it.
        end.get(9, TimeUnit.SECONDS)
        assertEquals((0 until 40).flatMap { listOf(it, it) }, order)
    }

    @Test
    fun routeChange() {
        var got: Any? = null
        // The lambda is the route listener; got stays null until a routed device is delivered.
        MultiTask(AudioTrack.Builder().build()) { got = it }
        val device = AudioDeviceInfoBuilder.newBuilder().build()
        // The shadow posts to each listener's handler.
        ShadowAudioTrack.setRoutedDevice(device)
        // Nothing is delivered synchronously; only idling the main looper runs the posted
        // callback, which receives the very same device instance.
        assertNull(got)
        ShadowLooper.idleMainLooper()
        assertSame(device, got)
    }
}
