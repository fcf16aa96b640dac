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
abstract class OPCamera2Wrapper(camera: Camera2) : AbstractCamera2Wrapper(camera)
{
	/// Core as OPCameraCore
	private val opCore: OPCameraCore = (this.core) as? OPCameraCore ?: throw RuntimeException("Core must be OPCameraCore")


	/**
	 * Get ID of processing to do capture decision for all picture.
	 */
	protected val captureDecisionProcessingId: String?
		get() = this.opCore.captureDecisionProcessingId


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
	val onePlusCamera: OnePlusCamera
		get() = this.opCore.onePlusCamera


	/**
	 * Get picture processing service.
	 */
	val pictureProcessingService: IPictureProcessingService?
		get() = this.opCore.pictureProcessingService


	/**
	 * Get picture processing service thread.
	 */
	val pictureProcessingServiceThread: HandlerThread
		get() = this.opCore.pictureProcessingServiceThread
}
