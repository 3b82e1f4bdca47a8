/*
 * Declares the subtitle parsing contract and its data: a parser reads length bytes from offset and
 * passes TimedCues to a CueSink. IndexedHolder pairs a value with a kind number.
 */
package subtitles

/** Parses one subtitle sample and hands its cues to the sink. */
interface CueParser {
    fun parseSubtitles(input: ByteArray, offset: Int, length: Int, options: ParseOptions, subs: util.CueSink)
}

class ParseOptions

/** The cues of one sample, with their start and duration in microseconds. */
class TimedCues(@JvmField val startUs: Long, @JvmField val durationUs: Long, @JvmField val cues: List<*>)

/** A merged holder: its kind tells what the held value is (28: an audio converter). */
class IndexedHolder(@JvmField val kind: Int, @JvmField val value: Any?)
