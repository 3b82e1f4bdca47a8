/*
 * Logging and message-channel helpers: a coded warning log, a handler that decodes requests and
 * encodes replies with one codec, and a runnable that closes a node's edges.
 */
package callbacks

import android.util.Log

object Messages {
    /** Logs prefix followed by the code, as a warning under tag. */
    @JvmStatic
    fun logWithCode(code: Int, prefix: String, tag: String) {
        // The code is appended as text, so prefix "code " and 7 log "code 7".
        Log.w(tag, prefix + code)
    }
}

/** A merged message handler: kind 18 decodes an incoming message for a handler and encodes its reply. */
class TaggedCallback(
    @JvmField val kind: Int,
    @JvmField val owner: app.media.pipeline.MultiTask,
    @JvmField val handler: messaging.MessageHandler,
    @JvmField val flag: Boolean
) {
    fun onMessage(message: java.nio.ByteBuffer?, reply: messaging.BinaryReply) {
        val codec = owner.third as messaging.MessageCodec
        // The handler answers through the lambda, possibly later; the answer is encoded with the
        // same codec, taken from the owner's third slot.
        handler.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) }
    }
}

/** A merged runnable: kind 21 closes a node's output edges. */
class TaskRunnable(@JvmField val kind: Int, @JvmField val owner: app.media.pipeline.MultiTask) : Runnable {
    override fun run() {
        (owner.fourth as maps.SmallMap?)?.values?.forEach { (it as processing.SurfaceEdge).close() }
    }
}
