/*
 * A buffer allocator marker and a comparator whose kind picks the rule; kind 6 sorts endpoints by
 * ascending priority.
 */
package helpers

/** Hands out the byte buffers a loader fills. */
class ByteAllocator

/** A merged comparator: kind 6 orders endpoints by priority, the preferred (lowest) first. */
class SwitchComparator(@JvmField val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        // Priorities 3, 1, 2 sort to 1, 2, 3; any other kind throws on the first comparison.
        6 -> Integer.compare((a as routing.Endpoint).priority, (b as routing.Endpoint).priority)
        else -> throw IllegalStateException("kind $kind")
    }
}
