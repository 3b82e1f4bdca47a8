/*
 * Provides byte-level helpers for media parsing. ByteReader reads unsigned big-endian values from
 * a byte array between a read position and a limit, and no read checks the limit. MediaUtil
 * converts times, clamps ints, creates Handlers and inflates zlib data from one reader into
 * another.
 */
package util

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.zip.Inflater

/** A big-endian reader over a byte array, with a limit and a read position. */
class ByteReader {
    @JvmField
    var data: ByteArray = ByteArray(0)

    @JvmField
    var limit: Int = 0

    @JvmField
    var position: Int = 0

    fun reset(limit: Int, data: ByteArray) {
        this.data = data
        this.limit = limit
        position = 0
    }

    /** Empties the reader with room for size bytes. */
    fun resetTo(size: Int) {
        // Reuses the array when it is large enough, so earlier bytes may remain in it; limit, not
        // data.size, marks the valid end.
        if (data.size < size) data = ByteArray(size)
        limit = size
        position = 0
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun bytesLeft(): Int = limit - position

    fun skipBytes(count: Int) {
        position += count
    }

    fun readUnsignedByte(): Int = data[position++].toInt() and 0xff

    /**
     * Big-endian: the bytes 0x12 0x34 give 0x1234.
     */
    fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readUnsignedInt24(): Int = (readUnsignedShort() shl 8) or readUnsignedByte()

    fun readBytes(dest: ByteArray, offset: Int, length: Int) {
        System.arraycopy(data, position, dest, offset, length)
        position += length
    }
}

/** Receives the cues parsed from one sample. */
fun interface CueSink {
    fun accept(cues: subtitles.TimedCues)
}

/** The current time in milliseconds. */
fun interface TimeSource {
    fun elapsedRealtime(): Long
}

object MediaLog {
    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun warnFailure(tag: String, message: String, throwable: Throwable) {
        Log.w(tag, message, throwable)
    }
}

object MediaUtil {
    /** Milliseconds to microseconds; the unset time stays unset. */
    @JvmStatic
    fun msToUs(timeMs: Long): Long =
        if (timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE) timeMs else timeMs * 1000

    /**
     * clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; when min is above max, the result is
     * min.
     */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = Math.max(min, Math.min(value, max))

    /** A handler on the given looper, else on this thread's looper, else on the main looper. */
    @JvmStatic
    fun createHandler(looper: Looper?): Handler = Handler(looper ?: Looper.myLooper() ?: Looper.getMainLooper())

    /**
     * Inflates the rest of input into output when it starts as a zlib stream (0x78); returns
     * false and leaves output alone otherwise or when the stream does not inflate.
     */
    @JvmStatic
    fun inflate(input: ByteReader, output: ByteReader, inflater: Inflater): Boolean {
        if (input.bytesLeft() <= 0 || input.data[input.position].toInt() and 0xff != 0x78) return false
        inflater.reset()
        inflater.setInput(input.data, input.position, input.bytesLeft())
        // When the existing array is too small, output starts at twice the compressed size, so 100
        // bytes left gives a 200-byte array.
        var buffer = if (output.data.size < input.bytesLeft()) ByteArray(input.bytesLeft() * 2) else output.data
        var size = 0
        try {
            // Stops when the stream ends or when it needs more input or a dictionary; only a
            // finished stream counts as success.
            while (!inflater.finished() && !inflater.needsDictionary() && !inflater.needsInput()) {
                // Doubles the array whenever it is full, so 200 bytes grow to 400 before more
                // output is written.
                if (size == buffer.size) buffer = buffer.copyOf(buffer.size * 2)
                size += inflater.inflate(buffer, size, buffer.size - size)
            }
            if (!inflater.finished()) return false
        } catch (e: java.util.zip.DataFormatException) {
            return false
        } finally {
            // Runs on every path, which leaves the inflater ready for the next call.
            inflater.reset()
        }
        // The inflated size becomes the new limit, and reading starts at 0.
        output.reset(size, buffer)
        return true
    }
}
