/*
 * Holds a loader's buffering settings as immutable fields: durations in milliseconds for audio,
 * video and the start of playback, a byte target and byte limits per player. Beside it,
 * TrackChooser wraps track-selector parameters.
 */
package loadcontrol

/** Chooses tracks with the given parameters. */
class TrackChooser(@JvmField val params: trackselect.SelectorParams)

/** How much media a loader buffers, in milliseconds, and its byte limits by player. */
class BufferPolicy(
    @JvmField val allocator: helpers.ByteAllocator,
    @JvmField val minBufferAudioMs: Int,
    @JvmField val minBufferVideoMs: Int,
    @JvmField val minBufferMs: Int,
    @JvmField val maxBufferMs: Int,
    @JvmField val bufferForPlaybackMs: Int,
    @JvmField val bufferForPlaybackVideoMs: Int,
    @JvmField val bufferForPlaybackAfterRebufferMs: Int,
    @JvmField val bufferForPlaybackAfterRebufferVideoMs: Int,
    @JvmField val targetBufferBytes: Int,
    @JvmField val prioritizeTimeOverSize: Boolean,
    @JvmField val retainBackBuffer: Boolean,
    @JvmField val backBufferMs: Int,
    @JvmField val byteLimits: Map<*, *>
) {
    companion object {
        /**
         * Throws IllegalArgumentException only when value is below min, so equal values pass; 1000
         * against 2500 fails with "maxBufferMs cannot be less than minBufferMs".
         */
        @JvmStatic
        fun requireAtLeast(value: Int, min: Int, name: String, minName: String) {
            if (value < min) throw IllegalArgumentException("$name cannot be less than $minName")
        }
    }
}
