/*
 * Builds ExportRequest values: the builder's three mutable fields become the request's immutable
 * ones. buildUpon copies them back into a fresh builder, so a caller can change one setting and
 * keep the rest.
 */
package muxing

/** A merged builder: kind 0 builds an export request. */
class RequestBuilder(@JvmField val kind: Int) {
    @JvmField
    var hdrMode: Int = 0

    @JvmField
    var audioMime: String? = null

    @JvmField
    var videoMime: String? = null

    fun build(): ExportRequest = ExportRequest(hdrMode, audioMime, videoMime)
}

/** What an export must produce; a null MIME type keeps the input's. */
class ExportRequest(@JvmField val hdrMode: Int, @JvmField val audioMime: String?, @JvmField val videoMime: String?) {
    fun buildUpon(): RequestBuilder {
        val builder = RequestBuilder(0)
        builder.hdrMode = hdrMode
        builder.audioMime = audioMime
        builder.videoMime = videoMime
        return builder
    }
}
