// Stand-in for the media player that would load an edited item; these machines have no media
// engine. It keeps what it was given.
package loaders

import android.content.Context
import android.media.metrics.LogSessionId
import android.os.Looper

class MediaLoader(
    @JvmField val context: Context,
    @JvmField val item: transform.EditedItem,
    @JvmField val sourceFactory: rendering.SourceFactory,
    @JvmField val decoderFactory: transform.DecoderFactory,
    @JvmField val settings: Any?,
    @JvmField val looper: Looper,
    @JvmField val listener: transform.LoaderListener,
    @JvmField val timeSource: util.TimeSource,
    @JvmField val trackChooser: loadcontrol.TrackChooser,
    @JvmField val logSessionId: LogSessionId,
    @JvmField val bufferPolicy: loadcontrol.BufferPolicy
) : transform.SourceLoader
