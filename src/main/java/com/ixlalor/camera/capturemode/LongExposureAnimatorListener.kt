/*
 * When the long-exposure ring animation ends, it drops the stored animator and releases the ring
 * background and icon handles. If the controller still reports CAPTURING, it installs and starts
 * the circular progress drawable, so a capture that outlasts its estimated exposure keeps showing
 * activity. The identity check against the stored animator ignores animators that have already
 * been replaced, and the other callbacks are empty.
 */
package com.ixlalor.camera.capturemode

import android.animation.Animator
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.captureState

/**
 * [Animator.AnimatorListener] to manage progress of long exposure capturing.
 */
class LongExposureAnimatorListener internal constructor(internal val owner: CaptureStateCallback<*>): Animator.AnimatorListener {
    /**
     * Called when animation end.
     * @param animation The animation which ended.
     */
    override fun onAnimationEnd(animation: Animator) {
        // Nulling the field first means the cleanup on leaving CAPTURING finds no animator left to
        // cancel.
        if (owner.captureMode.longExposureCaptureButtonBackgroundAnimator == animation) {
            owner.captureMode.longExposureCaptureButtonBackgroundAnimator = null
            owner.captureMode.longExposureCaptureButtonBackgroundHandle = owner.captureMode.longExposureCaptureButtonBackgroundHandle.close(1)
            owner.captureMode.longExposureCaptureButtonIconHandle = owner.captureMode.longExposureCaptureButtonIconHandle.close(1)
            // Check capture state and start circular animation if necessary
            if (owner.captureMode.photoCaptureController.captureState == PhotoCaptureController.CaptureState.CAPTURING) {
                Log.d(owner.captureMode.javaClass.simpleName, "Progress animation end, start circular animation")
                // The circular-progress handle stored here is closed, and its drawable stopped, by
                // CaptureStateCallback when the state leaves CAPTURING.
                owner.captureMode.circularProgressCaptureButtonBackgroundHandle = owner.captureMode.captureBar?.setPrimaryButtonBackground(owner.captureMode.circularProgressDrawable) ?: Handle.INVALID
                owner.captureMode.circularProgressDrawable.startAnimation()
            } else {
                Log.d(owner.captureMode.javaClass.simpleName, "Capture is finished, no need to start circular animation")
            }
        }
    }

    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
