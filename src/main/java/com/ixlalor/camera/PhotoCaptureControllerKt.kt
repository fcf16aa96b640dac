package com.ixlalor.camera

import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.Camera

@ThreadSafe
val PhotoCaptureController.captureState: PhotoCaptureController.CaptureState
	get() = this[PhotoCaptureController.PROP_CAPTURE_STATE] ?: PhotoCaptureController.CaptureState.UNAVAILABLE


/**
 * Reads the stored property directly, with no fallback value.
 */
@ThreadSafe
val PhotoCaptureController.isBurstCaptureEnabled: Boolean
	get() = this[PhotoCaptureController.PROP_IS_BURST_CAPTURE_ENABLED]


/**
 * Check whether capturing operation is running or not.
 */
@ThreadSafe
val PhotoCaptureController.isCapturing: Boolean
	get() = when (this.captureState) {
		// Only these states count as idle (REVIEWING follows a finished capture); every other state
		// counts as capturing.
		PhotoCaptureController.CaptureState.UNAVAILABLE,
		PhotoCaptureController.CaptureState.PREPARING,
		PhotoCaptureController.CaptureState.READY,
		PhotoCaptureController.CaptureState.REVIEWING -> false
		else -> true
	}


@ThreadSafe
val PhotoCaptureController.isCountDownStarted: Boolean
	get() = this[PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED]


/**
 * Check whether photo capture controller is in to reviewing state or not.
 */
@ThreadSafe
val PhotoCaptureController.isReviewing: Boolean get() = (this.captureState == PhotoCaptureController.CaptureState.REVIEWING)


/**
 * Get state of shutter.
 */
@ThreadSafe
val PhotoCaptureController.shutterState : Camera.ShutterState get() = this[PhotoCaptureController.PROP_SHUTTER_STATE]


/**
 * Get number of pictures to be taken when capturing started.
 */
@ThreadSafe
val PhotoCaptureController.targetPictureCount: Int get() = this[PhotoCaptureController.PROP_TARGET_PICTURE_COUNT]
