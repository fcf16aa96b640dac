package com.ixlalor.camera

import android.content.Context

/**
 * Obtain dimension value of given attribute from theme of this [Context].
 * @param attr Attribute ID.
 * @param defaultValue Value if attribute is not defined in theme.
 * @return Dimension value.
 */
fun Context.obtainStyledDimension(attr: Int, defaultValue: Float = 0f): Float {
    val styledAttrs = this.obtainStyledAttributes(intArrayOf(attr))
    try {
        // Index 0 is the only attribute requested.
        return styledAttrs.getDimension(0, defaultValue)
    } finally {
        // Recycled in finally, so the TypedArray is returned even if reading throws.
        styledAttrs.recycle()
    }
}


/**
 * Obtain dimension value in pixels of given attribute from theme of this [Context].
 * @param attr Attribute ID.
 * @param defaultValue Value if attribute is not defined in theme.
 * @return Dimension value in pixels.
 */
fun Context.obtainStyledDimensionPixel(attr: Int, defaultValue: Int = 0): Int {
    val styledAttrs = this.obtainStyledAttributes(intArrayOf(attr))
    try {
        // getDimensionPixelSize() rounds, and a non-zero dimension never becomes 0 pixels.
        return styledAttrs.getDimensionPixelSize(0, defaultValue)
    } finally {
        styledAttrs.recycle()
    }
}


/**
 * Load values of given attributes from theme of this [Context] once, so they are resolved before views are created.
 * @param attrs Attribute IDs.
 */
fun Context.initStyledAttributes(attrs: IntArray) {
    val styledAttrs = this.obtainStyledAttributes(attrs)
    // No value is read; the array is recycled right after being obtained.
    styledAttrs.recycle()
}
