/*
 * Static getters for the audio and video halves of a TrackPair and of TrackSources; the list
 * getters may return null.
 */
package trackutils

object TrackAccess {
    @JvmStatic
    fun audioOf(pair: trackdata.TrackPair): Any? = pair.audio

    @JvmStatic
    fun videoOf(pair: trackdata.TrackPair): Any? = pair.video

    @JvmStatic
    fun audioListOf(sources: trackdata.TrackSources): List<*>? = sources.audio

    @JvmStatic
    fun videoListOf(sources: trackdata.TrackSources): List<*>? = sources.video
}
