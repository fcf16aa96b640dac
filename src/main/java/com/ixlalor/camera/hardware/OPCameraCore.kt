package com.ixlalor.camera.hardware

import android.os.Bundle
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.cache.PersistentBundle
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService
import com.ixlalor.util.Feature

/**
 * OnePlus camera core.
 */
interface OPCameraCore : CameraCore {

    /**
     * The bypass features switch off app-side processing stages, and the cache keys name entries
     * stored in persistentCache.
     */
    companion object {

        /**
		 * Prevent capture decision.
		 */
		val FEATURE_BYPASS_CAPTURE_DECISION = Feature.create("OPCameraCore.BypassCaptureDecision")

		/**
		 * Prevent camera app from processing pictures.
		 */
		val FEATURE_BYPASS_PICTURE_PROCESSING = Feature.create("OPCameraCore.BypassPictureProcessing")

		/**
		 * Prevent camera app from preprocessing preview frames.
		 */
		val FEATURE_BYPASS_PREVIEW_PREPROCESSING = Feature.create("OPCameraCore.BypassPreviewPreprocessing")

        /**
		 * Name of cache key for camera available capabilities in [PersistentBundle].
		 */
		const val CACHE_KEY_AVAILABLE_CAPABILITIES = "OPCameraCore.AvailableCapabilities"

		/**
		 * Name of cache key for whether video recording is supported in [PersistentBundle].
		 */
		const val CACHE_KEY_IS_VIDEO_RECORDING_SUPPORTED = "OPCameraCore.IsVideoRecordingSupported"
    }

    /**
	 * Get persistent cache bundle.
	 */
	@ThreadSafe
	val persistentCache: PersistentBundle

    /**
	 * Get related [OnePlusCamera] instance.
	 */
	@ThreadSafe
	val onePlusCamera: OnePlusCamera

    /**
	 * Get [HandlerThread] which related with sensor output.
	 */
	@ThreadSafe
	val sensorThread: HandlerThread

    /**
	 * Get number of logical lenses.
	 */
	@ThreadSafe
	val logicalLenses: Int

    /**
	 * Get specific picture sizes.
	 */
	@ThreadSafe
	val specificPictureSizes: List<Size>

    /**
	 * Disable capture decision.
	 */
	@AccessOnDependencyThread
	fun disableCaptureDecision(disableUser: String, flags: Int = 0): Handle

    /**
	 * Get [HandlerThread] related to picture processing service.
	 */
	@ThreadSafe
	val pictureProcessingServiceThread: HandlerThread

    /**
	 * Get [HandlerThread] related to preview processing service.
	 */
	@ThreadSafe
	val previewProcessingServiceThread: HandlerThread

    /**
	 * Get [IPictureProcessingService] instance for the current camera.
	 */
	@ThreadSafe
	val pictureProcessingService: IPictureProcessingService?

    /**
	 * Get [IPreviewProcessingService] instance for the current camera.
	 */
	@ThreadSafe
	val previewProcessingService: IPreviewProcessingService?

    /**
	 * Get identifier of capture decision processing.
	 */
	@ThreadSafe
	val captureDecisionProcessingId: String?

    /**
	 * Check whether preview preprocessing of camera app is enabled or not.
	 */
	@ThreadSafe
	val isAppPreviewPreprocessingEnabled: Boolean

    /**
	 * Check whether picture processing of camera app is enabled or not.
	 */
	@ThreadSafe
	val isAppPictureProcessingEnabled: Boolean

    /**
	 * Check whether picture processing is needed to be done in asynchronous way or not.
	 */
	@ThreadSafe
	val isAsyncAppPictureProcessingEnabled: Boolean

    /**
	 * Get average gyroscope value in X-Y plane.
	 */
	@AccessOnDependencyThread
	val averageGyroscopeValueXY: Float

    /**
	 * Get average gyroscope value in X, Y, Z plane.
	 */
	@AccessOnDependencyThread
	val averageGyroscopeValue: Float

    /**
	 * Disable capture start estimation of last picture frame.
	 */
	@AccessOnDependencyThread
	fun disableLastPictureFrameCaptureStartEstimation(flags: Int = 0): Handle

    /**
     * Enable gyroscope.
     */
    @AccessOnDependencyThread
    fun enableGyroscope(flags: Int = 0): Handle

    /**
	 * Estimate memory usage for processing pictures of given stream.
	 */
	@ThreadSafe
	fun estimatePictureProcessingMemoryUsage(pictureStream: OutputStreamInfo, pictureCount: Int = 1): Long

    /**
	 * Invalidate preview preprocessing units.
	 */
	@ThreadSafe
	fun invalidatePreviewPreprocessingUnits()

    /**
	 * Prepare result Bundle for picture processing.
	 * @return True if picture processing params are prepared successfully, false otherwise.
	 */
	@AccessOnDependencyThread
	fun preparePictureProcessingParams(captureParams: Camera.CaptureParams, pictureIndex: Int, processingId: String, frame: Image, processingParams: Bundle): Boolean

    /**
	 * Request using post-view frame as captured picture by [IPictureProcessingService].
	 */
	@AccessOnDependencyThread
	fun requestPostviewAsPicture(flags: Int = 0): Handle

    /**
	 * Request using current preview frame as post-view frame if available.
	 */
	@AccessOnDependencyThread
	fun requestPreviewFrameAsPostview(flags: Int = 0): Handle

    /**
	 * Request processing pictures synchronously by camera app.
	 */
	@AccessOnDependencyThread
	fun requestSyncAppPictureProcessing(flags: Int = 0): Handle
}
