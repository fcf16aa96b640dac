/*
 * On each animation frame, stores the view's layout width and height multiplied by its current
 * scale as the icon's scaled size. For example, 100x80 at scale 0.5 gives 50x40.
 */
package com.ixlalor.camera.ui

import android.animation.ValueAnimator
import android.util.SizeF
import android.view.ViewGroup

internal class PrimaryButtonIconScaleListener(view: ViewGroup, handle: CaptureBarImpl.PrimaryButtonIconScaleHandle) : ValueAnimator.AnimatorUpdateListener {

    // Private members.
    private val handle = handle
    private val view = view

    // Update primary button icon scaled size.
    override fun onAnimationUpdate(animation: ValueAnimator) {
        this.handle.captureBar.primaryButtonIconScaledSize = SizeF(view.width * view.scaleX, view.height * view.scaleY)
    }
}
