package codecwrap

import android.media.MediaCodec

/** A codec with its buffers. */
class CodecBuffers(@JvmField val codec: MediaCodec)
