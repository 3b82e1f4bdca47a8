/*
 * Tests three uses of MultiTask: weighted endpoint picking with block maps, collecting mp4
 * metadata entries, and building an emoji trie from a binary metadata list. blocks exposes a task
 * field as a HashMap so tests can plant expiry times directly, and a replaced Random in fourth
 * shows when a pick is remembered rather than rolled again.
 */
package app.media.pipeline

import android.graphics.Typeface
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetadataAndEndpointTest {
    /**
     * Unchecked cast; it works only while the field really is a HashMap.
     */
    private fun blocks(which: Any?) = which as HashMap<Any?, Any?>

    @Test
    fun pickWeightedTakesPreferredPriorityByWeightAndRemembersThePick() {
        val task = MultiTask(22)
        val a = routing.Endpoint("a", 1, 0)
        val b = routing.Endpoint("b", 1, 5)
        val c = routing.Endpoint("c", 2, 9)
        // With c apart from a and b, and a given zero, b is the only endpoint the test accepts,
        // whatever order the list is in.
        assertSame(b, task.pickWeighted(listOf(c, a, b)))
        // A Random that throws proves the next calls reuse the remembered pick without rolling.
        task.fourth = object : Random() {
            override fun nextInt(bound: Int): Int = throw AssertionError("rolled again")
        }
        assertSame(b, task.pickWeighted(listOf(a, b, c)))
        // A one-element list must not roll either.
        assertSame(c, task.pickWeighted(listOf(c)))
    }

    @Test
    fun blocksHoldUntilTheirExpiry() {
        val task = MultiTask(22)
        val a = routing.Endpoint("a", 1, 1)
        val b = routing.Endpoint("b", 2, 1)
        val now = SystemClock.elapsedRealtime()
        // first is keyed by endpoint name and second by the second Endpoint argument; both hold
        // elapsed-realtime expiry times.
        blocks(task.first)["a"] = now + 1000
        blocks(task.second)[2] = now + 1000
        // a is blocked by name and b through its second argument 2, so nothing can be picked.
        assertNull(task.pickWeighted(listOf(a, b)))
        blocks(task.first)["a"] = now
        // An expiry equal to now no longer blocks.
        assertSame(a, task.pickWeighted(listOf(a, b)))
        // The live block on 2 stays in its map.
        assertEquals(setOf<Any?>(2), blocks(task.second).keys)
    }

    @Test
    fun addMetadataKeepsLatestAndCollectsExtrasOnce() {
        val task = MultiTask(27)
        task.addMetadata(mp4.OrientationData(90))
        task.addMetadata(mp4.PositionData(1f, 2f))
        task.addMetadata(mp4.ExtraData("k", "v"))
        task.addMetadata(mp4.ExtraData("k", "v"))
        // Orientation and position each keep one latest value, while extras go into a set, so the
        // repeated pair is stored once.
        assertEquals(mp4.OrientationData(90), task.first)
        assertEquals(mp4.PositionData(1f, 2f), task.second)
        assertEquals(setOf(mp4.ExtraData("k", "v")), task.third)
        // An entry of no known kind is refused.
        assertThrows(IllegalArgumentException::class.java) { task.addMetadata(object : media.MetadataEntry {}) }
    }

    /** Root table at 8 with the entry vector (field 6); two entries whose codepoints are at field 16. */
    private fun metadata(secondCodepoints: IntArray): metadata.MetadataList {
        // The second entry's codepoints come from the argument, so a test can make that entry
        // empty.
        val b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(0, 8).putShort(2, 8).putShort(6, 4).putInt(8, 8).putInt(12, 4)
        b.putInt(16, 2).putInt(20, 28).putInt(24, 36)
        b.putShort(28, 18).putShort(30, 12).putShort(32, 4).putShort(44, 8)
        b.putInt(48, 20).putInt(52, 0x1F600).putInt(56, 16).putInt(60, 32).putInt(64, 'A'.code).putInt(68, 16)
        b.putInt(72, 2).putInt(76, 0x1F600).putInt(80, 0xFE0F)
        b.putInt(84, secondCodepoints.size)
        secondCodepoints.forEachIndexed { i, cp -> b.putInt(88 + 4 * i, cp) }
        return metadata.MetadataList(b, 8)
    }

    @Test
    fun emojiEntriesGoIntoTheTrieUnderTheirCodepoints() {
        val task = MultiTask(Typeface.DEFAULT, metadata(intArrayOf('A'.code)))
        val trie = task.third as emoji.TrieNode
        // A multi-codepoint entry nests one trie level per codepoint, with the entry on the last
        // node.
        assertEquals(0, trie.children[0x1F600]!!.children[0xFE0F]!!.entry!!.index)
        assertEquals(1, trie.children['A'.code]!!.entry!!.index)
        // second holds the UTF-16 chars of the entries' codepoints: the surrogate pair for 0x1F600
        // followed by "A", three chars in all.
        assertEquals("\uD83D\uDE00A", String(task.second as CharArray, 0, 3))
        // An entry with no codepoints is rejected while the trie is built.
        val error = assertThrows(IllegalArgumentException::class.java) { MultiTask(Typeface.DEFAULT, metadata(intArrayOf())) }
        assertEquals("invalid metadata codepoint length", error.message)
    }
}
