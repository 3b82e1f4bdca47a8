/*
 * Holds VobSub decoding state from the header (palette, plane size) and from the current SPU
 * packet (bounding box, field offsets, four colors). decodeField turns one interlaced field's
 * run-length data into pixel values. It fills every other row, starting at row 0 or row 1, so the
 * two fields interleave in one pixel array.
 */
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
        val width = box.width()
        var y = if (isTopField) 0 else 1
        while (y < box.height()) {
            var x = 0
            while (x < width) {
                // A code is 4, 8, 12 or 16 bits: run length in the high bits, color in the low 2.
                var code = reader.readBits(4)
                if (code < 4) {
                    code = (code shl 4) or reader.readBits(4)
                    if (code < 0x10) {
                        code = (code shl 4) or reader.readBits(4)
                        // Each nibble read widens the code. A first nibble of 0x1 followed by 0xA
                        // gives 0x1A, which is a run of 6 in color 2.
                        if (code < 0x40) code = (code shl 4) or reader.readBits(4)
                    }
                }
                val run = code shr 2
                // Run 0 fills the rest of the row.
                val end = if (run == 0) width else Math.min(width, x + run)
                java.util.Arrays.fill(pixels, y * width + x, y * width + end, colors[code and 3])
                x = end
            }
            // Each row starts on a byte boundary, so any bits left over after the row's last run
            // are skipped.
            reader.byteAlign()
            y += 2
        }
    }

    companion object {
        /**
         * A null palette, or an index outside the palette, gives 0.
         */
        @JvmStatic
        fun paletteColor(palette: IntArray?, index: Int): Int = palette?.getOrNull(index) ?: 0

        /** Sets color's alpha from a 4-bit alpha. */
        @JvmStatic
        fun applyAlpha(color: Int, alpha: Int): Int = (color and 0xffffff) or (alpha * 17 shl 24)
    }
}
