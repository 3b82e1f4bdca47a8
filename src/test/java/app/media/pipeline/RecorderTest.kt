/*
 * Tests recorder callbacks on MultiTask against a RecordingEngine whose fields the tests set
 * directly: audio chunks are cached until video data exists, frames stop once an error is set,
 * capture errors are forwarded, and effect processing starts through the main executor. Chunk
 * records whether it was closed and carries its time as its single data byte. idle runs whatever
 * was posted to the main looper.
 */
package app.media.pipeline

import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    class Chunk(val time: Long) : encoding.EncodedChunk {
        var closed = false
        override fun data(): ByteBuffer = ByteBuffer.wrap(byteArrayOf(time.toByte()))
        override fun timeUs() = time
        override fun close() { closed = true }
    }

    private val engine = recorder.RecordingEngine()
    private val got = ArrayList<Any?>()
    /**
     * got receives whatever the sink is given; engine is shared with the task, so the tests steer
     * it by setting its fields.
     */
    private val task = MultiTask(null, functions.Sink { got.add(it) }, recorder.ActiveRecording(), engine, 0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun audioIsCachedUntilVideoThenWrittenAndFramesStopAtError() {
        val chunks = List(3) { Chunk(it.toLong()) }
        task.onEncodedData(chunks[0])
        // With no pending video the first audio chunk is only cached, and no muxer is created.
        assertEquals(null, engine.muxer)
        engine.pendingVideoData = Chunk(40)
        task.onEncodedData(chunks[1])
        task.onEncodedData(chunks[2])
        // Once video is pending it is written first, then the cached chunk and each new one in
        // arrival order: 40, 0, 1, 2.
        assertEquals(listOf(40L, 0L, 1L, 2L), engine.muxer!!.samples.map { it.timeUs })
        // The written data is the chunk's own byte, so the last sample carries 2.
        assertEquals(2, engine.muxer!!.samples[3].data.get(0).toInt())
        assertEquals(null, engine.pendingVideoData)
        // Every chunk is closed after being written, including the one that sat in the cache.
        assertTrue(chunks.all { it.closed })
        val frame = encoding.EncodeFailure(null)
        task.onFrame(frame)
        engine.errorState = Any()
        task.onFrame(frame)
        // Once errorState is set frames are no longer passed on, so only the first frame reached
        // the sink.
        assertEquals(listOf(frame), got)
    }

    @Test
    fun audioWhileStoppingIsDroppedAndWhileDisabledThrows() {
        engine.stopping = true
        val dropped = Chunk(0)
        task.onEncodedData(dropped)
        // While stopping, audio is closed and dropped without being cached or muxed.
        assertTrue(dropped.closed && engine.audioCache.isEmpty() && engine.muxer == null)
        engine.audioState = 3
        val refused = Chunk(1)
        // With audioState set to 3 the call throws an AssertionError, and the chunk is closed
        // anyway.
        assertTrue(runCatching { task.onEncodedData(refused) }.exceptionOrNull() is AssertionError)
        assertTrue(refused.closed)
    }

    @Test
    fun captureErrorPostsItsMessageAndReachesTheResult() {
        val host = cameraplugin.CaptureCallbackHost(cameraplugin.CaptureBinding(Handler(Looper.getMainLooper()))) { got.add(it) }
        val result = object : cameraplugin.CaptureResult {
            override fun onError(error: Throwable) { got.add(error) }
        }
        val error = camerautil.CaptureError(3, "closed")
        MultiTask(null, result, host, null, 0).onCaptureError(error)
        // The result hears the error at once, while the message goes through the binding's
        // main-looper handler and arrives only after idle.
        assertEquals(listOf<Any?>(error), got)
        idle()
        assertEquals(listOf(error, "Image capture failed due to the camera being closed."), got)
    }

    @Test
    fun startProcessingQueuesTheStartUntilReleased() {
        val state = effect.ProcessorState()
        val main = RuntimeEnvironment.getApplication().mainExecutor
        val processor = MultiTask(state, main, media.FrameListener { got.add("ended") }, effect.TaskQueue(main), object : effect.FrameSink {})
        processor.startProcessing()
        // The start is posted, so processing stays false until the looper runs.
        assertTrue(!state.processing)
        idle()
        assertTrue(state.processing && got.isEmpty())
        state.released = true
        processor.startProcessing()
        // With the state released, a start releases GL state at once, and the end listener is
        // called only from a posted task.
        assertTrue(effect.GlState.released && got.isEmpty())
        idle()
        assertEquals(listOf<Any?>("ended"), got)
    }
}
