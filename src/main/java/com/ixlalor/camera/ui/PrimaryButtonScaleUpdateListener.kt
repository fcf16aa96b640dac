/*
 * On each ValueAnimator frame, stores the view's live scaled size on the capture bar as the
 * primary button icon size; for example, width 200 at scaleX 1.5 gives 300.
 */
package com.ixlalor.camera.ui

import android.animation.ValueAnimator
import android.util.SizeF
import android.view.ViewGroup

/**
 * listener for primary button scale animation
 */
internal class PrimaryButtonScaleUpdateListener
    (private val view : ViewGroup, private val captureBar : CaptureBarImpl,
        private val scaleValue : Float) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        captureBar.primaryButtonIconScaledSize = SizeF(view.width * view.scaleX, view.height * view.scaleY)
    }
}
