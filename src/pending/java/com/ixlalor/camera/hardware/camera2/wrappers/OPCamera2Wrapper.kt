package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.HandlerThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService

/**
 * OnePlus abstract Camera wrapper.
 * @param camera Camera associated with this wrapper.
 */
internal abstract class OPCamera2Wrapper(camera: Camera2) : AbstractCamera2Wrapper(camera)
{
	/// Core as OPCameraCore
	private val opCore: OPCameraCore = (this.core) as? OPCameraCore ?: throw RuntimeException("Core must be OPCameraCore")


	/**
	 * Get ID of processing to do capture decision for all picture.
	 */
	protected fun getCaptureDecisionProcessingId() = this.opCore.captureDecisionProcessingId


	/**
	 * Check whether do post-processing in application or not.
	 */
	@ThreadSafe
	protected val isAppPictureProcessingEnabled
		get() = this.opCore.isAppPictureProcessingEnabled


	/**
	 * Check whether allow to trigger asynchronous application post-processing before all images are available or not.
	 */
	@ThreadSafe
	protected val isAsyncAppPictureProcessingEnabled
		get() = this.opCore.isAsyncAppPictureProcessingEnabled


	/**
	 * Get OnePlus camera service.
	 */
	fun onePlusCamera: OnePlusCamera = this.opCore.onePlusCamera


	/**
	 * Get picture processing service.
	 */
	fun getPictureProcessingService(): IPictureProcessingService = this.opCore.pictureProcessingService


	/**
	 * Get picture processing service thread.
	 */
	fun getPictureProcessingServiceThread(): HandlerThread = this.opCore.pictureProcessingServiceThread
}
