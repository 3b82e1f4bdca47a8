package mp4

/** The video's rotation in degrees. */
data class OrientationData(@JvmField val degrees: Int) : media.MetadataEntry

/** Where the video was recorded. */
data class PositionData(@JvmField val latitude: Float, @JvmField val longitude: Float) : media.MetadataEntry

/** Creation and modification times, in seconds since 1904-01-01. */
data class TimestampData(@JvmField val creation: Long, @JvmField val modification: Long) : media.MetadataEntry

/** Any other keyed entry. */
data class ExtraData(@JvmField val key: String, @JvmField val value: String) : media.MetadataEntry

/** The format of one track to write. */
class TrackSpec(@JvmField val mime: String)
