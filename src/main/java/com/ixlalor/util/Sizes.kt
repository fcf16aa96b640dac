package com.ixlalor.util

import android.util.Size
import android.util.SizeF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Get area of [Size].
 */
val Size.area: Int get() = (width * height)

/**
 * Get area of [SizeF].
 */
val SizeF.area: Float get() = (width * height)

/**
 * Get [AspectRatio] object of [Size].
 */
val Size.aspectRatio: AspectRatio get() = AspectRatio.get(this)

/**
 * Check whether [Size] is null or empty or not.
 */
fun Size?.isEmpty() = this == null || width <= 0 || height <= 0

/**
 * Check whether [Size] is valid or not.
 */
fun Size?.isNotEmpty() = !isEmpty()

/**
 * Get maximum side length of [Size].
 */
val Size.maxSide: Int get() = max(width, height)

/**
 * Get minimum side length of [Size].
 */
val Size.minSide: Int get() = min(width, height)

/**
 * Round size to [Size].
 */
fun SizeF.round(): Size =
    Size(width.roundToInt(), height.roundToInt())

/**
 * Multiply [value] to given size.
 */
operator fun Size.times(value: Int): Size =
    Size(width * value, height * value)

/**
 * Multiply [value] to given size.
 */
operator fun Size.times(value: Float): SizeF =
    SizeF(width * value, height * value)

/**
 * Multiply [value] to given size.
 */
operator fun SizeF.times(value: Float): SizeF =
    SizeF(width * value, height * value)

/**
 * Create mutable size with same value as current [Size].
 */
fun Size.toMutableSize(): MutableSize =
    MutableSize(this)

/**
 * Create mutable size with same value as current [SizeF].
 */
fun SizeF.toMutableSizeF(): MutableSizeF =
    MutableSizeF(this)
