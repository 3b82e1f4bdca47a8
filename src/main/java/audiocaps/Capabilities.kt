/*
 * Describes the audio output device and what it can play, and forwards a track's routing changes
 * to a recorder callback.
 */
package audiocaps

import android.media.AudioRouting

/** The audio output device in use. */
class DeviceInfo(@JvmField val id: Int) {
    companion object {
        @JvmField
        val NONE = DeviceInfo(0)
    }
}

/** What the audio output can play: encodings and channel count. */
class Capabilities(@JvmField val encodings: IntArray, @JvmField val maxChannelCount: Int) {
    companion object {
        @JvmField
        val DEFAULT = Capabilities(intArrayOf(2), 10)
    }
}

/** Passes a track's route change to the recorder.AudioRouteCallback in MultiTask.second. */
class RoutingListener(@JvmField val owner: app.media.pipeline.MultiTask) : AudioRouting.OnRoutingChangedListener {
    /**
     * The owner's second slot must hold a recorder.AudioRouteCallback, or the cast throws; the
     * routed device is passed on as the platform reports it.
     */
    override fun onRoutingChanged(router: AudioRouting) {
        (owner.second as recorder.AudioRouteCallback).onRouteChanged(router.routedDevice)
    }
}
