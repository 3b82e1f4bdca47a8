/*
 * Checks the loader MultiTask builds for an edited item, and how MultiTask turns each track's
 * sources into a status, an output format and a per-track value, read back as second, third and
 * fourth. Src reports one fixed format and logs its select, deselect and reset calls, and Strat
 * records the formats it got and returns a fixed status.
 */
package app.media.pipeline

import android.media.MediaFormat
import android.media.metrics.LogSessionId
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import trackdata.TrackPair
import trackdata.TrackSources
import tracks.TrackStatus
import tracks.TrackType

@RunWith(RobolectricTestRunner::class)
class TracksAndLoaderTest {
    private val log = ArrayList<String>()

    /**
     * Gives the same format f for every track type and never has a sample to read; it is inner so
     * its calls land in this test's log.
     */
    inner class Src(val f: MediaFormat?) : trackinput.TrackSource {
        override fun getTrackFormat(type: TrackType) = f
        override fun selectTrack(type: TrackType) { log += "select $type" }
        override fun canReadTrack(type: TrackType) = false
        override fun readTrack(chunk: trackinput.SampleChunk) {}
        override fun deselectTrack() { log += "deselect" }
        override fun reset() { log += "reset" }
    }

    class Strat(val status: TrackStatus) : strategies.TrackStrategy {
        var inputs: List<MediaFormat>? = null
        /**
         * Puts the number of inputs into the output as "n", so a test can see how many formats
         * reached it, e.g. 2 for two audio sources.
         */
        override fun createOutputFormat(inputs: List<MediaFormat>, output: MediaFormat): TrackStatus {
            this.inputs = inputs; output.setInteger("n", inputs.size); return status
        }
    }

    fun audio() = MediaFormat.createAudioFormat("audio/raw", 44100, 2)

    @Test
    fun createLoaderForcesTopBitrateAndFixedBuffers() {
        val item = transform.EditedItem(transform.EditedItemBuilder())
        // The decoder factory overrides nothing and time is fixed at 0; the result is cast to the
        // stub loader so its constructor arguments can be read back.
        val loader = MultiTask(RuntimeEnvironment.getApplication(), object : transform.DecoderFactory {}, util.TimeSource { 0 },
            LogSessionId.LOG_SESSION_ID_NONE, 0).createLoader(item, Looper.getMainLooper(),
            object : transform.LoaderListener {}, transform.LoaderOptions(null)) as loaders.MediaLoader
        assertSame(item, loader.item)
        assertTrue(loader.trackChooser.params.forceHighestBitrate)
        val p = loader.bufferPolicy
        // Min and max buffer are both 50000 ms, with 100 ms to start playback and 200 ms after a
        // rebuffer.
        assertEquals(listOf(50000, 50000, 100, 200),
            listOf(p.minBufferMs, p.maxBufferMs, p.bufferForPlaybackMs, p.bufferForPlaybackAfterRebufferMs))
        assertEquals(144179200, p.byteLimits[keys.PlayerKey.DEFAULT.id])
    }

    @Test
    fun requireAtLeastRejectsValuesBelowMin() {
        // A value equal to the minimum passes; one below it throws with a message naming the first
        // name, then the second.
        loadcontrol.BufferPolicy.requireAtLeast(5, 5, "a", "b")
        val e = runCatching { loadcontrol.BufferPolicy.requireAtLeast(4, 5, "a", "b") }.exceptionOrNull()
        assertEquals("a cannot be less than b", (e as IllegalArgumentException).message)
    }

    @Test
    fun completeFormatsUseStrategyAndNoSourcesGiveAbsent() {
        // Video has no sources (null), so it is expected ABSENT and its strategy's COMPRESSING
        // goes unused; audio has two complete formats, takes PASS_THROUGH, and its output shows n
        // = 2.
        val t = MultiTask(TrackPair(Strat(TrackStatus.COMPRESSING), Strat(TrackStatus.PASS_THROUGH)), TrackSources(null, listOf(Src(audio()), Src(audio()))))
        val s = t.second as TrackPair
        assertEquals(listOf(TrackStatus.ABSENT, TrackStatus.PASS_THROUGH), listOf(s.video, s.audio))
        assertEquals(2, ((t.third as TrackPair).audio as MediaFormat).getInteger("n"))
        val a = t.fourth as TrackPair
        assertEquals(listOf(null, TrackStatus.PASS_THROUGH), listOf(a.video, a.audio))
    }

    /** Counts the codecs released. */
    @Implements(android.media.MediaCodec::class)
    class ReleaseCounter : ShadowMediaCodec() {
        @Implementation
        protected fun native_release() { released++ }

        companion object { var released = 0 }
    }

    @Test
    @Config(shadows = [ReleaseCounter::class])
    fun incompleteFormatIsCompletedByADecoder() {
        // 8-byte input and output buffers; configuring the fake "video/x" decoder adds frame-rate
        // 30, which marks a format as completed by a decoder.
        ShadowMediaCodec.addDecoder("video/x", ShadowMediaCodec.CodecConfig(8, 8, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(i: java.nio.ByteBuffer, o: java.nio.ByteBuffer) {}
            override fun onConfigured(f: MediaFormat, s: android.view.Surface?, c: android.media.MediaCrypto?, flags: Int) =
                f.setInteger("frame-rate", 30)
        }))
        val v = Strat(TrackStatus.REMOVING)
        val t = MultiTask(TrackPair(v, Strat(TrackStatus.PASS_THROUGH)),
            TrackSources(listOf(Src(MediaFormat.createVideoFormat("video/x", 64, 48))), listOf(Src(null))))
        assertEquals(30, v.inputs!![0].getInteger("frame-rate"))
        // The source is expected to be selected for video, then deselected, then reset, with
        // exactly one codec released.
        assertEquals(listOf("select VIDEO", "deselect", "reset"), log)
        assertEquals(1, ReleaseCounter.released)
        val s = t.second as TrackPair
        assertEquals(listOf(TrackStatus.REMOVING, TrackStatus.ABSENT), listOf(s.video, s.audio))
        assertNull((t.fourth as TrackPair).video)
    }

    @Test(expected = IllegalStateException::class)
    fun mixedSourcesThrow() {
        val s = Strat(TrackStatus.PASS_THROUGH)
        // One audio source with a format and one without is expected to throw
        // IllegalStateException.
        MultiTask(TrackPair(s, s), TrackSources(null, listOf(Src(audio()), Src(null))))
    }
}
