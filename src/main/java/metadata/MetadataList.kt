/*
 * Locates the fields of a vtable-indexed table in a buffer, which the constructor switches to
 * little-endian in place.
 */
package metadata

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A table in a little-endian buffer, found through its vtable. */
class MetadataList(buffer: ByteBuffer, @JvmField val tablePosition: Int) {
    @JvmField
    val buffer: ByteBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN)

    /** The offset of a field from the table's start, or 0 when the table lacks it. */
    fun fieldOffset(vtableOffset: Int): Int {
        // The vtable lies at the table position minus the signed int stored there: a table at 100
        // holding 12 puts the vtable at 88.
        val vtable = tablePosition - buffer.getInt(tablePosition)
        // The vtable's first short is its size in bytes, so a size of 8 serves offsets 4 and 6,
        // and offset 8 gives 0.
        return if (vtableOffset < buffer.getShort(vtable)) buffer.getShort(vtable + vtableOffset).toInt() else 0
    }
}
