package trackdata

/** A value for the video track and one for the audio track. */
class TrackPair(@JvmField val video: Any?, @JvmField val audio: Any?)

/** The caller's sources of each track. */
class TrackSources(@JvmField val video: List<*>?, @JvmField val audio: List<*>?)
