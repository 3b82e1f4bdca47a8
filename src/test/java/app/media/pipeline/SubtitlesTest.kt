/*
 * Tests MultiTask.parseSubtitles for PGS and VobSub bitmap subtitles, one task built from a number
 * and the other from a header text. Fixtures are raw bytes: seg prefixes a type byte and a
 * two-byte big-endian length to its payload. parse asserts that exactly one TimedCues result is
 * emitted per call, even when no cue could be built, and cue and pixels pull out the single bitmap
 * cue and its ARGB pixels row by row.
 */
package app.media.pipeline

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.Deflater

@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {
    /**
     * Narrows each int to a byte, so values above 127 such as 0xFF become negative bytes with the
     * same bits.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun seg(type: Int, vararg v: Int) = b(type, v.size shr 8, v.size and 0xff) + b(*v)

    /**
     * offset and length let the sample sit inside a larger array.
     */
    private fun parse(task: MultiTask, data: ByteArray, offset: Int = 0, length: Int = data.size): subtitles.TimedCues {
        val got = ArrayList<subtitles.TimedCues>()
        task.parseSubtitles(data, offset, length, subtitles.ParseOptions()) { got.add(it) }
        assertEquals(1, got.size)
        return got[0]
    }

    private fun cue(t: subtitles.TimedCues): cues.ScreenCue {
        assertEquals(1, t.cues.size)
        return t.cues[0] as cues.ScreenCue
    }

    private fun pixels(c: cues.ScreenCue): IntArray {
        val bm = c.bitmap!!
        val out = IntArray(bm.width * bm.height)
        // The stride is the bitmap width, so out holds rows top to bottom.
        bm.getPixels(out, 0, bm.width, 0, 0, bm.width, bm.height)
        return out
    }

    // Plane 40x80, bitmap 4x2 at (10, 20); palette 1 = Y 200 grey, 2 = Y 100 grey.
    private val pcs = seg(22, 0, 40, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 20)
    private val pds = seg(20, 0, 0, 1, 200, 128, 128, 255, 2, 100, 128, 128, 255)
    private fun ods(total: Int) = seg(21, 0, 1, 0, 0x80, 0, 0, total, 0, 4, 0, 2, 1, 0, 0x83, 2, 0, 0, 0, 0x40, 4)
    private val end = seg(128)

    @Test
    fun pgsDisplaySetGivesBitmapCuePlacedOnPlane() {
        val set = pcs + pds + ods(13) + end
        val task = MultiTask(17)
        // Deflating the whole display set checks that compressed input gives the same cue; copyOf
        // trims the buffer to the deflated length.
        val deflater = Deflater().apply { setInput(set); finish() }
        val zipped = ByteArray(200).let { it.copyOf(deflater.deflate(it)) }
        // The first parse embeds the set after three filler bytes with one byte trailing and reads
        // only the set's span.
        for (t in listOf(parse(task, b(9, 9, 9) + set + b(9), 3, set.size), parse(task, zipped))) {
            val c = cue(t)
            // Opaque greys: 0xC8 is 200 and 0x64 is 100 in each channel, matching the two palette
            // entries.
            val g1 = 0xFFC8C8C8.toInt()
            val g2 = 0xFF646464.toInt()
            // The first row reads one light and three dark pixels, and the second row is fully
            // transparent.
            assertArrayEquals(intArrayOf(g1, g2, g2, g2, 0, 0, 0, 0), pixels(c))
            // Placement is relative to the plane: 10/40 = 0.25, 20/80 = 0.25, width 4/40 = 0.1,
            // height 2/80 = 0.025.
            assertEquals(0.25f, c.position, 0f)
            assertEquals(0.25f, c.line, 0f)
            assertEquals(0.1f, c.size, 1e-6f)
            assertEquals(0.025f, c.bitmapHeight, 1e-6f)
        }
    }

    @Test
    fun pgsPartialBitmapOrOverlongSegmentGivesNoCue() {
        val task = MultiTask(17)
        // The first fragment announces more bitmap bytes than arrive.
        assertTrue(parse(task, pcs + pds + ods(20) + end).cues.isEmpty())
        // The end segment claims 5 bytes past the sample's end.
        assertTrue(parse(task, pcs + pds + ods(13) + b(128, 0, 5)).cues.isEmpty())
    }

    private val good = b(3, 0x32, 0x10, 4, 0x8F, 0xF0, 5, 0x01, 0x00, 0x20, 0x02, 0x00, 0x23, 6, 0, 4, 0, 9, 0xFF)

    // Box 17x4 at (16, 32). Top field: rows 0 and 2; bottom field: rows 1 and 3.
    private fun spu(cmds: ByteArray): ByteArray {
        // Total packet size: the 18 fixed bytes plus the command bytes.
        val size = 18 + cmds.size
        return b(0, size, 0, 14, 0x50, 0x42, 0x13, 0x00, 0x00, 0x90, 0x00, 0x30, 0x00, 0x03, 0, 0, 0, 14) + cmds
    }

    /**
     * The header text goes in as the only element of the byte-array list.
     */
    private fun vobsub(header: String) = MultiTask(listOf(header.toByteArray()))

    @Test
    fun vobsubPacketGivesDeinterlacedBitmapCue() {
        val task = vobsub("# idx\npalette: 000000, ff0000, 00ff00, 0000ff\nsize: 720x480\n")
        val packet = spu(good)
        // The same packet parsed alone and from offset 7 inside a larger array.
        for (t in listOf(parse(task, packet), parse(task, ByteArray(7) + packet + b(9), 7, packet.size))) {
            // 5,000,000 µs is five seconds.
            assertEquals(5000000L, t.durationUs)
            val c = cue(t)
            val c1 = 0xFFFF0000.toInt()
            val c2 = 0xFF00FF00.toInt()
            // c3 is the only colour with partial alpha, 0x88.
            val c3 = 0x880000FF.toInt()
            val rows = arrayOf(
                IntArray(17) { if (it < 1) c1 else c2 },
                IntArray(17) { if (it < 2) c1 else c3 },
                IntArray(17) { if (it < 4) c3 else 0 },
                IntArray(17) { c3 }
            )
            // Rows are joined top to bottom, so the two fields must come out interleaved in
            // display order.
            assertArrayEquals(rows.reduce { a, r -> a + r }, pixels(c))
            // Placement is relative to the 720x480 size from the header: 16/720, 32/480, width
            // 17/720, height 4/480.
            assertEquals(16f / 720, c.position, 1e-6f)
            assertEquals(32f / 480, c.line, 1e-6f)
            assertEquals(17f / 720, c.size, 1e-6f)
            assertEquals(4f / 480, c.bitmapHeight, 1e-6f)
        }
    }

    @Test
    fun vobsubWithoutPaletteOrPlaneOrWithBadCommandsGivesEmptyList() {
        val ok = "palette: 000000, ff0000, 00ff00, 0000ff\nsize: 720x480"
        // Missing palette and a size line without a height break the header; the last two cases
        // keep a valid header but change the command bytes.
        val cases = listOf(
            "size: 720x480" to spu(good),
            "palette: 000000, ff0000, 00ff00, 0000ff\nsize: 720" to spu(good),
            ok to spu(b(7) + good),
            ok to spu(b(3, 0x32, 0x10, 4, 0x8F, 0xF0, 6, 0, 4, 0, 9, 5, 1, 0))
        )
        for ((header, packet) in cases) {
            val t = parse(vobsub(header), packet)
            assertTrue(t.cues.isEmpty())
            // Even with no cue, one result with the five-second duration is still emitted.
            assertEquals(5000000L, t.durationUs)
        }
    }
}
