/*
 * Track-selector options: the builder's defaults are highest bitrate off and exceeding
 * capabilities on, and construction copies them into immutable fields.
 */
package trackselect

class SelectorParamsBuilder {
    @JvmField
    var forceHighestBitrate: Boolean = false

    @JvmField
    var exceedCapabilities: Boolean = true
}

class SelectorParams(builder: SelectorParamsBuilder) {
    @JvmField
    val forceHighestBitrate: Boolean = builder.forceHighestBitrate

    @JvmField
    val exceedCapabilities: Boolean = builder.exceedCapabilities
}
