package com.ixlalor.camera.capturemode

import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener

/**
 * [AnimatorUpdateListener] to update progress of long exposure background drawable.
 */
internal class CircularProgressUpdateListener(val owner: CaptureStateCallback<*>): AnimatorUpdateListener {
    /**
     * Called when animation frame update.
     * @param animation The animation which was updated.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Writes into the long-exposure background drawable, not the circular one, so both
        // listeners drive the same progress.
        owner.captureMode.longExposureCaptureButtonBackgroundDrawable.progress = animation.animatedValue as Float
    }
}
