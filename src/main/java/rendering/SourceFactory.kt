package rendering

import android.content.Context

/** Creates media sources that read with the given extractors. */
class SourceFactory(@JvmField val context: Context, @JvmField val extractors: extractors.ExtractorSet)
