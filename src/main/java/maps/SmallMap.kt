package maps

/** A map that keeps insertion order. */
class SmallMap(capacity: Int) : LinkedHashMap<Any?, Any?>(capacity)
