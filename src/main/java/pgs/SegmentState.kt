/*
 * Accumulates one PGS display set's state across its segments: plane and bitmap geometry, the
 * bitmap bytes in a reusable ByteReader, and a 256-entry color table with a flag for whether it
 * was set.
 */
package pgs

/** What the segments of a PGS display set have told so far. */
class SegmentState {
    @JvmField
    var planeWidth: Int = 0

    @JvmField
    var planeHeight: Int = 0

    @JvmField
    var bitmapX: Int = 0

    @JvmField
    var bitmapY: Int = 0

    @JvmField
    var bitmapWidth: Int = 0

    @JvmField
    var bitmapHeight: Int = 0

    @JvmField
    val bitmapData = util.ByteReader()

    @JvmField
    var colorsSet: Boolean = false

    @JvmField
    val colors = IntArray(256)
}
