/*
 * Main-thread helpers plus geometry for camera transforms: a rect-to-rect matrix, a tolerant
 * aspect-ratio test, and size conversions for rotation and rects.
 */
package cameracore

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Size

object Threads {
    @JvmStatic
    fun checkMainThread() = check(Looper.getMainLooper().isCurrentThread) { "Not on the main thread." }

    /** Posts the task to the main thread. */
    @JvmStatic
    fun runOnMain(task: Runnable) {
        // Always posts, even from the main thread, so the task runs later rather than inline.
        Handler(Looper.getMainLooper()).post(task)
    }
}

object TransformMath {
    @JvmStatic
    fun sizeToRectF(size: Size) = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat())

    /**
     * Maps source onto target, turned clockwise by rotationDegrees and then, with mirroring,
     * flipped left to right.
     */
    @JvmStatic
    fun rectToRect(source: RectF, target: RectF, rotationDegrees: Int, mirroring: Boolean): Matrix {
        val matrix = Matrix()
        // Goes through a square from -1 to 1: with source 0..100 by 0..50, rotation 90 and target
        // 0..50 by 0..100, source point (100,25) becomes (1,0), turns to (0,1) and lands at
        // (25,100).
        matrix.setTranslate(-source.centerX(), -source.centerY())
        matrix.postScale(2 / source.width(), 2 / source.height())
        matrix.postRotate(rotationDegrees.toFloat())
        if (mirroring) matrix.postScale(-1f, 1f)
        matrix.postScale(target.width() / 2, target.height() / 2)
        matrix.postTranslate(target.centerX(), target.centerY())
        return matrix
    }

    /** True when the ratios width/height of the two sizes could be equal before rounding to whole pixels. */
    @JvmStatic
    fun aspectRatioMatches(a: Size, b: Size) = low(a) <= high(b) && low(b) <= high(a)

    /**
     * Each ratio is widened by one pixel either way: 1920x1080 spans about 1.775 to 1.780 and 16x9
     * spans 1.5 to 2.125, so the spans overlap and the sizes match.
     */
    private fun low(s: Size) = (s.width - 1f) / (s.height + 1)

    private fun high(s: Size) = (s.width + 1f) / (s.height - 1)

    /**
     * Multiples of 180, negative ones too, keep the size; any other angle swaps width and height.
     */
    @JvmStatic
    fun rotateSize(rotationDegrees: Int, size: Size) = if (rotationDegrees % 180 == 0) size else Size(size.height, size.width)

    @JvmStatic
    fun rectSize(rect: Rect) = Size(rect.width(), rect.height())
}
