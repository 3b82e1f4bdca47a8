package pipes

object Pipes {
    /** A pipe of the given capacity; kind 6 is the plain buffered pipe. */
    @JvmStatic
    fun create(capacity: Int, onOverflow: Any?, onUndelivered: Any?, kind: Int): Any? {
        TODO()
    }
}
