package com.ixlalor.util

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import android.util.SizeF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Get aspect ratio
 */
val Rect.aspectRatio: AspectRatio
    get() = AspectRatio.get(this.width().toFloat(), this.height().toFloat())

/**
 * Get aspect ratio
 */
val RectF.aspectRatio: AspectRatio
    get() = AspectRatio.get(this.width(), this.height())

/**
 * Calculate maximum rectangle inside 'this' rectangle for given width and height.
 * Return empty rectangle ([RectF.isEmpty]) if we failed to calculate the rectangle.
 */
fun RectF.calculateMaxInnerRect(width: Float, height: Float, downOnly: Boolean = true): RectF = RectF().let {
    // This allocates a new RectF on every call. Use the overload that takes a result object to
    // reuse one.
    this.calculateMaxInnerRect(width, height, downOnly, it)
    it
}

/**
 * Calculate maximum rectangle inside 'this' rectangle for given width and height.
 * Always return [RectF.setEmpty] object ([RectF.isEmpty]) if we failed to calculate the rectangle.
 */
fun RectF.calculateMaxInnerRect(width: Float, height: Float, downOnly: Boolean, result: RectF) {
    // skip invalid arguments
    if (this.isEmpty
        || width <= 0.0f
        || height <= 0.0f
        || width.isInfinite()
        || width.isNaN()
        || height.isInfinite()
        || height.isNaN()) {
        // Zero, negative, infinite or NaN sizes, or an empty receiver, give an empty result
        // instead of a scale made of NaN or infinity.
        return result.setEmpty()
    }

    // get self size
    val selfWidth = this.width()
    val selfHeight = this.height()

    // calculate scale factor
    var scale = min(selfWidth / width, selfHeight / height)
    // Take the smaller ratio so the scaled rectangle fits both ways. With downOnly it is capped at
    // 1, so a 100x50 request in a 400x400 rect stays 100x50 and is only centred.
    if (scale <= 1.0f || !downOnly) {} else {
        scale = 1.0f
    }

    // use scale to get inner size
    val innerWidth = width * scale
    val innerHeight = height * scale

    // calculate inner offset
    val innerLeft = this.left + (selfWidth - innerWidth) / 2.0f
    // Centre the inner rectangle. Example: a 200x100 rect at 0,0 with a 1x1 request gives scale
    // 100 and a square at left 50, top 0.
    val innerTop = this.top + (selfHeight - innerHeight) / 2.0f

    // update result
    result.set(innerLeft, innerTop, innerLeft + innerWidth, innerTop + innerHeight)
}


/**
 * Calculate minimum rectangle outside 'this' rectangle for given width and height.
 */
fun RectF.calculateMinOuterRect(width: Float, height: Float): RectF = RectF().let {
    this.calculateMinOuterRect(width, height, it)
    it
}


/**
 * Calculate minimum rectangle outside 'this' rectangle for given width and height.
 * Always return [RectF.setEmpty] object ([RectF.isEmpty]) if we failed to calculate the rectangle.
 */
fun RectF.calculateMinOuterRect(width: Float, height: Float, result: RectF) {
    // skip invalid arguments
    if (this.isEmpty
        || width <= 0.0f
        || height <= 0.0f
        || width.isInfinite()
        || width.isNaN()
        || height.isInfinite()
        || height.isNaN()) {
        return result.setEmpty()
    }

    // get self size
    val selfWidth = this.width()
    val selfHeight = this.height()

    // calculate scale factor
    val scale = max(selfWidth / width, selfHeight / height)

    // use scale to get outer size
    val innerWidth = width * scale
    // The larger ratio means the result covers this rectangle fully, so one side may overhang. The
    // offsets below then come out negative on that side.
    val innerHeight = height * scale

    // calculate outer offset
    val innerLeft = this.left + (selfWidth - innerWidth) / 2.0f
    // Example: a 200x100 rect with a 1x1 request gives scale 200, a 200x200 square and top -50.
    val innerTop = this.top + (selfHeight - innerHeight) / 2.0f

    // update result
    result.set(innerLeft, innerTop, innerLeft + innerWidth, innerTop + innerHeight)
}


/**
 * Linear interpolation along another [RectF].
 * @param target [RectF] to interpolate to.
 * @param progress Progress value of interpolation (in range [0, 1]).
 * @return Interpolated [RectF].
 */
fun RectF.interpolate(target: RectF, progress: Float): RectF = RectF().let {
    this.interpolate(target, progress, it)
    it
}


/**
 * Linear interpolation along another [RectF].
 * @param target [RectF] to interpolate to.
 * @param progress Progress value of interpolation (in range [0, 1]).
 * @param result Receive result [RectF].
 */
fun RectF.interpolate(target: RectF, progress: Float, result: RectF) {
    // get source values
    val sourceLeft = this.left
    val sourceTop = this.top
    val sourceRight = this.right
    val sourceBottom = this.bottom

    // calculate result
    val resultLeft = sourceLeft + (target.left - sourceLeft) * progress
    // Progress is not clamped. Values outside 0..1 extrapolate past either rectangle.
    val resultTop = sourceTop + (target.top - sourceTop) * progress
    val resultRight = sourceRight + (target.right - sourceRight) * progress
    val resultBottom = sourceBottom + (target.bottom - sourceBottom) * progress

    // set result
    result.set(resultLeft, resultTop, resultRight, resultBottom)
}


/**
 * Convert to [Size].
 * @return [Size] object.
 */
fun RectF.toRoundedSize() = Size(this.width().roundToInt(), this.height().roundToInt())


/**
 * Convert to [Size].
 * @return [Size] object.
 */
fun Rect.toSize() = Size(this.width(), this.height())

/**
 * Convert to [SizeF].
 * @return [SizeF] object.
 */
fun RectF.toSizeF() = SizeF(this.width(), this.height())
