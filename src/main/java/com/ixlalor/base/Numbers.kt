package com.ixlalor.base

import kotlin.math.roundToInt
import kotlin.math.roundToLong

inline fun Int.isOdd(): Boolean {
    // Uses the low bit, so negatives work too: -3 and 1 is 1, so odd.
    return 1 and this == 1
}

inline fun Long.isOdd(): Boolean {
    return 1L and this == 1L
}

inline fun Int.isEven(): Boolean {
    return 1 and this == 0
}

inline fun Long.isEven(): Boolean {
    return 1L and this == 0L
}

// Check whether two double number are close extremely or not.
@Suppress("NOTHING_TO_INLINE")
inline fun Double.isCloseTo(target: Double, threshold: Double): Boolean {
    // The comparison is inclusive; with a threshold of 0 only exact equality counts.
    return Math.abs(this - target) <= threshold;
}

/**
 * A NaN operand always gives false.
 */
inline fun Float.isCloseTo(target: Float, threshold: Float): Boolean {
    return Math.abs(this - target) <= threshold;
}

// whether current number is close to a integer (ceil)
fun Float.isCloseToCeilInt(threshold: Float) = this@isCloseToCeilInt.isCloseTo(Math.ceil(this@isCloseToCeilInt.toDouble()).toFloat(), threshold)

// whether current number is close to a integer (floor)
fun Float.isCloseToFloorInt(threshold: Float) = this@isCloseToFloorInt.isCloseTo(Math.floor(this@isCloseToFloorInt.toDouble()).toFloat(), threshold)

// whether current number is close to a integer (round)
fun Float.isCloseToInt(threshold: Float) = this@isCloseToInt.isCloseTo(this@isCloseToInt.roundToInt().toFloat(), threshold)

// whether current number is close to a long
fun Double.isCloseToLong(threshold: Double) = this@isCloseToLong.isCloseTo(this@isCloseToLong.roundToLong().toDouble(), threshold)
