/*
 * Stores the view's on-screen size (layout size times its current scale) on the capture bar, then
 * marks the long-press scaling as completed.
 */
package com.ixlalor.camera.ui

import android.util.SizeF
import android.view.ViewGroup

/**
 * Runnable for long press animation
 */
internal class PrimaryButtonLongPressRunnable (private val view : ViewGroup, private val captureBar : CaptureBarImpl) : Runnable {
    override fun run() {
        captureBar.primaryButtonIconScaledSize = SizeF(view.width * view.scaleX, view.height * view.scaleY)
        captureBar.isLongPressScalingAnimationCompleted = true
    }
}
