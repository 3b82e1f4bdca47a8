package channels

/** A merged marker: its kind tells which. */
class Token(@JvmField val kind: Int)

/** Answers a platform method call. */
interface Responder
