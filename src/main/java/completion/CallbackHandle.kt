package completion

/** A merged callback: kind 12 stores a recovered app key wrapped by a new cipher. */
class CallbackHandle(
    @JvmField val kind: Int,
    @JvmField val owner: app.media.pipeline.MultiTask,
    @JvmField val cipher: javax.crypto.Cipher,
    @JvmField val appKey: ByteArray,
    @JvmField val flag: Boolean
) : securestorage.ResultCallback {
    override fun onAuthenticated(result: Any?) {
        TODO()
    }

    override fun onError(error: Exception) {
        TODO()
    }
}
