package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BitFlagsGroup
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.Camera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature

/**
 * Interface for Camera2 specific features for implementation.
 */
interface Camera2Core : CameraCore, Camera2
{
	// Feature switches for dumps and simulated failures, plus flag values allocated from shared
	// bit groups.
	companion object
	{
		/**
		 * Force always using OpenGL as preview output.
		 */
		val FEATURE_ALWAYS_USING_OPENGL_PREVIEW_OUTPUT = Feature.create("Camera2Core.AlwaysUsingOpenGLPreviewOutput")
		/**
		 * Feature to dump camera characteristics.
		 */
		val FEATURE_DUMP_CAMERA_CHARACTERISTICS = Feature.create("Dump.Camera2Core.CameraCharacteristics")
		/**
		 * Feature to dump all capture requests.
		 */
		val FEATURE_DUMP_CAPTURE_REQUESTS = Feature.create("Dump.Camera2Core.CaptureRequests")
		/**
		 * Feature to dump first native preview capture result.
		 */
		val FEATURE_DUMP_FIRST_NATIVE_PREVIEW_CAPTURE_RESULT = Feature.create("Dump.Camera2Core.FirstNativePreviewCaptureResult")
		/**
		 * Feature to dump first preview capture result.
		 */
		val FEATURE_DUMP_FIRST_PREVIEW_CAPTURE_RESULT = Feature.create("Dump.Camera2Core.FirstPreviewCaptureResult")
		/**
		 * Feature to dump native camera characteristics.
		 */
		val FEATURE_DUMP_NATIVE_CAMERA_CHARACTERISTICS = Feature.create("Dump.Camera2Core.NativeCameraCharacteristics")
		/**
		 * Feature to dump captured picture YUV data.
		 */
		val FEATURE_DUMP_PICURE_YUV_DATA = Feature.create("Dump.Camera2Core.PictureYuvData")
		/**
		 * Feature to dump captured postview YUV data.
		 */
		val FEATURE_DUMP_POSTVIEW_YUV_DATA = Feature.create("Dump.Camera2Core.PostviewYuvData")
		/**
		 * Feature to dump preview capture request.
		 */
		val FEATURE_DUMP_PREVIEW_CAPTURE_REQUEST = Feature.create("Dump.Camera2Core.PreviewCaptureRequest")
		/**
		 * Feature to dump capture reprocess raw data.
		 */
		val FEATURE_DUMP_REPROCESS_RAW_DATA = Feature.create("Dump.Camera2Core.ReprocessRawData")
		/**
		 * Simulate random camera error.
		 */
		val FEATURE_RANDOM_CAMERA_ERROR_PROBABILITY = Feature.create("Simulation.Probability.Camera2Core.RandomCameraError")
		/**
		 * Simulate random camera open failure.
		 */
		val FEATURE_RANDOM_CAMERA_OPEN_FAILURE_PROBABILITY = Feature.create("Simulation.Probability.Camera2Core.RandomCameraOpenFailure")
		/**
		 * Simulate random picture capture failure.
		 */
		val FEATURE_RANDOM_CAPTURE_FAILURE_PROBABILITY = Feature.create("Simulation.Probability.Camera2Core.RandomCaptureFailure")
		/**
		 * Simulate random capture session creation failure.
		 */
		val FEATURE_RANDOM_CREATE_CAPTURE_SESSION_FAILURE_PROBABILITY = Feature.create("Simulation.Probability.Camera2Core.RandomCreateCaptureSessionFailure")
		/**
		 * Flag of exclusive request.
		 */
		val FLAG_EXCLUSIVE = CameraCore.FLAGS_GROUP.nextIntFlag()
		/**
		 * Flag of request to reprocess capture.
		 */
		val FLAG_REPROCESS = CameraCore.FLAGS_GROUP.nextIntFlag()
		
		
		/**
		 * BitFlagsGroup for frame flags.
		 */
		val FRAME_FLAGS_GROUP = BitFlagsGroup("FrameFlags")
		/**
		 * Flag to indicate first frame.
		 */
		val FRAME_FLAG_FIRST = FRAME_FLAGS_GROUP.nextIntFlag()
		/**
		 * Flag to indicate last frame.
		 */
		val FRAME_FLAG_LAST = FRAME_FLAGS_GROUP.nextIntFlag()
	}
	
	
	/**
	 * Get callback thread of camera state.
	 */
	@ThreadSafe
	val cameraStateCallbackThread: HandlerThread
	
	
	/**
	 * Get thread of receiving capture result.
	 */
	@ThreadSafe
	val captureCallbackThread: HandlerThread
	
	
	/**
	 * Get current CameraCaptureSession.
	 */
	@AccessOnDependencyThread
	val captureSession: CameraCaptureSession
	
	
	/**
	 * Get current type of CameraCaptureSession.
	 */
	@ThreadSafe
	val captureSessionType: Int?
	
	
	/**
	 * Get whether capture start callback estimation is enabled or not.
	 */
	@ThreadSafe
	val isCaptureStartCallbackEstimationEnabled: Boolean
	
	
	/**
	 * Get thread of processing image data.
	 */
	@ThreadSafe
	val imageHandlerThread: HandlerThread
	
	
	/**
	 * Get StreamConfigurationMap of this camera.
	 */
	@ThreadSafe
	val streamConfigurationMap: StreamConfigurationMap
	
	
	/**
	 * Access camera device.
	 * @param action Action to be performed with camera device.
	 * @return Whether action will be called or not.
	 */
	@ThreadSafe
	fun accessCameraDevice(action: (CameraDevice)->Unit): Boolean
	
	
	/**
	 * Change shutter state while capturing.
	 * @param shutterState new shutter state.
	 */
	@ThreadSafe
	fun changeShutterStateWhenCapturing(shutterState: Camera.ShutterState)
	
	
	/**
	 * Complete operation of preparing to start preview.
	 * @param handle Handle of the preparation operation.
	 * @param result Operation result.
	 * @return Whether operation was completed successfully or not.
	 */
	@AccessOnDependencyThread
	fun completePreparingStartingPreview(handle: Handle, result: OperationResult): Boolean
	
	
	/**
	 * Complete operation of stopping capturing.
	 * @param handle Handle of the stopping operation.
	 * @param result Operation result.
	 * @return Whether operation was completed successfully or not.
	 */
	@ThreadSafe
	fun completeStoppingCapturing(handle: Handle, result: OperationResult): Boolean
	
	
	/**
	 * Create CaptureRequestBuilder for capturing.
	 * @return CaptureRequestBuilder instance.
	 */
	@AccessOnDependencyThread
	fun createCaptureRequest(): CaptureRequestBuilder
	
	
	/**
	 * Create CaptureRequestBuilder for preview.
	 * @return Created CaptureRequestBuilder instance. Null if failed to create it.
	 */
	@AccessOnDependencyThread
	fun createPreviewCaptureRequest(): CaptureRequestBuilder?
	
	
	/**
	 * Disable automatic shutter state change when capturing request handled.
	 * When returned handle released, automatic changing of shutter state will be re-enabled.
	 * @param flags Flags, use zero now.
	 * @return Handle to keep automatic changing of shutter state disabled till it released, null if failed.
	 */
	@AccessOnDependencyThread
	fun disableAutoShutterStateChangeWhenCapturing(flags: Int = 0): Handle?
	
	
	/**
	 * Disable estimation of capture start callback.
	 * @param flags Flags, use zero now.
	 * @return Handle of disable request.
	 */
	@AccessOnDependencyThread
	fun disableCaptureStartCallbackEstimation(flags: Int = 0): Handle
	
	
	/**
	 * Enqueue captured picture to data processing queue.
	 * @param params CaptureParams of captured picture.
	 * @param request Capture request which used to request picture capturing.
	 * @param result Capture result.
	 * @param pictureId ID of picture.
	 * @param picture Captured picture data.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueueCapturedPicture(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): Boolean
	
	
	/**
	 * Enqueue captured picture frame image to data processing queue.
	 * @param params CaptureParams of captured picture frame image.
	 * @param frame Captured picture frame data.
	 * @param flags Flags.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueueCapturedPictureFrame(params: Camera.CaptureParams, frame: Image, flags: Int = 0): Boolean
	
	
	/**
	 * Enqueue captured post-view image to data processing queue.
	 * @param params CaptureParams of captured post-view image.
	 * @param request Capture request which used to request post-view capturing.
	 * @param postviewId ID of post-view data.
	 * @param postview Captured post-view data.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueueCapturedPostview(params: Camera.CaptureParams, request: CaptureRequest, postviewId: String, postview: Image): Boolean
	
	
	/**
	 * Enqueue captured post-view frame to data processing queue.
	 * @param params CaptureParams of captured post-view image.
	 * @param frame Captured post-view frame data.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueueCapturedPostviewFrame(params: Camera.CaptureParams, frame: Image): Boolean
	
	
	/**
	 * Enqueue capture-complete callback for picture frame capture.
	 * @param params CaptureParams of captured picture frame.
	 * @param result Picture capture result.
	 * @param flags Flags.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueuePictureFrameCaptureComplete(params: Camera.CaptureParams, result: TotalCaptureResult, flags: Int = 0): Boolean
	
	
	/**
	 * Enqueue the whole capture-sequence complete callback for picture frame capture.
	 * @param params CaptureParams of picture frame capture.
	 * @param flags Flags.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueuePictureFrameCaptureSequenceComplete(params: Camera.CaptureParams, flags: Int = 0): Boolean
	
	
	/**
	 * Enqueue capture-start callback for picture frame capture.
	 * @param params CaptureParams of captured picture frame.
	 * @param request Capture request.
	 * @param timestamp Capture start timestamp.
	 * @param flags Flags.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueuePictureFrameCaptureStart(params: Camera.CaptureParams, request: CaptureRequest, timestamp: Long, flags: Int = 0): Boolean
	
	
	/**
	 * Enqueue capture-start callback for post-view frame capture.
	 * @param params CaptureParams of captured post-view frame.
	 * @param request Capture request.
	 * @param timestamp Capture start timestamp.
	 * @return Whether enqueuing operation was completed successfully or not.
	 */
	@ThreadSafe
	fun enqueuePostviewFrameCaptureStart(params: Camera.CaptureParams, request: CaptureRequest, timestamp: Long): Boolean
	
	
	/**
	 * Notify that active picture size may become invalid.
	 */
	@AccessOnDependencyThread
	fun invalidateActivePictureSize()
	
	
	/**
	 * Notify that preview output may become invalid.
	 */
	@ThreadSafe
	fun invalidatePreviewOutput()
	
	
	/**
	 * Notify shutter state change.
	 * @param params CaptureParams of current capture which requires to change shutter state.
	 * @param state New shutter state.
	 * @return Whether shutter state changed successfully or not.
	 */
	@ThreadSafe
	fun notifyShutterStateChanged(params: Camera.CaptureParams, state: Camera.ShutterState): Boolean
	
	
	/**
	 * Re-process captured picture data.
	 * @param params CaptureParam to re-process.
	 * @param pictureId ID of picture.
	 * @param inputPicture Raw input picture data.
	 * @param inputResult TotalCaptureResult of input data.
	 * @param captureCallback Droppable capture callback for capture request.
	 * @return True if re-process capture request successfully. False if failed.
	 */
	@AccessOnDependencyThread
	fun reprocessPicture(params: Camera.CaptureParams,
				pictureId: String,
				inputPicture: Image,
				inputResult: TotalCaptureResult,
				captureCallback: DroppableCaptureCallback? = null): Boolean
	
	
	/**
	 * Request to start capturing pre-capture post-view.
	 * @param flags Flags.
	 * @return Handle used to stop capturing pre-capture post-view.
	 */
	@AccessOnDependencyThread
	fun requestPreCapturePostview(flags: Int = 0): Handle?
	
	
	/**
	 * Request to send preview capture request.
	 * @param requester [PreviewCaptureHandler] to request sending preview.
	 * @return Whether the request has been handled successfully or not.
	 */
	@AccessOnDependencyThread
	fun requestSendPreviewRequest(requester: PreviewCaptureHandler): Boolean
	
	
	/**
	 * Request to start single preview capture.
	 * @param captureCallback Capture callback.
	 * @param flags Flag, use zero now.
	 * @param preparationCallback Callback to prepare [CaptureRequestBuilder].
	 * @return Handle of the capture request.
	 */
	@AccessOnDependencyThread
	fun requestSinglePreviewCapture(captureCallback: DroppableCaptureCallback? = null,
	                                                flags: Int = 0,
	                                                preparationCallback: (CaptureRequestBuilder)->OperationResult): Handle?
	
	
	/**
	 * Request to update preview streams.
	 * @return Whether the request has been handled successfully or not.
	 */
	@AccessOnDependencyThread
	fun requestUpdatePreviewStreams(): Boolean
	
	
	/**
	 * Select default capture request template.
	 * @param params CaptureParams of current picture capturing.
	 * @param templateRef Reference used to receive default capture request template.
	 * @return Whether default capture request template selected or not.
	 */
	@AccessOnDependencyThread
	fun selectDefaultCaptureRequestTemplate(params: Camera.CaptureParams, templateRef: Ref<Int>): Boolean
	
	
	/**
	 * Suspend receiving preview.
	 * @param requester Camera2 wrapper which requests a handle.
	 * @param flags Flags.
	 * @return Handle to resume receiving preview.
	 */
	@AccessOnDependencyThread
	fun suspendReceivingPreview(requester: Camera2Wrapper, flags: Int = 0): Handle
	
	
}
