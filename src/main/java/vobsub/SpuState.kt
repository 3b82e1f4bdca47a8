package vobsub

import android.graphics.Rect

/** What a VobSub header and the current SPU packet have told so far. */
class SpuState {
    @JvmField
    var palette: IntArray? = null

    @JvmField
    var planeWidth: Int = 0

    @JvmField
    var planeHeight: Int = 0

    @JvmField
    var hasPlane: Boolean = false

    @JvmField
    var hasColors: Boolean = false

    @JvmField
    var boundingBox: Rect? = null

    @JvmField
    var topFieldOffset: Int = -1

    @JvmField
    var bottomFieldOffset: Int = -1

    @JvmField
    val colors = IntArray(4)

    /** Decodes the run-length coded rows of one field into pixels. */
    fun decodeField(reader: extractors.BitReader, isTopField: Boolean, box: Rect, pixels: IntArray) {
        TODO()
    }

    companion object {
        @JvmStatic
        fun paletteColor(palette: IntArray?, index: Int): Int = TODO()

        /** Sets color's alpha from a 4-bit alpha. */
        @JvmStatic
        fun applyAlpha(color: Int, alpha: Int): Int = TODO()
    }
}
