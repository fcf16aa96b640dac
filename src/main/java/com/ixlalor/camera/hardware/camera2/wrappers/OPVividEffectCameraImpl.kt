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
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.VividEffectCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled

/**
 * Implementation of [VividEffectCamera].
 */
class OPVividEffectCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "VividEffect")
    , AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, VividEffectCamera {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    // Capture decision.
    private class CaptureDecision(params: Camera.PreviewParams) : OPInternalCaptureDecision(params) {

        /** Whether using Vivid effect should be suggested or not. */
        var isVividEffectSuggested = false
    }

    /**
     * Both extra keys are private, so only this class can read or write its decision and capture
     * info in the shared extras.
     */
    companion object {

        /** [Camera.PreviewParams.extras] key for capture decision. */
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPVividEffectCameraImpl.CaptureDecision", CaptureDecision::class.java)

        /** [Camera.CaptureParams.extras] key to access [OPInternalCaptureInfo]. */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPVividEffectCameraImpl.CaptureInfo", OPInternalCaptureInfo::class.java)

        /** When enabled, the vivid effect will be applied to processed pictures regardless of capture decision and filter. */
        private val FEATURE_FORCE_APPLY_VIVID_EFFECT = Feature.create("OPVividEffectCamera.ForceApplyVividEffect")
    }

    // Camera builder.
    class Builder : AbstractCameraInterfaceBuilder<OPVividEffectCameraImpl>(OPVividEffectCameraImpl::class.java) {

        /** Build camera interface. */
        @AccessOnDependencyThread
        override fun build(camera: Camera): OPVividEffectCameraImpl? = if (camera is Camera2 && camera.isBackCamera) OPVividEffectCameraImpl(camera) else null
    }


    /**
     * Filter camera interface.
     */
    private val filterCamera: FilterCamera? by lazy {
        (this as Camera).asInterface(FilterCamera::class.java)
    }


    /**
     * Called to build camera capture requests for each stream before capturing is started.
     * @param device Camera 2 device.
     * @param params Parameters for capturing.
     * @param stage Index of picture capture stage.
     * @param priority Priority.
     * @param captureRequestBuilder [CaptureRequestBuilder] for building [CaptureRequest]s for streams selected in [onSelectCaptureStreams].
     * @param captureRequests Capture requests built for each output stream.
     * @return Build result.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, stage: Int, priority: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>) = super<CaptureHandler>.onBuildCaptureRequests(device, params, stage, priority, captureRequestBuilder, captureRequests)

    /**
     * Called to build capture request for reprocessable capturing.
     * @param device [CameraDevice] for capturing.
     * @param params Capture parameters.
     * @param captureRequestBuilder [CaptureRequestBuilder] for building [CaptureRequest].
     * @param captureRequestRef Holder to receive reprocessable [CaptureRequest] which built.
     * @return Build result.
     */
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>) = super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)

    /**
     * Called to capture picture(s) or video.
     * @param captureActionHandle [Handle] of this call.
     * @param device [CameraDevice] for capturing.
     * @param captureSession [CameraCaptureSession] for capturing.
     * @param params Capture parameters.
     * @param captureRequestBuilder Builder for building [CaptureRequest].
     * @param captureRequests [CaptureRequest]s built before.
     * @param captureCallback [CameraCaptureSession.CaptureCallback] to called by framework when capture completed or failed.
     * @return Capture result.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback) = super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)

    /**
     * Called when capturing completed or failed.
     * @param params Capture parameters.
     * @param result Capture result.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) = super<CaptureHandler>.onCaptureCompleted(params, result)

    /**
     * Called to estimate start duration of capturing first sub camera frame of picture.
     * @param params Capture parameters.
     * @param captureRequests [CaptureRequest] to capture pictures.
     * @param durationRef Holder to receive estimated duration.
     * @return Estimation result.
     */
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>) = super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)

    /**
     * Called to estimate memory usage for processing picture(s).
     * @param params Capture parameters.
     * @param availableStreams Output streams for capturing pictures.
     * @param estimatedBytesRef Holder to receive estimated memory usage in bytes.
     * @return Estimation result.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>) = super<AppPictureProcessingCaptureHandler>.onEstimatePictureProcessingMemoryUsage(params, availableStreams, estimatedBytesRef)

    /**
     * Called when a picture captured.
     * @param params Capture parameters.
     * @param stage Picture capture stage.
     * @param request [CaptureRequest] for capturing the picture.
     * @param result [TotalCaptureResult] of captured picture.
     * @param pictureId ID of captured picture.
     * @param picture Captured picture.
     * @param summary Captured picture summary.
     * @return Handling result.
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, stage: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?) = super<CaptureHandler>.onPictureCaptured(params, stage, request, result, pictureId, picture, summary)

    /**
     * Called when complete capturing for frame of picture enqueued.
     * @param params Capture parameters.
     * @param stage Picture capture stage.
     * @param totalPictureFrameCount Total sub camera frame count of picture.
     * @param result <code>TotalCaptureResult</code> of picture frame.
     * @param pendingPictureFrameCount Pending enqueued sub camera frame count of current picture.
     * @return Enqueuing handling result.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, stage: Int, totalPictureFrameCount: Int, result: TotalCaptureResult, pendingPictureFrameCount: Int) = super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, stage, totalPictureFrameCount, result, pendingPictureFrameCount)

    /**
     * Called when start capturing frame of picture sent to camera framework.
     * @param params Capture parameters.
     * @param stage Picture capture stage.
     * @param totalPictureFrameCount Total sub camera frame count of picture.
     * @param request <code>CaptureRequest</code> for capturing picture frame.
     * @param frameDuration Frame duration.
     * @param pendingPictureFrameCount Pending enqueued sub camera frame count of current picture.
     * @return Enqueuing handling result.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, stage: Int, totalPictureFrameCount: Int, request: CaptureRequest, frameDuration: Long, pendingPictureFrameCount: Int) = super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, stage, totalPictureFrameCount, request, frameDuration, pendingPictureFrameCount)

    /**
     * Called when a sub camera frame of picture captured.
     * @param params Capture parameters.
     * @param stage Picture capture stage.
     * @param totalPictureFrameCount Total sub camera frame count of picture.
     * @param request <code>CaptureRequest</code> for capturing picture frame.
     * @param result <code>TotalCaptureResult</code> of captured picture frame.
     * @param frame Captured picture frame.
     * @param pendingPictureFrameCount Pending enqueued sub camera frame count of current picture.
     * @return Handling result.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, stage: Int, totalPictureFrameCount: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, pendingPictureFrameCount: Int) = super<CaptureHandler>.onPictureFrameCaptured(params, stage, totalPictureFrameCount, request, result, frame, pendingPictureFrameCount)

    /**
     * Called when picture processing completed.
     * @param captureParams Capture parameters.
     * @param processingId ID of picture processing.
     * @param index Index of picture.
     * @param extras Picture processing extra data.
     */
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, index: Int, extras: Bundle) = super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, index, extras)

    /**
     * Called when a picture re-processed.
     * @param params Capture parameters.
     * @param request [CaptureRequest] for capturing the picture.
     * @param result [TotalCaptureResult] of re-processed picture.
     * @param pictureId ID of re-processed picture.
     * @param picture Re-processed picture.
     * @return Handling result.
     */
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image) = super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)

    /**
     * Called when a picture post view captured.
     * @param params Capture parameters.
     * @param stage Picture capture stage.
     * @param request [CaptureRequest] for capturing post view.
     * @param postviewId ID of post view.
     * @param postview Captured post view.
     * @return Handling result.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, stage: Int, request: CaptureRequest, postviewId: String, postview: Image) = super<CaptureHandler>.onPostviewCaptured(params, stage, request, postviewId, postview)

    /**
     * Called when start capturing frame of picture post view sent to camera framework.
     * @param params Capture parameters.
     * @param stage
     *  Picture capture stage.
     * @param request
     *  [CaptureRequest] for capturing picture frame.
     * @param frameDuration
     *  Frame duration.
     * @return
     *  Enqueuing handling result.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, stage: Int, request: CaptureRequest, frameDuration: Long) = super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, stage, request, frameDuration)

    /**
     * Called when a sub camera frame of picture post view captured.
     * @param params Capture parameters.
     * @param stage Picture capture stage.
     * @param request [CaptureRequest] for capturing picture frame.
     * @param frame Captured picture frame.
     * @return Handling result.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, stage: Int, request: CaptureRequest, frame: Image) = super<CaptureHandler>.onPostviewFrameCaptured(params, stage, request, frame)

    /**
     * Called to prepare for capturing decision.
     * @param previewParams Preview parameters.
     * @param previewCaptureResult <code>TotalCaptureResult</code> of preview.
     * @param decisionParams Parameters for capturing decision.
     * @param tag Tag data.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle) = super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)

    /**
     * Called to prepare capture request.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param captureRequestBuilder Builder to build <code>CaptureRequest</code>.
     * @return Prepare result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)

    /**
     * Called to prepare capture summary.
     * @param params Capture parameters.
     * @param captureRequest Request of captured picture.
     * @param summaryBuilder Builder to build [CaptureSummary].
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) = super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

    /**
     * Called to prepare input frames for picture processing.
     * @param captureParams Capture parameters.
     * @param index Index of picture.
     * @param processingId ID of picture processing.
     * @param processingParams Picture processing parameters.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, index: Int, processingId: String, processingParams: Bundle) = super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, index, processingId, processingParams)

    /**
     * Called to prepare reprocessable capture request.
     * @param device <code>CameraDevice</code> to capture the reprocessable request.
     * @param params Capture parameters.
     * @param captureRequestBuilder Builder to build reprocessable <code>CaptureRequest</code>.
     * @return Build result.
     */
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)

    /**
     * Called when processed picture received.
     * @param captureParams Capture parameters.
     * @param processingId ID of picture processing.
     * @param image Processed picture.
     * @param extras Picture processing extra data.
     * @return Processing result.
     */
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle) = super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)

    /**
     * Releases resources allocated for preparing capture decision.
     * @param previewParams Parameters of preview.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) = super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)

    /**
     * Releases resources allocated during capturing.
     * @param params Capture parameters.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) = super<CaptureHandler>.onReleaseCaptureResources(params)

    /**
     * Called to decide which picture size will be active.
     * @param outputStreams Camera output streams.
     * @param activePictureSize Holder to receive picture size to be set.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>) = super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)

    /**
     * Called to decide capture request template.
     * @param device <code>CameraDevice</code> that will capture the picture.
     * @param params Capture parameters.
     * @param templateRef Holder to receive selected capture request template.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>) = super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)

    /**
     * Called to decide streams to capture pictures.
     * @param availableStreams Output streams which can be used as streams to capture pictures.
     * @param selectedStreams List of camera streams to capture pictures.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) = super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)

    /**
     * Called to select sub camera frame count of single picture.
     * @param captureStage Index of picture capture stage.
     * @param frameCountRef Holder to receive frame count.
     * @return Decision result.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, captureStage: Int, frameCountRef: Ref<Int>) = super<CaptureHandler>.onSelectPictureFrameCount(device, params, captureStage, frameCountRef)

    /**
     * Called to decide streams to capture reprocessed picture.
     * @param device <code>CameraDevice</code> to capture the reprocessed picture.
     * @param params Capture parameters.
     * @param availableStreams Output stream list which can be used as stream to capture reprocessed picture.
     * @param selectedStreams List of camera streams to capture the reprocessed picture.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) = super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)

    /**
     * Called to stop capturing explicitly.
     * @param handle [Handle] of this call.
     * @param device Camera device to capture pictures.
     * @param captureSession Capture session to capture pictures.
     * @param params Capture parameters.
     * @return Stopping result.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams) = super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)

    /**
     * Called to stop capturing for stopping previewing.
     * @param device Camera device to capture pictures.
     * @param params Capture parameters.
     * @return Stopping result.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams) = super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)

    /**
     * Called to verify processed picture after [onProcessedPictureReceived] called.
     * @param captureParams Capture parameters.
     * @param processingId ID of picture processing.
     * @param image Processed picture.
     * @param extras Picture processing extra data.
     * @return Verification result.
     */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle) = super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)

    /**
     * Called when capture decision completed.
     * @param previewParams Preview parameters.
     * @param result Preparation result.
     * @param data Capture decision data.
     * @param tag Tag data.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // The decision object exists only when onPrepareCaptureDecisionProcessing ran while the
        // interface was enabled. Without it the result is ignored and NONE is returned, so the
        // superclass is never told about a decision this class did not request.
        previewParams.extras[EXTRA_CAPTURE_DECISION]?.let {
            // A missing "IsVividEffectSuggested" key in the decision data reads as false, so an
            // incomplete result never turns the effect on.
            it.isVividEffectSuggested = data.getBoolean("IsVividEffectSuggested", false)
            // The superclass is called only after the flag is stored, so anything it triggers
            // already sees the updated decision.
            return super.onCaptureDecisionCompleted(previewParams, result, data, tag)
        }
        // NONE is returned without calling the superclass when no decision object is attached to
        // these preview params.
        return OperationResult.NONE
    }

    /**
     * Called to prepare for capturing decision processing.
     * @param previewParams Preview parameters.
     * @param previewResult <code>TotalCaptureResult</code> of preview.
     * @param processingParams Parameters for capturing decision processing.
     * @param selectedUnit
     *  Set to receive names of selected processing units.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // When the interface is disabled, nothing is attached to the preview params.
        // onPrepareCapturing then finds no decision and returns NONE for every capture.
        return if (isEnabled) {
            // A new decision replaces any earlier one on the same preview params, so a stale
            // suggestion from an earlier decision round is never reused.
            previewParams.extras.set(EXTRA_CAPTURE_DECISION, CaptureDecision(previewParams))
            // The unit is requested under the same name the class passes to its superclass, so the
            // decision pipeline runs the vivid analysis for this preview.
            selectedUnit.add("VividEffect")
            OperationResult.SUCCEEDED
        } else
            OperationResult.NONE
    }

    /**
     * Called to prepare for capturing.
     * @param device Camera device to capture.
     * @param previewParams Preview parameters.
     * @param params Capture parameters.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // Multi-picture shots never get vivid capture info, so the feature-flag check in
        // onPreparePictureProcessing is the only way such shots reach the vivid unit.
        return when {
            params.isMultiPictureShot -> OperationResult.NONE
            else -> {
                // No decision object means onPrepareCaptureDecisionProcessing did not run for this
                // preview or returned NONE because the interface was disabled; capturing then
                // proceeds without vivid info.
                val decision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE
                // The suggestion flag is set only in onCaptureDecisionCompleted, and it stays
                // false if that callback has not run yet, so an early capture leaves the effect
                // off.
                if (decision.isVividEffectSuggested) {
                    // Attaching the info to the capture params is what marks this capture for the
                    // effect; onPreparePictureProcessing checks only for the presence of this
                    // extra, not for its contents.
                    params.extras[EXTRA_CAPTURE_INFO] = OPInternalCaptureInfo(params, decision)
                    OperationResult.SUCCEEDED
                } else
                    OperationResult.NONE
            }
        }
    }

    /**
     * Called to prepare processing picture.
     * @param captureParams Capture parameters.
     * @param index Index of picture.
     * @param processingId
     *  ID of picture processing.
     * @param frame
     *  Picture frame.
     * @param processingParams Picture processing parameters.
     * @param processingUnit
     *  Set to receive names of processing units to apply.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // When the feature flag is on, both checks below are skipped, so the unit is added even
        // with no capture info, a filter selected or a multi-picture shot.
        if (FEATURE_FORCE_APPLY_VIVID_EFFECT.isFalse) {
            when {
                // A null entry means onPrepareCapturing returned NONE for this capture, because it
                // was a multi-picture shot, had no decision, or was not suggested.
                captureParams.extras[EXTRA_CAPTURE_INFO] == null ->
                    return OperationResult.NONE
                // Vivid effect is applied only when no filter is selected
                filterCamera?.filter != FilterCamera.Filter.EMPTY ->
                    return OperationResult.NONE
            }
        }

        // This name must match the one added in onPrepareCaptureDecisionProcessing and the unit
        // name passed to the superclass, or processing will not pick it up.
        processingUnit.add("VividEffect")

        // SUCCEEDED is returned only after the unit has been added; every early return above
        // leaves processingUnit unchanged.
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to check supporting state of this interface.
     * @return True if support.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState() = true
}
