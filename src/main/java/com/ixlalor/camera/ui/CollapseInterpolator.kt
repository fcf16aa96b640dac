/*
 * Input 0 maps to 0 and input 1 maps to 1. For example, input 0.5 gives 1 − 0.03125 = 0.96875.
 */
package com.ixlalor.camera.ui

import android.animation.TimeInterpolator

// Quintic ease-out curve.
internal object CollapseInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float) = 1.0f + (input - 1.0f).let { it * it * it * it * it }
}
