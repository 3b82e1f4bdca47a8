/*
 * Tests MultiTask as a node that takes one input SurfaceEdge and builds an output edge per
 * OutConfig, wiring both ends to a fake SurfaceProcessor. The fake runs each task inline and
 * records every input request and output surface it receives in requests and outs, where the tests
 * read them back. release releases the processor at once but closes outputs only after the main
 * looper runs.
 */
package app.media.pipeline

import android.graphics.Matrix
import android.graphics.Rect
import android.os.Looper
import android.util.Size
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import processing.ProcessorInput
import processing.StreamSpec
import processing.SurfaceEdge
import processing.SurfaceOutput
import processing.SurfaceRequest

@RunWith(RobolectricTestRunner::class)
class SurfaceNodeTest {
    private val cam = object : camera.CameraHandle {}
    private val requests = ArrayList<SurfaceRequest>()
    private val outs = ArrayList<SurfaceOutput>()
    private val proc = object : processing.SurfaceProcessor {
        override val released = AtomicBoolean()
        override fun execute(task: Runnable, onError: Consumer<Throwable>) = task.run()
        override fun release() = released.set(true)
        override fun onInputSurface(request: SurfaceRequest) { requests += request }
        override fun onOutputSurface(output: SurfaceOutput) { outs += output }
    }
    private val node = MultiTask(cam, proc, "n")
    private val crop = Rect(0, 0, 1920, 1080)
    /**
     * The output size is the crop's 1920x1080 turned sideways; a size that does not match is
     * refused, as the second test shows.
     */
    private val cfg = outputs.OutConfig(1, 34, crop, Size(1080, 1920), 90, true)

    private fun input() = SurfaceEdge(1, 34, StreamSpec(Size(1920, 1080)), Matrix(), true, crop, 90, 0, false)

    @Test
    fun buildsLinksInvalidatesAndReleasesOutputs() {
        val inEdge = input()
        val out = node.buildOutputs(ProcessorInput(inEdge, listOf(cfg)))[cfg] as SurfaceEdge
        assertEquals(Size(1080, 1920), out.streamSpec.resolution)
        // The output edge reports 0 rotation even though the input and the config both carry 90.
        assertEquals(0, out.rotationDegrees)
        assertTrue(out.mirroring)
        val p = floatArrayOf(1920f, 0f, 0f, 1080f)
        out.sensorToBufferTransform.mapPoints(p)
        // Corners (1920,0) and (0,1080) map to (0,1920) and (1080,0), so the transform turns the
        // 1920x1080 frame into the 1080x1920 buffer.
        assertArrayEquals(floatArrayOf(0f, 1920f, 1080f, 0f), p, 0.01f)
        requests.single().provideSurface("in")
        // The surface given to the processor's input request completes the input edge's surface
        // future.
        assertEquals("in", inEdge.settableSurface.future.get())
        out.createSurfaceRequest(cam, false).provideSurface("s1")
        assertEquals("s1", outs.single().surface)
        // Output transform info names the camera passed to createSurfaceRequest.
        assertSame(cam, outs[0].transformInfo.camera)
        inEdge.invalidate()
        // After the input is invalidated, a new request on the same output still reaches the
        // processor as a second output.
        out.createSurfaceRequest(cam, false).provideSurface("s2")
        assertEquals("s2", outs[1].surface)
        node.release()
        assertTrue(proc.released.get())
        // Still open right after release; closing happens in a posted task, so the check fails
        // only after idle.
        out.checkNotClosed()
        shadowOf(Looper.getMainLooper()).idle()
        assertThrows(IllegalStateException::class.java) { out.checkNotClosed() }
        val turned = outputs.OutConfig(1, 34, crop, Size(1080, 1920), 270, false)
        // 270 without mirroring in the config gives 180 on the output edge.
        assertEquals(180, (node.buildOutputs(ProcessorInput(input(), listOf(turned)))[turned] as SurfaceEdge).rotationDegrees)
    }

    @Test
    fun rejectsMisfitCropSecondLinkAndReleasedProcessor() {
        val wide = outputs.OutConfig(1, 34, crop, Size(1920, 1080), 90, false)
        // A 1920x1080 output does not fit the crop once turned, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { node.buildOutputs(ProcessorInput(input(), listOf(wide))) }
        val inEdge = input()
        val entry = node.buildOutputs(ProcessorInput(inEdge, listOf(cfg))).entries.single()
        // buildOutputs already linked this entry, so linking it again must fail.
        val e = assertThrows(IllegalStateException::class.java) { node.linkOutput(inEdge, entry) }
        assertEquals("Consumer can only be linked once.", e.message)
        node.release()
        requests.clear()
        val late = input()
        node.buildOutputs(ProcessorInput(late, listOf(cfg)))
        // After release no request reaches the processor, and the new input's surface future is
        // cancelled instead.
        assertTrue(requests.isEmpty() && late.settableSurface.future.isCancelled)
    }
}
