package com.ixlalor.util

import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Get distance to another point.
 */
fun PointF.distanceTo(another: PointF) = hypot((this.x - another.x).toDouble(), (this.y - another.y).toDouble()).toFloat()

/**
 * Check whether point is finite or not.
 */
fun PointF.isFinite(): Boolean {
    // check x
    val x = this.x
    // NaN fails every comparison, so it has to be checked explicitly and not through a range test.
    if (x.isInfinite() || x.isNaN()) {
        return false
    }

    // check y
    val y = this.y
    if (y.isInfinite() || y.isNaN()) {
        return false
    }

    return true
}

/**
 * Move point into given boundary.
 * @return True if point moved, false otherwise.
 */
fun PointF.moveInto(bounds: RectF): Boolean {
    var moved = false
    // The bounds are inclusive: a point lying exactly on an edge is not moved. A NaN coordinate
    // fails both comparisons and stays NaN.
    if (this.x < bounds.left) {
        this.x = bounds.left
        moved = true
    } else if (this.x > bounds.right) {
        this.x = bounds.right
        moved = true
    }
    if (this.y < bounds.top) {
        this.y = bounds.top
        moved = true
    } else if (this.y > bounds.bottom) {
        this.y = bounds.bottom
        moved = true
    }
    return moved
}

/**
 * Move point into given boundary.
 * @return True if point moved, false otherwise.
 */
fun PointF.moveInto(bounds: Rect): Boolean {
    var moved = false
    if (this.x < bounds.left) {
        this.x = bounds.left.toFloat()
        moved = true
    } else if (this.x > bounds.right) {
        this.x = bounds.right.toFloat()
        moved = true
    }
    if (this.y < bounds.top) {
        this.y = bounds.top.toFloat()
        moved = true
    } else if (this.y > bounds.bottom) {
        this.y = bounds.bottom.toFloat()
        moved = true
    }
    return moved
}

/**
 * Move point into given boundary.
 * @return True if point moved, false otherwise.
 */
fun Point.moveInto(bounds: RectF): Boolean {
    var moved = false
    if (this.x.toFloat() < bounds.left) {
        // The point is pulled inward onto the nearest whole number. A left edge of 2.3 becomes 3
        // and a right edge of 7.8 becomes 7, so the integer result stays inside the float bounds.
        this.x = ceil(bounds.left).roundToInt()
        moved = true
    } else if (this.x.toFloat() > bounds.right) {
        this.x = bounds.right.toInt()
        moved = true
    }
    if (this.y < bounds.top) {
        // The y axis uses the same inward rounding as x. A top of 1.2 becomes 2 and a bottom of
        // 9.9 becomes 9.
        this.y = ceil(bounds.top).roundToInt()
        moved = true
    } else if (this.y > bounds.bottom) {
        this.y = bounds.bottom.toInt()
        moved = true
    }
    return moved
}

/**
 * Move point into given boundary.
 * @return True if point moved, false otherwise.
 */
fun Point.moveInto(bounds: Rect): Boolean {
    var moved = false
    if (this.x < bounds.left) {
        this.x = bounds.left
        moved = true
    } else if (this.x > bounds.right) {
        this.x = bounds.right
        moved = true
    }
    if (this.y < bounds.top) {
        this.y = bounds.top
        moved = true
    } else if (this.y > bounds.bottom) {
        this.y = bounds.bottom
        moved = true
    }
    return moved
}

/**
 * Convert to Point.
 */
fun PointF.roundToInt(): Point {
    val point = Point()
    this.roundToInt(point)
    return point
}

/**
 * Convert to Point.
 */
fun PointF.roundToInt(result: Point) = result.set(this.x.roundToInt(), this.y.roundToInt())

/**
 * Set point value to [Float.NaN].
 */
fun PointF.setToNaN() = this.set(Float.NaN, Float.NaN)
