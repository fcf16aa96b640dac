package com.ixlalor.camera.capturemode

import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener

/**
 * [AnimatorUpdateListener] to update progress of long exposure animation.
 */
internal class LongExposureProgressUpdateListener(val owner: CaptureStateCallback<*>): AnimatorUpdateListener {
    /**
     * Called when animation frame update.
     * @param animation The animation which was updated.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values; any other type fails this cast.
        owner.captureMode.longExposureCaptureButtonBackgroundDrawable.progress = animation.animatedValue as Float
    }
}
