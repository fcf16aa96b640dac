/*
 * Runs auto-test actions that start and stop photo and video capture. The controllers are taken
 * from the camera activity when the capture UI layout is ready and cleared when the service stops.
 * The handle from the last start is kept, so a start fails while a valid handle of that kind
 * exists, and a stop fails unless one does. Unknown actions return NONE.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.closeToNull
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.util.Feature

/**
 * Capture action handler.
 */
class CaptureActionHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), ActionHandler {

	// Constants.
	companion object {
		/**
		 * Supplies the picture count used when a start request asks for a burst.
		 */
		private val FEATURE_BURST_MAX_PICTURE_COUNT = Feature.create("Burst.MaxPictureCount")
	}


	// Private variables.
	private var photoCaptureController: PhotoCaptureController? = null
	private var photoCaptureHandle: PhotoCaptureController.CaptureHandle? = null
	private var videoCaptureController: VideoCaptureController? = null
	private var videoCaptureHandle: VideoCaptureController.CaptureHandle? = null


	// Perform state operation.
	@AccessOnDependencyThread
	override fun perform(action: String, flags: Int): OperationResult {
		// do action
		when (action) {
			// Start photo capture.
			"StartPhotoCapture" -> {
				// Only one photo capture may run at a time through this handler.
				if (this.photoCaptureHandle.isValid)
					return OperationResult.FAILED
				val controller = this.photoCaptureController ?: return OperationResult.FAILED
				// The capture time is wall-clock milliseconds taken at the moment the request is
				// built.
				this.photoCaptureHandle = controller.capture(PhotoCaptureController.CaptureParams().apply {
					captureTime = System.currentTimeMillis()
					// flag bit 0 requests a burst capture
					if (flags and 1 != 0)
						// Without bit 0 of flags, targetPictureCount keeps the value CaptureParams
						// starts with, so flags 1 requests a burst and flags 0 does not.
						targetPictureCount = FEATURE_BURST_MAX_PICTURE_COUNT.getInt()
				})
				// An invalid returned handle reports FAILED, and because it is not valid it does
				// not block the next start.
				return if (this.photoCaptureHandle.isValid) OperationResult.SUCCEEDED else OperationResult.FAILED
			}

			// Stop photo capture.
			"StopPhotoCapture" -> {
				if (this.photoCaptureHandle.isInvalid)
					return OperationResult.FAILED
				// The stored handle is closed through closeToNull, which ends the capture it
				// controls.
				this.photoCaptureHandle.closeToNull()
				return OperationResult.SUCCEEDED
			}

			// Start video capture.
			"StartVideoCapture" -> {
				if (this.videoCaptureHandle.isValid)
					return OperationResult.FAILED
				val controller = this.videoCaptureController ?: return OperationResult.FAILED
				this.videoCaptureHandle = controller.start(VideoCaptureController.CaptureParams())
				// Like the photo path, an invalid handle from start gives FAILED.
				return if (this.videoCaptureHandle.isValid) OperationResult.SUCCEEDED else OperationResult.FAILED
			}

			// Stop video capture.
			"StopVideoCapture" -> {
				if (this.videoCaptureHandle.isInvalid)
					return OperationResult.FAILED
				this.videoCaptureHandle.closeToNull()
				return OperationResult.SUCCEEDED
			}

			// Invalid
			else -> return OperationResult.NONE
		}
	}


	// Called when user interface of capture activity is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// get capture controllers
		this.photoCaptureController = this.autoTestService.cameraActivity?.photoCaptureController
		this.videoCaptureController = this.autoTestService.cameraActivity?.videoCaptureController
	}


	// Called when service stopped.
	@AccessOnDependencyThread
	override fun onStopped() {
		// Without controllers, later start actions return FAILED until the layout is ready again.
		this.photoCaptureController = null
		this.videoCaptureController = null
	}
}
