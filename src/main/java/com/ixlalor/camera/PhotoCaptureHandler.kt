package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.ThreadDependentObject
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Handler for photo capturing.
 */
interface PhotoCaptureHandler : ThreadDependentObject {

	/**
	 * Called when capturing of photo is started.
	 * @param captureHandle Capture handle.
	 * @param params Capture parameters.
	 * @return Operation result.
	 */
	@AccessOnDependencyThread
	fun onStartCapture(captureHandle: PhotoCaptureController.CaptureHandle, params: PhotoCaptureController.CaptureParams): OperationResult

	/**
	 * Called to stop capturing of photo.
	 * @param captureHandle Capture handle to be stopped.
	 * @return Operation result.
	 */
	@AccessOnDependencyThread
	fun onStopCapture(captureHandle: PhotoCaptureController.CaptureHandle): OperationResult

	/**
	 * Called when capturing of photo is starting and [PhotoCaptureController.prepareStartingCapture] is called.
	 * @param captureHandle Capture handle.
	 * @param preparationHandle Preparation handle.
	 * @param params Capture parameters.
	 * @return Operation result.
	 */
	@AccessOnDependencyThread
	fun onPrepareStartingCapture(captureHandle: PhotoCaptureController.CaptureHandle, preparationHandle: Handle, params: PhotoCaptureController.CaptureParams): OperationResult

	/**
	 * Called when the handler was registered by [PhotoCaptureController.registerCaptureHandler].
	 * @param controller Controller which handler registered to.
	 */
	@AccessOnDependencyThread
	fun onRegistered(controller: PhotoCaptureController)

	/**
	 * Called when the handler is being unregistered by [PhotoCaptureController.unregisterCaptureHandler].
	 * @param controller Controller which handler registered to.
	 */
	@AccessOnDependencyThread
	fun onUnregistered(controller: PhotoCaptureController)
}
