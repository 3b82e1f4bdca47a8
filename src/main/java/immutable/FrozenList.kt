/*
 * Read-only list and set types with builders, a set difference view and iterable helpers. A
 * builder collects into mutable storage, and build copies it into a new frozen collection, so the
 * builder can keep growing after building.
 */
package immutable

/** A read-only list. */
open class FrozenList internal constructor(private val items: Array<Any?>) : AbstractList<Any?>() {
    override val size: Int
        get() = items.size

    override fun get(index: Int): Any? = items[index]

    companion object {
        @JvmStatic
        fun of(item: Any?): FrozenList = ArrayBackedList(arrayOf(item))

        /**
         * A FrozenList is returned as is, not copied; any other collection is copied into a new
         * array.
         */
        @JvmStatic
        fun copyOf(items: Collection<*>): FrozenList = if (items is FrozenList) items else ArrayBackedList(items.toTypedArray())
    }
}

class ArrayBackedList internal constructor(items: Array<Any?>) : FrozenList(items) {
    companion object {
        @JvmField
        val EMPTY = ArrayBackedList(arrayOf())
    }
}

class ListBuilder(capacity: Int) {
    private val items = ArrayList<Any?>(capacity)

    fun add(item: Any?): ListBuilder = apply { items.add(item) }

    fun addArray(array: Array<*>): ListBuilder = apply { items.addAll(array) }

    fun addAll(iterable: Iterable<*>): ListBuilder = apply { items.addAll(iterable) }

    /**
     * Copies the items, so later adds do not reach lists already built.
     */
    fun build(): FrozenList = ArrayBackedList(items.toTypedArray())
}

/** A read-only set that keeps insertion order. */
open class FrozenSet internal constructor(private val items: Set<Any?>) : AbstractSet<Any?>() {
    override val size: Int
        get() = items.size

    override fun contains(element: Any?): Boolean = items.contains(element)

    override fun iterator(): Iterator<Any?> = items.iterator()
}

class SingleItemSet(item: Any?) : FrozenSet(setOf(item))

class SetBuilder(capacity: Int) {
    private val items = LinkedHashSet<Any?>(capacity)

    fun add(item: Any?): SetBuilder = apply { items.add(item) }

    fun addAll(iterable: Iterable<*>): SetBuilder = apply { items.addAll(iterable) }

    /**
     * Copies into a new LinkedHashSet, keeping insertion order and leaving the builder free to
     * change.
     */
    fun build(): FrozenSet = FrozenSet(LinkedHashSet(items))
}

/** A view over two sets; kind 1 is the members of a that are not in b. */
class SetView(private val a: Set<*>, private val b: Set<*>, private val kind: Int) {
    fun toFrozen(): FrozenSet = when (kind) {
        // Keeps a's order: a = {1, 2, 3} and b = {2} give {1, 3}. Other kinds throw only when
        // toFrozen is called.
        1 -> FrozenSet(a.filterTo(LinkedHashSet()) { !b.contains(it) })
        else -> throw IllegalArgumentException("kind $kind")
    }
}

object IterableUtil {
    @JvmStatic
    fun first(iterable: Iterable<*>, defaultValue: Any?): Any? {
        val iterator = iterable.iterator()
        // An empty iterable gives defaultValue.
        return if (iterator.hasNext()) iterator.next() else defaultValue
    }

    /**
     * Needs a non-empty list; an empty one asks for index -1.
     */
    @JvmStatic
    fun last(list: List<*>): Any? = list[list.size - 1]
}
