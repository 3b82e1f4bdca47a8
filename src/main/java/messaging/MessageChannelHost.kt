/*
 * Declares the binary message channel contracts: the host sends encoded buffers and registers
 * handlers by channel name, and a codec converts between objects and ByteBuffers. ReplyAdapter
 * bridges an encoded platform reply to a decoded Reply.
 */
package messaging

import java.nio.ByteBuffer

/** The platform's binary message channels, handed in by the caller. */
interface MessageChannelHost {
    fun send(name: String, message: ByteBuffer?, reply: BinaryReply?)

    fun setHandler(name: String, handler: callbacks.TaggedCallback?)

    fun setHandlerOnQueue(name: String, handler: callbacks.TaggedCallback?, queue: queues.TaskQueue)
}

/** Turns messages into bytes and back. */
interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

/** Receives an encoded reply from the platform. */
fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

/** Receives a decoded reply. */
fun interface Reply {
    fun reply(reply: Any?)
}

/** Handles a decoded message and answers through reply. */
fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

/** A merged reply adapter: kind 0 decodes the platform's reply with the channel's codec. */
class ReplyAdapter(@JvmField val kind: Int, @JvmField val owner: app.media.pipeline.MultiTask, @JvmField val reply: Reply) : BinaryReply {
    override fun reply(reply: ByteBuffer?) {
        // kind is not read here. owner.third must be a MessageCodec or the cast throws
        // ClassCastException, and a null buffer goes to the codec as it is.
        this.reply.reply((owner.third as MessageCodec).decodeMessage(reply))
    }
}
