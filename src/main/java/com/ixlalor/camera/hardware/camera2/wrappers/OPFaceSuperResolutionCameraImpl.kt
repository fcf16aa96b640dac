/*
 * Adds a face super resolution path to still capture by hooking into a Camera2 wrapper's
 * capture-decision, capture and picture-processing callbacks. During preview decision,
 * onPrepareCaptureDecisionProcessing attaches a CaptureDecision to the preview params' extras, and
 * onCaptureDecisionCompleted fills it from the result bundle. At capture time, onPrepareCapturing
 * turns a suggested decision into an OPInternalCaptureInfo on the capture params and requests
 * postview-as-picture. Frame count, memory estimate and processing unit selection then read that
 * info, and onReleaseCaptureResources closes the handle. All per-capture state travels through
 * extras under the companion's keys, so decision must precede capture preparation.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.Camera.CaptureParams
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FaceSuperResolutionCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature

/**
 * Most overrides below only forward to the implementation of one named supertype, written as
 * super<Type>; changing which supertype is named changes which default behaviour runs for that
 * callback.
 */
class OPFaceSuperResolutionCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "FaceSuperResolution"), FaceSuperResolutionCamera, AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Binding and unbinding add nothing beyond the OPSimpleFeatureCamera behaviour.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    // Builder for FaceSuperResolutionCamera.
    class Builder : AbstractCameraInterfaceBuilder<OPFaceSuperResolutionCameraImpl>(
            /* targetInterface = */ OPFaceSuperResolutionCameraImpl::class.java,
            /* creationPolicy = */ CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
        /**
         * Returns null when the camera does not qualify, so no instance is attached to that
         * camera.
         */
        override fun build(camera: Camera): OPFaceSuperResolutionCameraImpl? {
            // The camera must be both Camera2 and OPCameraCore, and must not report
            // isNotFrontCamera; a rear camera therefore yields null. In service mode it is still
            // built unless the DisableInServiceMode feature is true, so service mode with that
            // flag set also yields null.
            return if (camera is Camera2 && camera is OPCameraCore
                    && !camera.isNotFrontCamera
                    && (!camera.onePlusCamera.isServiceMode || !FEATURE_DISABLE_IN_SERVICE_MODE.isTrue))
                // The camera passed here is the one the casts to OPCameraCore on core later rely
                // on.
                OPFaceSuperResolutionCameraImpl(camera)
                        else null
        }
    }

    /**
     * Extended capture decision.
     */
    private class CaptureDecision(params: Camera.PreviewParams) : OPInternalCaptureDecision(params) {

        /**
         * Indicate whether face super resolution capture is suggested or not.
         */
        var isFaceSuperResolutionSuggested: Boolean = false
    }

    /**
     * Keys are name strings prefixed with the class name; the decision key is stored on preview
     * params, while the info and handle keys live on capture params.
     */
    companion object {

        // Extra keys
        private val EXTRA_CAPTURE_DECISION: Camera.ExtraKey<CaptureDecision> = Camera.ExtraKey.create("OPFaceSuperResolutionCameraImpl.CaptureDecision", CaptureDecision::class.java!!)
        /**
         * Present on capture params only after onPrepareCapturing accepted a suggested decision;
         * its absence makes frame count, memory estimate and processing hooks return NONE.
         */
        private val EXTRA_CAPTURE_INFO: Camera.ExtraKey<OPInternalCaptureInfo> = Camera.ExtraKey.create("OPFaceSuperResolutionCameraImpl.CaptureInfo", OPInternalCaptureInfo::class.java!!)
        /**
         * Holds the handle from requestPostviewAsPicture so it can be closed when capture
         * resources are released.
         */
        private val EXTRA_POSTVIEW_AS_PICTURE_HANDLE: Camera.ExtraKey<Handle> = Camera.ExtraKey.create("OPFaceSuperResolutionCameraImpl.PostviewAsPictureHandle", Handle::class.java!!)
        /**
         * Read by the Builder; when true, no instance is created while the camera is in service
         * mode.
         */
        private val FEATURE_DISABLE_IN_SERVICE_MODE: Feature = Feature.create("OPFaceSuperResolutionCamera.DisableInServiceMode")
    }

    // Private fields
    private val m_FaceDetectionCamera by lazy { asInterface(FaceDetectionCamera::class.java) }

    // Check state of FaceSuperResolution.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true

    // Called to build capture request of picture capturing.
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildCaptureRequests(device, params, index, frameCount, captureRequestBuilder, captureRequests)

    // Called to build capture request of reprocessing captured picture.
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)

    // Called to start capturing picture.
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult = super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)

    // Called after picture capture completed.
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) {
        // Completion handling is left entirely to the CaptureHandler implementation; per-capture
        // extras are cleaned up in onReleaseCaptureResources instead.
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }

    // Estimate duration of preparation of first picture frame capture start.
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult = super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)

    // Called when picture captured.
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        return super<CaptureHandler>.onPictureCaptured(params, index, request, result, pictureId, picture, summary)
    }

    // Called when frame of preparation of frame capture should start picture.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: CaptureParams, index: Int, frameIndex: Int, result: TotalCaptureResult, requiredFrameCount: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, index, frameIndex, result, requiredFrameCount)

    // Called when frame of preparation of frame capture should start picture.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: CaptureParams, index: Int, frameIndex: Int, request: CaptureRequest, frameDurationLimit: Long, requestedFrameCount: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, index, frameIndex, request, frameDurationLimit, requestedFrameCount)

    // Called when frame of preparation of frame capture captured.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: CaptureParams, index: Int, frameIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, frameCount: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptured(params, index, frameIndex, request, result, frame, frameCount)
    }

    // Called to notify that picture processing has been completed.
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: CaptureParams, processingId: String, pictureIndex: Int, extras: Bundle): OperationResult {
        // Picture-processing callbacks use the AppPictureProcessingCaptureHandler implementation
        // rather than the CaptureHandler one.
        return super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, pictureIndex, extras)
    }

    // Called when picture of specific index reprocessed.
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        return super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)
    }

    // Called when postview captured.
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        return super<CaptureHandler>.onPostviewCaptured(params, index, request, postviewId, postview)
    }

    // Called when frame of preparation of frame capture should start postview.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: CaptureParams, index: Int, request: CaptureRequest, frameDurationLimit: Long): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, index, request, frameDurationLimit)
    }

    // Called when frame of preparation of frame capture captured.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptured(params, index, request, frame)
    }

    // Perform additional works for capture decision
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult = super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)

    // Quick preparation for camera capturing request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)

    // Quick preparation for picture processing.
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: CaptureParams, captureIndex: Int, processingId: String, processingParams: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, captureIndex, processingId, processingParams)

    // Quick preparation for camera capturing request.
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)

    // Called when processed picture received.
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)

    // Called to release resources which required for performing capture decision.
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: PreviewParams) {
        // Nothing extra is released here; the CaptureDecision object stays in the preview params'
        // extras.
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }

    // Called to select size for active picture frame.
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult = super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)

    // Called to select template for picture capturing request.
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: CaptureParams, templateRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)

    // Called to select output streams for picture capturing request.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)

    // Called to select output stream for picture reprocessing request.
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)

    // Stop capturing.
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)

    // Stop capturing for stopping preview.
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)

    // Verify processed picture after processing picture.
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)

    // Called when capture decision completed.
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {

        // get extended capture decision
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION) ?: return OperationResult.NONE
        // A missing key reads as false, so a result bundle without the flag counts as no
        // suggestion.
        captureDecision.isFaceSuperResolutionSuggested = data.getBoolean("IsFaceSuperResolutionSuggested", false)
        // The target frame count is 1 unless super resolution is suggested. For example, a bundle
        // with IsFaceSuperResolutionSuggested=true and FrameCount=4 gives 4, suggested without
        // FrameCount gives 1, and not suggested gives 1 whatever FrameCount says.
        captureDecision.targetFrameCount = when (captureDecision.isFaceSuperResolutionSuggested) {
            true -> data.getInt("FrameCount", 1)
            false -> 1
        }
        // Succeeds even when the suggestion is false; NONE comes only when no CaptureDecision was
        // attached, e.g. because the camera was disabled during preparation.
        return OperationResult.SUCCEEDED
    }

    // Perform additional works for capture decision
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {

        // check state
        if (this.isEnabled != true)
            // A null isEnabled is treated like false, so no decision object is attached and later
            // hooks find nothing under the decision key.
            return OperationResult.NONE

        // prepare capture decision processing
        val captureDecision = CaptureDecision(previewParams)
        // A new decision object is made for each decision pass; onCaptureDecisionCompleted and
        // onPrepareCapturing look it up from the same preview params.
        previewParams.extras.set(EXTRA_CAPTURE_DECISION, captureDecision)
        // Requests the decision unit named "FaceSuperResolution"; the same name is used for the
        // picture-processing unit in onPreparePictureProcessing.
        selectedUnit.add("FaceSuperResolution")
        return OperationResult.SUCCEEDED
    }

    // Estimate memory usage of picture processing.
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {

        // check state
        if (this.isEnabled != true)
            // When disabled, no estimate is written to estimatedBytesRef.
            return OperationResult.NONE

        // get capture info
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE

        // estimate memory usage
        estimatedBytesRef.set((core as OPCameraCore).estimatePictureProcessingMemoryUsage(captureInfo.targetFrameCount))
        // The estimate is the core's picture-processing usage for captureInfo.targetFrameCount
        // frames; with no capture info (not suggested, or a multi-picture shot) NONE is returned
        // first.
        return OperationResult.SUCCEEDED
    }

    // Prepare summary of camera capturing.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {

        // call super
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // prepare summary
        if (this.isEnabled == true)
            // The face count comes from the FaceDetectionCamera interface, resolved lazily on
            // first use; if that interface or its faces property is null the count is 0, and when
            // disabled the key is not set at all.
            summaryBuilder[FaceSuperResolutionCamera.SUMMARY_DETECTED_FACE_COUNTS] = m_FaceDetectionCamera?.get(FaceDetectionCamera.PROP_FACES)?.size ?: 0
    }

    // Perform additional works for capturing preparation.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult {

        // check state
        if (params.isMultiPictureShot)
            // Multi-picture shots never get capture info, so this feature stays out of their frame
            // count, memory estimate and processing.
            return OperationResult.NONE

        // get capture decision
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION) ?: return OperationResult.NONE
        // A decision that was prepared but not suggested leaves capture params untouched.
        if (!captureDecision.isFaceSuperResolutionSuggested)
            // Returning NONE here also means no postview-as-picture request is made.
            return OperationResult.NONE

        // create capture info
        params.extras.set(EXTRA_CAPTURE_INFO, OPInternalCaptureInfo(params, captureDecision))

        // request postview-as-picture
        params.extras.set(EXTRA_POSTVIEW_AS_PICTURE_HANDLE, (core as OPCameraCore).requestPostviewAsPicture())
        // The capture info is created before the postview request; both stay in the capture
        // params' extras until onReleaseCaptureResources.
        return OperationResult.SUCCEEDED
    }

    // Prepare for picture processing.
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {

        // get capture info
        @Suppress("UNUSED_VARIABLE")
        val captureInfo = captureParams.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE

        // prepare face super resolution processing unit
        processingUnit.add("FaceSuperResolution")
        // The unit is added for each picture index of a capture that has info; the info value
        // itself is only used as a presence check.
        return OperationResult.SUCCEEDED
    }

    // Release resources held for capturing.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        (params.extras.get(EXTRA_POSTVIEW_AS_PICTURE_HANDLE))?.close()
        // The handle is closed before delegating; when onPrepareCapturing returned early the key
        // is empty and the safe call skips closing.
        return super<CaptureHandler>.onReleaseCaptureResources(params)
    }

    // Called to select required frame count for picture capture request.
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {

        // get capture info
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE

        // select frame count
        frameCountRef.set(captureInfo.targetFrameCount)
        // The same target frame count is set for every picture index, since index is not
        // consulted; a decision with FrameCount 4 yields 4 frames per request.
        return OperationResult.SUCCEEDED
    }
}
