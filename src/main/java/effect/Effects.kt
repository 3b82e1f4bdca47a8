package effect

import android.graphics.Bitmap

/** Fits the frame into width x height; mode 0 pads to fit, 1 scales to fit. */
class FrameFit private constructor(@JvmField val width: Int, @JvmField val height: Int, @JvmField val mode: Int) {
    override fun toString(): String = "FrameFit(width=$width, height=$height, mode=$mode)"

    companion object {
        @JvmStatic
        fun of(width: Int, height: Int, mode: Int): FrameFit = FrameFit(width, height, mode)
    }
}

/** Moves the frame vertically, in normalized device coordinates. */
class VerticalShift(@JvmField val shift: Float) {
    override fun toString(): String = "VerticalShift(shift=$shift)"
}

/** An overlay bitmap. */
class BitmapLayer(@JvmField val bitmap: Bitmap) {
    override fun toString(): String = "BitmapLayer(${bitmap.width}x${bitmap.height})"
}

/** Overlays drawn over the frame, in order. */
class LayerStack(@JvmField val layers: immutable.FrozenList) {
    override fun toString(): String = "LayerStack($layers)"
}

/** Converts the audio of an item to format. */
class ConvertingEffect(@JvmField val holder: subtitles.IndexedHolder, @JvmField val format: audio.AudioSpec) {
    override fun toString(): String = "ConvertingEffect($format)"
}

class ProcessorState {
    @Volatile
    @JvmField
    var released: Boolean = false
}

/** Runs a processor's tasks one after another. */
interface TaskQueue {
    fun submit(task: StateTask, flag: Boolean)
}

/** A merged task on a processor's state: kind 3 starts processing. */
class StateTask(@JvmField val state: ProcessorState, @JvmField val kind: Int) {
    fun run() {
        TODO()
    }
}

/** Takes the processed frames. */
interface FrameSink
