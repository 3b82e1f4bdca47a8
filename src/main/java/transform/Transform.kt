/*
 * Declares the model of an edited export: clips with effects form sequences, sequences form a
 * Composition, and ExportBuilder collects what an export needs. Each immutable value is built from
 * a mutable builder and offers buildUpon to copy its fields back, so a caller can change one field
 * and rebuild. ProgressHolder and TimeoutHandler carry an Exporter's progress and its timeout
 * failure.
 */
package transform

import android.content.Context
import android.os.Looper

/** Creates the loader that reads an edited item's media. */
interface LoaderFactory {
    fun createLoader(item: EditedItem, looper: Looper, listener: LoaderListener, options: LoaderOptions): SourceLoader

    fun getTrackCount(): Int
}

/** Loads one item's media and feeds its samples on. */
interface SourceLoader

/** Told what a loader finds. */
interface LoaderListener

/** Creates the decoders a loader uses. */
interface DecoderFactory

class LoaderOptions(@JvmField val settings: Any?)

/** Audio processors and video effects, applied in order. */
class EffectSet(@JvmField val audioProcessors: List<*>, @JvmField val videoEffects: List<*>) {
    companion object {
        /**
         * One shared instance with empty audio and video lists, used as the default wherever no
         * effects are set.
         */
        @JvmField
        val NONE = EffectSet(immutable.ArrayBackedList.EMPTY, immutable.ArrayBackedList.EMPTY)
    }
}

class EditedItemBuilder {
    @JvmField
    var mediaItem: media.MediaEntry? = null

    /**
     * Starts at the sentinel that MediaUtil.msToUs passes through as an unset time.
     */
    @JvmField
    var durationUs: Long = -9223372036854775807L

    @JvmField
    var frameRate: Int = -2147483647

    @JvmField
    var effects: EffectSet = EffectSet.NONE

    @JvmField
    var audioFormat: audio.AudioSpec = audio.AudioSpec.NONE

    @JvmField
    var forceAudioTrack: Boolean = false
}

/** One clip with its effects. */
class EditedItem(builder: EditedItemBuilder) {
    @JvmField
    val mediaItem: media.MediaEntry? = builder.mediaItem

    @JvmField
    val durationUs: Long = builder.durationUs

    @JvmField
    val frameRate: Int = builder.frameRate

    @JvmField
    val effects: EffectSet = builder.effects

    @JvmField
    val audioFormat: audio.AudioSpec = builder.audioFormat

    @JvmField
    val forceAudioTrack: Boolean = builder.forceAudioTrack

    /**
     * Copies every field, so changing one field on the returned builder and building a new
     * EditedItem keeps the rest.
     */
    fun buildUpon(): EditedItemBuilder {
        val builder = EditedItemBuilder()
        builder.mediaItem = mediaItem
        builder.durationUs = durationUs
        builder.frameRate = frameRate
        builder.effects = effects
        builder.audioFormat = audioFormat
        builder.forceAudioTrack = forceAudioTrack
        return builder
    }
}

/** Items played one after another; track type -2 means the types follow from the items. */
class ItemSequence(draft: builders.MultiHolder) {
    /**
     * The draft's itemsBuilder must be an immutable.ListBuilder and its trackTypes an
     * immutable.FrozenSet, or construction throws ClassCastException.
     */
    @JvmField
    val items: immutable.FrozenList = (draft.itemsBuilder as immutable.ListBuilder).build()

    @JvmField
    val trackTypes: immutable.FrozenSet = draft.trackTypes as immutable.FrozenSet

    /**
     * Always false; nothing in this class sets it.
     */
    @JvmField
    val forceAudio: Boolean = false

    @JvmField
    val forceVideo: Boolean = false
}

class CompositionBuilder {
    @JvmField
    var sequences: immutable.FrozenList = immutable.ArrayBackedList.EMPTY

    @JvmField
    var effects: media.EffectsList = media.EffectsList.EMPTY

    @JvmField
    var extraEffects: EffectSet = EffectSet.NONE

    fun setSequences(list: List<*>): CompositionBuilder = apply { sequences = immutable.FrozenList.copyOf(list) }

    /**
     * Composition reads the builder's fields when it is built, so later changes to the builder do
     * not reach it.
     */
    fun build(): Composition = Composition(this)
}

/** Sequences that play together. */
class Composition(builder: CompositionBuilder) {
    @JvmField
    val sequences: immutable.FrozenList = builder.sequences

    @JvmField
    val effects: media.EffectsList = builder.effects

    @JvmField
    val extraEffects: EffectSet = builder.extraEffects

    fun buildUpon(): CompositionBuilder {
        val builder = CompositionBuilder()
        builder.sequences = sequences
        builder.effects = effects
        builder.extraEffects = extraEffects
        return builder
    }
}

/** The MIME types the encoders support, by track type (1 audio, 2 video). */
class CodecSupport {
    /**
     * 1 gives one AAC type, 2 gives AVC and HEVC, and any other number, such as 3, gives an empty
     * list.
     */
    fun mimeTypesFor(trackType: Int): List<String> = when (trackType) {
        1 -> listOf("audio/mp4a-latm")
        2 -> listOf("video/avc", "video/hevc")
        else -> emptyList()
    }
}

class EncoderInfo(@JvmField val supported: Any?)

/** Collects an export's settings. */
class ExportBuilder(@JvmField val context: Context) {
    @JvmField
    var encoderInfo: EncoderInfo = EncoderInfo(CodecSupport())

    @JvmField
    val listeners: MutableList<export.ListenerBridge> = ArrayList()

    @JvmField
    var request: muxing.ExportRequest? = null

    @JvmField
    var audioMimes: List<String> = immutable.ArrayBackedList.EMPTY as List<String>

    @JvmField
    var trimOptimized: Boolean = false

    /**
     * Uses the same unset sentinel that MediaUtil.msToUs passes through.
     */
    @JvmField
    var timeoutMs: Long = -9223372036854775807L

    @JvmField
    var mode: Int = 0

    @JvmField
    var loaderFactory: LoaderFactory? = null

    @JvmField
    var videoFactory: Any? = null

    @JvmField
    var muxerFactory: Any? = null

    /**
     * Fixed when the builder is made: the creating thread's looper, or the main looper when that
     * thread has none.
     */
    @JvmField
    val looper: Looper = Looper.myLooper() ?: Looper.getMainLooper()

    @JvmField
    var debugOverlay: Any? = null

    @JvmField
    var clock: Any? = null

    @JvmField
    var logger: Any? = null
}

class OutputTarget(
    @JvmField val path: String?,
    @JvmField val encoderInfo: EncoderInfo,
    @JvmField val fallbackInfo: EncoderInfo?,
    @JvmField val flags: Int,
    @JvmField val extra: Any?
)

/** Holds an export's progress in percent. */
class ProgressHolder {
    /**
     * Volatile, so a percent written on one thread is seen by readers on another.
     */
    @Volatile
    @JvmField
    var percent: Int = 0

    fun reset() {
        percent = 0
    }
}

/** Fails an export whose time ran out. */
class TimeoutHandler(@JvmField val exporter: Exporter) {
    fun onTimeout() {
        // With a timeoutMs of 30000, the export fails with a TimeoutException reading "Export
        // timed out after 30000 ms".
        exporter.fail(java.util.concurrent.TimeoutException("Export timed out after ${exporter.timeoutMs} ms"))
    }
}
