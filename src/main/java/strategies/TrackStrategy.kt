/*
 * Declares how a caller chooses a track's output format and status.
 */
package strategies

import android.media.MediaFormat

/** The caller's rule for a track's output format. */
interface TrackStrategy {
    fun createOutputFormat(inputs: List<MediaFormat>, output: MediaFormat): tracks.TrackStatus
}
