package cameracore

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size

object Threads {
    @JvmStatic
    fun checkMainThread() {
        TODO()
    }

    @JvmStatic
    fun runOnMain(task: Runnable) {
        TODO()
    }
}

object TransformMath {
    @JvmStatic
    fun sizeToRectF(size: Size): RectF = TODO()

    @JvmStatic
    fun rectToRect(source: RectF, target: RectF, rotationDegrees: Int, mirroring: Boolean): Matrix = TODO()

    @JvmStatic
    fun aspectRatioMatches(a: Size, b: Size): Boolean = TODO()

    @JvmStatic
    fun rotateSize(rotationDegrees: Int, size: Size): Size = TODO()

    @JvmStatic
    fun rectSize(rect: Rect): Size = TODO()
}
