/*
 * Declares the value types that describe a media item: a local source with its URI, MIME type,
 * subtitles and duration, and the settings and request data around it. Several types share one
 * EMPTY instance as their empty value. MimeKinds maps a MIME type to a track-type number by its
 * prefix.
 */
package media

import android.net.Uri

/** Told when a frame processor has ended. */
fun interface FrameListener {
    fun onEnded()
}

/** An entry of a media file's metadata. */
interface MetadataEntry

class ClipSettingsBuilder

class ClipSettings(builder: ClipSettingsBuilder)

class LiveSettingsBuilder

class LiveSettings(builder: LiveSettingsBuilder)

class RequestInfo {
    companion object {
        @JvmField
        val EMPTY = RequestInfo()
    }
}

class DescriptiveMetadata {
    companion object {
        @JvmField
        val EMPTY = DescriptiveMetadata()
    }
}

class EffectsList {
    companion object {
        @JvmField
        val EMPTY = EffectsList()
    }
}

/** A local media file. */
class LocalSource(
    @JvmField val uri: Uri,
    @JvmField val mimeType: String?,
    @JvmField val cacheKey: String?,
    @JvmField val subtitles: List<*>,
    @JvmField val entries: immutable.ArrayBackedList,
    @JvmField val tag: Any?,
    @JvmField val durationMs: Long
)

class MediaEntry(
    @JvmField val id: String,
    @JvmField val clipSettings: ClipSettings,
    @JvmField val source: LocalSource?,
    @JvmField val liveSettings: LiveSettings,
    @JvmField val metadata: DescriptiveMetadata,
    @JvmField val requestInfo: RequestInfo
)

object MimeKinds {
    /** 1 for audio, 2 for video, 3 for text, -1 otherwise. */
    @JvmStatic
    fun trackTypeOf(mime: String): Int = when {
        mime.startsWith("audio/") -> 1
        mime.startsWith("video/") -> 2
        // Prefix tests are case-sensitive, so "Audio/mp4" gives -1; a SubRip type starts with
        // application/ and so needs its own test to count as text.
        mime.startsWith("text/") || mime.startsWith("application/x-subrip") -> 3
        else -> -1
    }
}
