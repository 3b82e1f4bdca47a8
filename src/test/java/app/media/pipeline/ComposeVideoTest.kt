/*
 * Tests MultiTask.composeVideo, which turns clip paths and matching overlay PNGs into an exported
 * composition. png writes blank ARGB bitmaps of a given size into the app cache, and Listener
 * records completion paths and errors in order. After each call the test idles the main looper and
 * inspects the Exporter left in task.third: one sequence holding one EditedItem per clip, whose
 * video effects are checked in order, plus the text the export writes at the output path.
 */
package app.media.pipeline

import android.graphics.Bitmap
import android.os.Looper
import effect.BitmapLayer
import effect.FrameFit
import effect.LayerStack
import effect.VerticalShift
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import transform.EditedItem
import transform.Exporter
import transform.ItemSequence

@RunWith(RobolectricTestRunner::class)
class ComposeVideoTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /**
     * Returns the path of a blank PNG of w by h pixels; the distinct sizes let the test tell the
     * decoded overlays apart.
     */
    private fun png(name: String, w: Int, h: Int): String {
        val file = File(dir, name)
        file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    private class Listener : export.ExportListener {
        val events = ArrayList<Any>()
        override fun onCompleted(outputPath: String) { events.add(outputPath) }
        override fun onError(error: Exception) { events.add(error) }
    }

    /**
     * A fresh task per call, so each composition's Exporter in third belongs to that call alone.
     */
    private fun task() = MultiTask(RuntimeEnvironment.getApplication(), 0)

    @Test
    fun composesEachClipWithItsOverlayAndCompletes() {
        val task = task()
        val listener = Listener()
        val progress = ArrayList<Int>()
        val out = File(dir, "out.txt").path
        task.composeVideo(listOf("/c/a.mp4", "/c/b.mp4"), listOf(png("o1.png", 4, 6), png("o2.png", 8, 10)), out, 0.75, { progress.add(it) }, listener)
        shadowOf(Looper.getMainLooper()).idle()

        val sequences = (task.third as Exporter).exportComposition!!.sequences
        assertEquals(1, sequences.size)
        val sequence = sequences[0] as ItemSequence
        assertEquals(setOf(-2), sequence.trackTypes)
        assertEquals(2, sequence.items.size)
        for ((i, size) in listOf(4 to 6, 8 to 10).withIndex()) {
            val item = sequence.items[i] as EditedItem
            // Plain paths come back as file URIs in input order: item 0 is a, item 1 is b.
            assertEquals("file:///c/${"ab"[i]}.mp4", item.mediaItem!!.source!!.uri.toString())
            val effects = item.effects.videoEffects
            assertEquals(4, effects.size)
            val small = effects[0] as FrameFit
            // With ratio 0.75 the first fit keeps width 1080 and takes height 1920 × 0.75 = 1440.
            assertEquals(listOf(1080, 1440, 0), listOf(small.width, small.height, small.mode))
            // The shift sits between the small fit and the full-frame fit, so the test pins effect
            // order and not just membership.
            assertEquals(-1.6666666f, (effects[1] as VerticalShift).shift, 1e-5f)
            val full = effects[2] as FrameFit
            assertEquals(listOf(1080, 1920, 0), listOf(full.width, full.height, full.mode))
            val layers = (effects[3] as LayerStack).layers
            assertEquals(1, layers.size)
            val bitmap = (layers[0] as BitmapLayer).bitmap
            // Each clip gets its own overlay, and the bitmap keeps the PNG's pixel size: 4x6 for
            // the first clip, 8x10 for the second.
            assertEquals(size, bitmap.width to bitmap.height)
        }
        // Completion is reported exactly once, with the output path and no error.
        assertEquals(listOf<Any>(out), listener.events)
        // Only the last progress value is checked, and it must reach 100.
        assertEquals(100, progress.last())
        // The written text starts with the first clip's URI followed by its first FrameFit.
        assertTrue(File(out).readText().startsWith("file:///c/a.mp4\n  FrameFit(width=1080, height=1440"))

        // A ratio of 1 fits the frame once, then adds the overlay.
        val whole = task()
        whole.composeVideo(listOf("/c/a.mp4"), listOf(png("o3.png", 2, 2)), File(dir, "out2.txt").path, 1.0, {}, Listener())
        val seq = (whole.third as Exporter).exportComposition!!.sequences[0] as ItemSequence
        val effects = (seq.items[0] as EditedItem).effects.videoEffects
        assertEquals(2, effects.size)
        val fit = effects[0] as FrameFit
        // With ratio 1.0 there is no shift and a single 1080 by 1920 fit, with mode 1 instead of
        // the 0 used in the two-step case.
        assertEquals(listOf(1080, 1920, 1), listOf(fit.width, fit.height, fit.mode))
        assertTrue(effects[1] is LayerStack)
    }

    @Test
    fun rejectsBadInput() {
        val overlay = png("o.png", 2, 2)
        val out = File(dir, "bad.txt").path
        // Two clips with one overlay is a count mismatch and throws before any work starts.
        assertThrows(IllegalArgumentException::class.java) {
            task().composeVideo(listOf("/a.mp4", "/b.mp4"), listOf(overlay), out, 1.0, {}, Listener())
        }
        // Empty lists are rejected the same way.
        assertThrows(IllegalArgumentException::class.java) {
            task().composeVideo(listOf(), listOf(), out, 1.0, {}, Listener())
        }
        // Robolectric's bitmap decoder decodes anything unless told to reject what is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val notImage = File(dir, "not.txt").apply { writeText("plain text") }.path
        val task = task()
        val listener = Listener()
        // An overlay that cannot be decoded throws at once, with its path in the message.
        val e = assertThrows(IllegalStateException::class.java) {
            task.composeVideo(listOf("/a.mp4"), listOf(notImage), out, 1.0, {}, listener)
        }
        assertEquals("could not read overlay $notImage", e.message)
        shadowOf(Looper.getMainLooper()).idle()
        // Even after idling there is no Exporter, the listener heard nothing and no output file
        // exists, so a bad overlay stops the call before export.
        assertNull(task.third)
        assertTrue(listener.events.isEmpty())
        assertTrue(!File(out).exists())
    }
}
