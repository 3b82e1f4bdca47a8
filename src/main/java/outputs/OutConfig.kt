package outputs

import android.graphics.Rect
import android.util.Size

/** One output a processor node makes: its targets, format, crop, size, rotation and mirroring. */
class OutConfig(
    @JvmField val targets: Int,
    @JvmField val format: Int,
    @JvmField val cropRect: Rect,
    @JvmField val size: Size,
    @JvmField val rotationDegrees: Int,
    @JvmField val mirroring: Boolean
)
