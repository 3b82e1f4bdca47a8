/*
 * Writes debug lines to Android's log and declares the export-progress callback.
 */
package logging

import android.util.Log

object Logger {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}

/** Receives the export progress, in percent. */
fun interface ProgressSink {
    fun onProgress(percent: Int)
}
