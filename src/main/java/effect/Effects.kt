/*
 * Frame and audio effect descriptions with readable toString forms, plus a processor's shared
 * flags and a queue that runs state tasks one at a time on an executor. Submit adds a task and
 * starts a drain loop only when none is running; the loop keeps polling until the queue is empty.
 */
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
    /**
     * Shows the bitmap's size, such as BitmapLayer(640x480), not its pixels.
     */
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

/** A frame processor's state. */
class ProcessorState {
    @Volatile
    @JvmField
    var released: Boolean = false

    @Volatile
    @JvmField
    var processing: Boolean = false
}

/** Runs a processor's tasks one after another, in order, on executor. */
class TaskQueue(private val executor: java.util.concurrent.Executor) {
    private val tasks = java.util.ArrayDeque<StateTask>()
    private var draining = false

    /** Queues task; a prioritized task goes before those still waiting. */
    fun submit(task: StateTask, prioritized: Boolean) {
        synchronized(tasks) {
            // With B and C waiting, a prioritized A runs before both: A, B, C.
            if (prioritized) tasks.addFirst(task) else tasks.addLast(task)
            // A drain loop is already running and will pick this task up.
            if (draining) return
            draining = true
        }
        executor.execute {
            while (true) {
                // draining is cleared under the same lock that finds the queue empty, so a
                // concurrent submit is either seen by this loop or starts a new one.
                val next = synchronized(tasks) { tasks.poll().also { if (it == null) draining = false } } ?: break
                next.run()
            }
        }
    }
}

/** A merged task on a processor's state: kind 3 starts processing. */
class StateTask(@JvmField val state: ProcessorState, @JvmField val kind: Int) {
    fun run() {
        // Other kinds leave the state untouched.
        if (kind == 3) state.processing = true
    }
}

/** Takes the processed frames. */
interface FrameSink
