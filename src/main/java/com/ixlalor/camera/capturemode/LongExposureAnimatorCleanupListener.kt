/*
 * Clears captureMode's ring-animator field when the animation that ended is still the one stored
 * there, so a newer animator is left untouched; its other callbacks do nothing.
 */
package com.ixlalor.camera.capturemode

import android.animation.Animator

/**
 * Listener to cleanup animator variable after animation end.
 */
class LongExposureAnimatorCleanupListener internal constructor(internal val owner: CaptureStateCallback<*>): Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
        if (owner.captureMode.longExposureCaptureButtonBackgroundAnimator == animation)
            owner.captureMode.longExposureCaptureButtonBackgroundAnimator = null
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
