/*
 * Wraps a Camera2 camera as an optical image stabilization feature that takes part in both still
 * capture and preview request building. The nested Builder creates an instance only for a Camera2
 * whose characteristics list the stabilization ON mode, and returns null in every other case.
 * Almost every CaptureHandler and PreviewCaptureHandler hook simply forwards to the default
 * implementation of the interface that declares it, and bind and unbind go to
 * AbstractSimpleFeatureCamera. Only onPrepareCaptureRequest and onPreparePreviewCaptureRequest do
 * their own work: each writes LENS_OPTICAL_STABILIZATION_MODE into the request builder, choosing
 * ON only when the feature is enabled and the OisCamera.EnableOis flag is true. The flag is not
 * cached in the instance, and onCheckSupportingState answers true because the Builder has already
 * checked support before construction.
 */
package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature

/**
 * OIS camera feature implementation using Camera2 APIs.
 */
class OisCameraImpl private constructor(camera: Camera2) : AbstractSimpleFeatureCamera(camera, "OIS"), CaptureHandler, OisCamera, PreviewCaptureHandler
{

	// Called when unbinding from camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onUnbind(wrappedCamera: Camera2) {
		// The qualified super call names the AbstractSimpleFeatureCamera implementation
		// explicitly, since this class also implements CaptureHandler, OisCamera and
		// PreviewCaptureHandler. Unbinding adds nothing OIS-specific here, because this class
		// keeps no per-camera state of its own to tear down; the stabilization mode lives only in
		// the requests it helped build.
		super<AbstractSimpleFeatureCamera>.onUnbind(wrappedCamera)
	}


	// Called when binding to camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onBind(wrappedCamera: Camera2) {
		// Binding is left entirely to the base class and nothing OIS-specific is set up at this
		// point. The stabilization mode is not pushed to the camera at bind time. It is written
		// into each capture or preview request as that request is prepared, so a freshly bound
		// instance has no effect until the first request is built.
		super<AbstractSimpleFeatureCamera>.onBind(wrappedCamera)
	}

	// Companion objects
	companion object
	{
		/**
		 * Enable OIS on Camera2 or not.
		 */
		private val FEATURE_ENABLE_OIS = Feature.create("OisCamera.EnableOis")
	}
	
	
	// Builders of the feature
	class Builder : AbstractCameraInterfaceBuilder<OisCameraImpl>(OisCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW)
	{
		/**
		 * Returning null tells the caller that this feature does not exist for the given camera,
		 * and no instance is created. Two cases lead there: the camera is not a Camera2, or it
		 * does not list the ON stabilization mode. The private constructor makes this method the
		 * only way to obtain an OisCameraImpl, so every instance in use has passed both checks.
		 */
		override fun build(camera: Camera): OisCameraImpl?
		{
			// check camera
			if (camera !is Camera2)
				// Non-Camera2 cameras are rejected before any Camera2 call. Passing this check
				// also smart-casts camera to Camera2, which is what lets the characteristics
				// lookup below compile without an explicit cast.
				return null
			
			// check OIS support
			val modes = camera.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
			// The characteristic is an array of the stabilization modes the lens supports, and the
			// lookup can yield null when the device does not report the key. A null array is
			// treated the same as an array without ON. For example, a device reporting only the
			// OFF mode gets null from this builder. A device reporting both OFF and ON gets an
			// instance.
			if (modes != null && modes.contains(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON))
				// Reaching this line means ON is in the reported modes. That guarantee is what
				// onCheckSupportingState relies on when it returns true without checking anything
				// again.
				return OisCameraImpl(camera)
			
			// OIS not supported
			return null
		}
	}
	
	
	// Whether the feature can be enabled while preview is active or not.
	@ThreadSafe
	override val canEnableWhenPreviewActive: Boolean = true
	
	// Called to build capture requests.
	@AccessOnDependencyThread
	override fun onBuildCaptureRequests(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, captureStreams: Int, captureRequestTemplate: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildCaptureRequests(cameraDevice, captureParams, captureStreams, captureRequestTemplate, captureRequestBuilder, captureRequests)
	
	// Called to build single capture request for reprocessing.
	@AccessOnDependencyThread
	override fun onBuildReprocessCaptureRequest(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildReprocessCaptureRequest(cameraDevice, captureParams, captureRequestBuilder, captureRequestRef)
	
	// Called to build capture requests for preview.
	@AccessOnDependencyThread
	override fun onBuildPreviewCaptureRequests(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, @AccessOnCameraDeviceThread captureSession: CameraCaptureSession, previewParams: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(cameraDevice, captureSession, previewParams, captureRequestBuilder, captureRequests)
	
	// Called to capture pictures.
	@AccessOnCameraDeviceThread
	override fun onCapture(captureActionHandle: Handle, @AccessOnCameraDeviceThread cameraDevice: CameraDevice, @AccessOnCameraDeviceThread captureSession: CameraCaptureSession, captureParams: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult = super<CaptureHandler>.onCapture(captureActionHandle, cameraDevice, captureSession, captureParams, captureRequestBuilder, captureRequests, captureCallback)
	
	// Called when capturing completed.
	@AccessOnDependencyThread
	override fun onCaptureCompleted(captureParams: Camera.CaptureParams, operationResult: OperationResult) = super<CaptureHandler>.onCaptureCompleted(captureParams, operationResult)
	
	// Called when closing capture session.
	@AccessOnCameraDeviceThread
	override fun onClosingCaptureSession(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, @AccessOnCameraDeviceThread captureSession: CameraCaptureSession, previewParams: Camera.PreviewParams): OperationResult = super<PreviewCaptureHandler>.onClosingCaptureSession(cameraDevice, captureSession, previewParams)
	
	// Called to estimate duration before starting capture of first picture frame.
	@ThreadSafe
	override fun onEstimateFirstPictureFrameCaptureStartDuration(captureParams: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult = super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(captureParams, captureRequests, durationRef)
	
	// Called when picture has been captured.
	@AccessOnDependencyThread
	override fun onPictureCaptured(captureParams: Camera.CaptureParams, index: Int, captureRequest: CaptureRequest, captureResult: TotalCaptureResult, pictureId: String, picture: Image, captureSummary: CaptureSummary?): OperationResult  = super<CaptureHandler>.onPictureCaptured(captureParams, index, captureRequest, captureResult, pictureId, picture, captureSummary)
	
	// Called when picture frame capture complete enqueued.
	@AccessOnDependencyThread
	override fun onPictureFrameCaptureCompleteEnqueued(captureParams: Camera.CaptureParams, index: Int, captureRequestIndex: Int, targetCaptureRequest: TotalCaptureResult, expectedFrameDelay: Int): OperationResult  = super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(captureParams, index, captureRequestIndex, targetCaptureRequest, expectedFrameDelay)
	
	// Called when picture frame capture start enqueued.
	@AccessOnDependencyThread
	override fun onPictureFrameCaptureStartEnqueued(captureParams: Camera.CaptureParams, index: Int, captureRequestIndex: Int, targetCaptureRequest: CaptureRequest, expectedCompletionTiemstamp: Long, expectedFrameDelay: Int): OperationResult  = super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(captureParams, index, captureRequestIndex, targetCaptureRequest, expectedCompletionTiemstamp, expectedFrameDelay)
	
	// Called when picture frame captured.
	@AccessOnDependencyThread
	override fun onPictureFrameCaptured(captureParams: Camera.CaptureParams, index: Int, captureRequestIndex: Int, targetCaptureRequest: CaptureRequest, captureResult: TotalCaptureResult, frame: Image, frameDelay: Int): OperationResult  = super<CaptureHandler>.onPictureFrameCaptured(captureParams, index, captureRequestIndex, targetCaptureRequest, captureResult, frame, frameDelay)
	
	// Called when picture reprocessed.
	@AccessOnDependencyThread
	override fun onPictureReprocessed(captureParams: Camera.CaptureParams, targetCaptureRequest: CaptureRequest, captureResult: TotalCaptureResult, pictureId: String, picture: Image): OperationResult  = super<CaptureHandler>.onPictureReprocessed(captureParams, targetCaptureRequest, captureResult, pictureId, picture)
	
	// Called when postview captured.
	@AccessOnDependencyThread
	override fun onPostviewCaptured(captureParams: Camera.CaptureParams, index: Int, captureRequest: CaptureRequest, postviewId: String, postview: Image): OperationResult  = super<CaptureHandler>.onPostviewCaptured(captureParams, index, captureRequest, postviewId, postview)
	
	// Called when postview frame capture start request enqueued.
	@AccessOnDependencyThread
	override fun onPostviewFrameCaptureStartEnqueued(captureParams: Camera.CaptureParams, index: Int, targetCaptureRequest: CaptureRequest, expectedCompletionTiemstamp: Long): OperationResult  = super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(captureParams, index, targetCaptureRequest, expectedCompletionTiemstamp)
	
	// Called when postview frame captured.
	@AccessOnDependencyThread
	override fun onPostviewFrameCaptured(captureParams: Camera.CaptureParams, index: Int, targetCaptureRequest: CaptureRequest, frame: Image): OperationResult  = super<CaptureHandler>.onPostviewFrameCaptured(captureParams, index, targetCaptureRequest, frame)
	
	// Called to prepare capture summary.
	@AccessOnDependencyThread
	override fun onPrepareCaptureSummary(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, captureRequest: CaptureRequest, captureSummaryBuilder: CaptureSummary.Builder) = super<CaptureHandler>.onPrepareCaptureSummary(cameraDevice, captureParams, captureRequest, captureSummaryBuilder)
	
	// Called before starting capture process.
	@AccessOnDependencyThread
	override fun onPrepareCapturing(captureActionHandle: Handle, @AccessOnCameraDeviceThread cameraDevice: CameraDevice, previewParams: Camera.PreviewParams, captureParams: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onPrepareCapturing(captureActionHandle, cameraDevice, previewParams, captureParams)
	
	// Set OIS mode to capture request.
	@AccessOnDependencyThread
	override fun onPrepareCaptureRequest(cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
		// The feature flag is queried each time a capture request is prepared rather than once at
		// construction. Whatever the flag reports at that moment is what goes into this particular
		// request.
		val isOisEnabledOnCamera2 = FEATURE_ENABLE_OIS.isTrue
		// The key is always written, either ON or OFF, and never left unset, so the request does
		// not simply carry whatever default the chosen template had. Both conditions must hold for
		// ON. If the feature is enabled and the flag is true, the mode is ON. If the feature is
		// enabled and the flag is false, or the feature is disabled and the flag is true, the mode
		// is OFF.
		captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, if (this.isEnabled && isOisEnabledOnCamera2) CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON else CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
		// Returns SUCCEEDED unconditionally, since no branch of this method reports a failure.
		// Callers therefore cannot use this result to learn whether stabilization was actually
		// turned on; the chosen mode is visible only in the request itself.
		return OperationResult.SUCCEEDED
	}
	
	// Called to prepare capture request for reprocessing.
	@AccessOnDependencyThread
	override fun onPrepareReprocessCaptureRequest(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareReprocessCaptureRequest(cameraDevice, captureParams, captureRequestBuilder)
	
	// Called before starting preview.
	@AccessOnDependencyThread
	override fun onPrepareStartingPreview(previewActionHandle: Handle, @AccessOnCameraDeviceThread cameraDevice: CameraDevice, previewParams: Camera.PreviewParams): OperationResult = super<PreviewCaptureHandler>.onPrepareStartingPreview(previewActionHandle, cameraDevice, previewParams)
	
	// Set OIS mode to preview capture request.
	@AccessOnDependencyThread
	override fun onPreparePreviewCaptureRequest(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, previewParams: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
		// Uses the same flag read as the capture path, taken at the moment this preview request is
		// prepared. Keeping the two methods identical keeps preview and still capture on the same
		// stabilization mode for the same enabled state and flag value.
		val isOisEnabledOnCamera2 = FEATURE_ENABLE_OIS.isTrue
		// The same rule as for still capture applies: ON only when both isEnabled and the flag are
		// true, and OFF otherwise, always written explicitly. canEnableWhenPreviewActive is true,
		// so the enabled state may change while preview is running. Preview only picks up such a
		// change when this method runs again for a newly prepared preview request.
		captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, if (this.isEnabled && isOisEnabledOnCamera2) CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON else CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
		// As with the capture path, the result is SUCCEEDED in every case. A disabled feature or a
		// false flag is not a failure here; either one just produces OFF in the preview request.
		return OperationResult.SUCCEEDED
	}
	
	// Called on checking supporting state.
	@AccessOnDependencyThread
	override fun onCheckSupportingState(): Boolean
	{
		// always supported when the instance was created
		return true
	}
	
	// Called when capture completed.
	@AccessOnDependencyThread
	override fun onPreviewCaptureCompleted(previewParams: Camera.PreviewParams, captureRequest: CaptureRequest, captureResult: TotalCaptureResult, result: Camera.Extras) = super<PreviewCaptureHandler>.onPreviewCaptureCompleted(previewParams, captureRequest, captureResult, result)
	
	// Called to release all unused capture resources.
	@AccessOnDependencyThread
	override fun onReleaseCaptureResources(captureParams : Camera.CaptureParams) = super<CaptureHandler>.onReleaseCaptureResources(captureParams)
	
	// Called to release all un-used preview resources.
	@AccessOnDependencyThread
	override fun onReleasePreviewResources(previewParams: Camera.PreviewParams) = super<PreviewCaptureHandler>.onReleasePreviewResources(previewParams)
	
	// Called to select active picture size for capturing pictures.
	@AccessOnDependencyThread
	override fun onSelectActivePictureSize(availableStreams: MutableList<OutputStreamInfo>, activePictureSizeRef: Ref<Size>): OperationResult = super<CaptureHandler>.onSelectActivePictureSize(availableStreams, activePictureSizeRef)
	
	// Called to select request template for capture requests.
	@AccessOnDependencyThread
	override fun onSelectCaptureRequestTemplate(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, requestTemplateRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectCaptureRequestTemplate(cameraDevice, captureParams, requestTemplateRef)
	
	// Called to select capture streams.
	@AccessOnDependencyThread
	override fun onSelectCaptureStreams(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectCaptureStreams(cameraDevice, captureParams, availableStreams, selectedStreams)
	
	// Called to select number of frames for capturing picture.
	@AccessOnDependencyThread
	override fun onSelectPictureFrameCount(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, captureStreams: Int, pictureFrameCountRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectPictureFrameCount(cameraDevice, captureParams, captureStreams, pictureFrameCountRef)
	
	// Called to select request template for preview request.
	@AccessOnDependencyThread
	override fun onSelectPreviewCaptureRequestTemplate(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, previewParams: Camera.PreviewParams, requestTemplateRef: Ref<Int>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(cameraDevice, previewParams, requestTemplateRef)
	
	// Called to select preview streams.
	@AccessOnDependencyThread
	override fun onSelectPreviewStreams(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, previewParams: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewStreams(cameraDevice, previewParams, availableStreams, selectedStreams)
	
	// Called to select streams for reprocess capture
	@AccessOnDependencyThread
	override fun onSelectReprocessCaptureStreams(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, captureParams: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectReprocessCaptureStreams(cameraDevice, captureParams, availableStreams, selectedStreams)
	
	// Called to send preview request.
	@AccessOnCameraDeviceThread
	override fun onSendPreviewRequest(@AccessOnCameraDeviceThread cameraDevice: CameraDevice, @AccessOnCameraDeviceThread captureSession: CameraCaptureSession,  previewParams: Camera.PreviewParams, previewRequestBuilder: CaptureRequestBuilder, previewRequests: MutableList<CaptureRequest>, previewCaptureCallback: CameraCaptureSession.CaptureCallback, clearRecordingFlag: Boolean): OperationResult = super<PreviewCaptureHandler>.onSendPreviewRequest(cameraDevice, captureSession, previewParams, previewRequestBuilder, previewRequests, previewCaptureCallback, clearRecordingFlag)
	
	// Called to stop capturing.
	@AccessOnCameraDeviceThread
	override fun onStopCapturing(captureActionHandle: Handle, @AccessOnCameraDeviceThread cameraDevice: CameraDevice, @AccessOnCameraDeviceThread captureSession: CameraCaptureSession, captureParams: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturing(captureActionHandle, cameraDevice, captureSession, captureParams)
	
	// Called to stop capturing for stopping preview.
	@AccessOnCameraDeviceThread
	override fun onStopCapturingForStoppingPreview(cameraDevice: CameraDevice, captureParams: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturingForStoppingPreview(cameraDevice, captureParams)
	
	// Called when stopping preview.
	@AccessOnCameraDeviceThread
	override fun onStoppingPreview(previewParams: Camera.PreviewParams) = super<PreviewCaptureHandler>.onStoppingPreview(previewParams)
}
