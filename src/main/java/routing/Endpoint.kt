package routing

/** A place to connect to; a lower priority number is preferred, weight shares within a priority. */
class Endpoint(@JvmField val location: String, @JvmField val priority: Int, @JvmField val weight: Int)
