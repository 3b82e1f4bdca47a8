/*
 * Value holders for an audio format and a converter to it, each with a readable toString.
 */
package audio

/** An audio format: sample rate, channel count and PCM encoding; -1 where unset. */
class AudioSpec(@JvmField val sampleRate: Int, @JvmField val channelCount: Int, @JvmField val encoding: Int) {
    override fun toString(): String = "AudioSpec(sampleRate=$sampleRate, channelCount=$channelCount, encoding=$encoding)"

    companion object {
        @JvmField
        val NONE = AudioSpec(-1, -1, -1)
    }
}

/** Converts audio to the given format. */
class AudioConverter(@JvmField val format: AudioSpec) {
    override fun toString(): String = "AudioConverter($format)"
}
