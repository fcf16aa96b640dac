/*
 * Blends two packed ARGB colors channel by channel, weighting the receiver by 1 - progress and the
 * target by progress.
 */
@file:JvmName("ColorsKt")

package com.ixlalor.util

import kotlin.math.roundToInt

/**
 * Interpolate the color to target color with specific progress (0 -> 1.0).
 * @param targetColor Target color.
 * @param progress Progress (0 -> 1.0).
 */
fun Int.interpolateColor(targetColor: Int, progress: Float): Int {
    val toProgress = progress
    val fromProgress = 1.0f - progress
    val aFrom = this
    val aTo = targetColor
    // Alpha uses ushr so that a color with alpha 128 or more doesn't shift to a negative value;
    // every channel is clamped to 0..255, which matters when progress lies outside 0..1.
    val a = Math.max(0, Math.min(255,
        ((aFrom ushr 24) * fromProgress + (aTo ushr 24) * toProgress).roundToInt()))
    val r = Math.max(0, Math.min(255,
        (((aFrom shr 16) and 0xFF) * fromProgress + ((aTo shr 16) and 0xFF) * toProgress).roundToInt()))
    val g = Math.max(0, Math.min(255,
        (((aFrom shr 8) and 0xFF) * fromProgress + ((aTo shr 8) and 0xFF) * toProgress).roundToInt()))
    val b = Math.max(0, Math.min(255,
        ((aFrom and 0xFF) * fromProgress + (aTo and 0xFF) * toProgress).roundToInt()))
    // For example, progress 0.5 from 0xFFFF0000 to 0xFF0000FF gives r = b = round(127.5) = 128, so
    // the result is 0xFF800080.
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}
