/*
 * Reacts to each capture-state change of the photo capture controller by switching capture-bar
 * visuals and capture toggles held on the PhotoCaptureMode. Each toggle is a Handle field on
 * captureMode; it is acquired only while the field is invalid, and released by storing back
 * whatever close() returns. On entering CAPTURING for a single-picture capture, it picks either a
 * ring progress driven by a ValueAnimator or a circular progress drawable. It may also disable
 * shot-to-shot capture, the shutter sound, the shutter animation and the thumbnail icon. Leaving
 * CAPTURING releases those handles except shot-to-shot, which is released on READY, while the
 * animator listeners swap the ring for circular progress if capture outlasts its estimate.
 */
package com.ixlalor.camera.capturemode

import android.animation.ValueAnimator
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.targetPictureCount
import com.ixlalor.camera.isBurstCaptureEnabled
import com.ixlalor.camera.hardware.isLowLightHdrDetected
import com.ixlalor.camera.next.hardware.isBlurlessNeeded
import com.ixlalor.camera.next.hardware.isMfnrDetected
import com.ixlalor.camera.next.hardware.isNightDetected
import com.ixlalor.camera.next.hardware.isLongExposureDetected
import com.ixlalor.camera.next.hardware.estimatedExposureTime
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.base.Log
import com.ixlalor.diagnostics.diagnose

/**
 * Callback for capture state changes of PhotoCaptureController.
 */
internal class CaptureStateCallback<TValue : Any?>(
    val captureMode: PhotoCaptureMode
) : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
    // [Callback] Called when state of capture controller changes.
    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, e: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
        // disable suggestion when PhotoCaptureMode is burst mode captureing.
        if (captureMode.photoCaptureController.isBurstCaptureEnabled && captureMode.isCapturing) {
            // While a burst capture is running the suggestion is dropped; the field takes the
            // result of close() so the isInvalid check below can re-enable it on a later callback.
            if (captureMode.macroSuggestionHandle.isValid())
                captureMode.macroSuggestionHandle = captureMode.macroSuggestionHandle.close()
        } else {
            if (captureMode.macroSuggestionHandle.isInvalid())
                // Enabling only while no handle is held keeps repeated callbacks from stacking
                // enables; a null camera or a null result from enable() leaves the field
                // unchanged.
                captureMode.macroSuggestionCamera?.enable()?.let { captureMode.macroSuggestionHandle = it }
        }

        // The new state is handled first, and the release of CAPTURING-only handles further down
        // runs afterwards for any transition out of CAPTURING.
        when (e.newValue) {
        // show/hide capture progress
            PhotoCaptureController.CaptureState.CAPTURING -> {
                // Long-exposure feedback is only handled for single-picture capture
                if (captureMode.photoCaptureController.targetPictureCount == 1) {
                    val exposureControlCamera = captureMode.exposureControlCamera
                    // With no exposure control camera the estimate is 0, and this value becomes
                    // the ring animator's duration below.
                    val exposureTime = exposureControlCamera?.estimatedExposureTime ?: 0L
                    // May be long-exposure
                    val isLongExposure = exposureControlCamera?.isLongExposureDetected ?: false
                    // May be night-mode
                    val isNight = captureMode.nightCamera?.isNightDetected ?: false

                    // High-resolution capture counts as a slow capture alongside long exposure and
                    // night mode for the progress feedback.
                    val isHighResolutionMode = captureMode.isSimpleFeatureCameraEnabled(captureMode.fullSizePictureCamera)


                    // Get feature enabled
                    val enableFeedback = PhotoCaptureMode.FEATURE_ENABLE_UI_FEEDBACK_FOR_LONG_EXPOSURE.isTrue
                    // Start animation for feedback
                    if (isLongExposure || isNight || isHighResolutionMode) {
                        // Disable shot-to-shot capture during capturing
                        if (captureMode.disableLongExposureShotToShotHandle.isInvalid())
                            // Shot-to-shot stays disabled past the end of CAPTURING and is only
                            // released when the state becomes READY.
                            captureMode.disableLongExposureShotToShotHandle = captureMode.photoCaptureController.disableContinuousShotToShot()
                        // Because && binds tighter than ||, this reads (isLongExposure &&
                        // enableFeedback) || isNight. For example, long exposure with the feature
                        // off and no night falls to circular progress, while night alone always
                        // gets the ring. High-resolution alone also gets circular progress.
                        if (isLongExposure && enableFeedback || isNight) {
                            Log.d(captureMode.javaClass.simpleName, "Estimated exposure time is " + exposureTime)

                            // Disable default shutter sound
                            if (captureMode.disableDefaultShutterSoundHandle.isInvalid())
                                captureMode.disableDefaultShutterSoundHandle = captureMode.photoCaptureController.disableDefaultShutterSound()
                            // Show progress animation
                            if (captureMode.longExposureCaptureButtonBackgroundHandle.isInvalid()) {
                                // Reset progress
                                val animator = captureMode.longExposureCaptureButtonBackgroundAnimator
                                if (animator != null) {
                                    // A leftover animator from an earlier capture is cancelled and
                                    // dropped so the ring restarts cleanly.
                                    animator.cancel()
                                    captureMode.longExposureCaptureButtonBackgroundAnimator = null
                                }
                                // The ring starts empty and the update listener fills it from 0 to
                                // 1.
                                captureMode.longExposureCaptureButtonBackgroundDrawable.progress = 0f
                                // A null capture bar stores INVALID, so a later CAPTURING callback
                                // tries to install the background again.
                                captureMode.longExposureCaptureButtonBackgroundHandle = captureMode.captureBar?.setPrimaryButtonBackground(captureMode.longExposureCaptureButtonBackgroundDrawable) ?: Handle.INVALID
                                // Fill the ring over the estimated exposure time; the listener falls back to the
                                // circular progress if the capture outlasts it.
                                captureMode.longExposureCaptureButtonBackgroundAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                                    // The estimate is used as the duration in milliseconds; a zero
                                    // estimate ends the animation at once, and the end listener
                                    // then switches to circular progress if capture is still
                                    // running.
                                    duration = exposureTime
                                    // The update listener writes the animated fraction into the
                                    // drawable's progress, and the end listener handles the
                                    // hand-off to circular progress.
                                    addUpdateListener(LongExposureProgressUpdateListener(this@CaptureStateCallback))
                                    addListener(LongExposureAnimatorListener(this@CaptureStateCallback))
                                }
                                captureMode.longExposureCaptureButtonBackgroundAnimator?.start()
                            }
                            if (captureMode.longExposureCaptureButtonIconHandle.isInvalid()) {
                                // The icon is paired with the ring and is closed together with it,
                                // both here on leaving CAPTURING and by the end listener.
                                captureMode.longExposureCaptureButtonIconHandle = captureMode.captureBar?.setPrimaryButtonIcon(captureMode.longExposureCaptureButtonIconDrawable) ?: Handle.INVALID
                            }
                        } else {
                            Log.d(captureMode.javaClass.simpleName,"Estimated exposure time is $exposureTime, use circular progress")
                            if (captureMode.circularProgressCaptureButtonBackgroundHandle.isInvalid()) {
                                // With no capture bar the handle stays INVALID, yet the drawable
                                // animation is still started.
                                captureMode.circularProgressCaptureButtonBackgroundHandle = captureMode.captureBar?.setPrimaryButtonBackground(captureMode.circularProgressDrawable) ?: Handle.INVALID
                                captureMode.circularProgressDrawable.startAnimation()
                            }
                        }
                    }

                    // Disable default shutter animation
                    run  {
                        if (!enableFeedback)
                            // The shutter animation is only suppressed when the long-exposure
                            // feedback feature is on.
                            return@run

                        // A null camera exits the block through the elvis return, and a front
                        // camera skips it.
                        if (captureMode.camera?.isNotFrontCamera ?: return@run) {
                            val mfnrCamera = captureMode.mfnrCamera
                            val hdrCamera = captureMode.hdrCamera
                            val blurlessCamera = captureMode.blurlessCamera

                            // MFNR, low-light HDR and blurless each count only together with long
                            // exposure, while night alone is enough. For example, MFNR detected
                            // without long exposure or night gives false.
                            val needdisableShutterAnimation = mfnrCamera != null && mfnrCamera.isMfnrDetected && isLongExposure ||
                                    hdrCamera != null && hdrCamera.isLowLightHdrDetected() && isLongExposure ||
                                    blurlessCamera != null && blurlessCamera.isBlurlessNeeded && isLongExposure ||
                                    isNight
                            if (needdisableShutterAnimation) {
                                // A null shutter effect stores INVALID, and this handle is closed
                                // when the state leaves CAPTURING.
                                captureMode.disableShutterAnimationHandle = captureMode.shutterEffect?.disableDefaultShutterAnimation()
                                        ?: Handle.INVALID
                            }
                        }
                    }

                    if (PhotoCaptureMode.FEATURE_PROFILE_LONG_EXPOSURE_CAPTURE_DECISIONS.isTrue)
                        // The decision inputs are passed to diagnostics only when the profiling
                        // feature is on.
                        diagnose(captureMode, captureMode.TAG, ExposureDiagnostics(this, exposureTime, isLongExposure, isNight, isHighResolutionMode))

                    if (PhotoCaptureMode.FEATURE_HIDE_THUMBNAIL_ICON_WHEN_CAPTURING_HIGH_RESOLUTION.isTrue && isHighResolutionMode) {
                        // The thumbnail stays hidden for the high-resolution capture and is shown
                        // again when the hide handle is closed on leaving CAPTURING.
                        captureMode.hideThumbIconHandle = captureMode.thumbnailIcon?.hide() ?: Handle.INVALID
                    }
                }
            }
            PhotoCaptureController.CaptureState.READY -> {
                // Shot-to-shot is released here rather than on leaving CAPTURING, so it stays
                // disabled through any states in between.
                captureMode.disableLongExposureShotToShotHandle = captureMode.disableLongExposureShotToShotHandle.close()
            }
            else -> {}
        }

        // stop animation
        if (e.oldValue == PhotoCaptureController.CaptureState.CAPTURING) {
            // Stop animation
            val animator = captureMode.longExposureCaptureButtonBackgroundAnimator
            if (animator != null) {
                // The ring animator is cancelled before its handles are closed, so no update
                // writes progress into a background that has just been removed.
                animator.cancel()
                captureMode.longExposureCaptureButtonBackgroundAnimator = null
            }
            captureMode.longExposureCaptureButtonBackgroundHandle = captureMode.longExposureCaptureButtonBackgroundHandle.close()
            captureMode.longExposureCaptureButtonIconHandle = captureMode.longExposureCaptureButtonIconHandle.close()
            // Circular progress may have been installed either by the CAPTURING branch or by the
            // ring animator's end listener, and the drawable is stopped only when its handle is
            // valid.
            if (captureMode.circularProgressCaptureButtonBackgroundHandle.isValid()) {
                // Notify drawable to stop animation
                captureMode.circularProgressDrawable.stopAnimation()
                captureMode.circularProgressCaptureButtonBackgroundHandle = captureMode.circularProgressCaptureButtonBackgroundHandle.close()
            }
            // Enable default
            captureMode.disableDefaultShutterSoundHandle = captureMode.disableDefaultShutterSoundHandle.close()
            // Shutter animation, shutter sound and thumbnail return to their defaults only when a
            // capture ends.
            captureMode.disableShutterAnimationHandle = captureMode.disableShutterAnimationHandle.close()
            captureMode.hideThumbIconHandle = captureMode.hideThumbIconHandle.close()
        }
    }
}
