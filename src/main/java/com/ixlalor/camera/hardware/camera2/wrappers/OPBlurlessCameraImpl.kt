/*
 * Turns a preview-time "Blurless" capture decision into a multi-frame still capture whose frames
 * go to a "Blurless" processing unit, and drives shutter state and a preview animation from the
 * estimated exposure time. When decision processing is prepared, a CaptureDecision is attached to
 * the preview params. When the decision completes, it is filled from the result Bundle, and while
 * capture state is READY the estimated exposure time and PROP_IS_BLURLESS_NEEDED are published. On
 * capture, a suggested decision with more than one frame becomes a CaptureInfo on both the capture
 * and preview params, and the frame-count, memory and processing hooks read it from there. Handles
 * taken during capture, the shared volatile estimatedExposureTime and the animation flag are all
 * reset in onReleaseCaptureResources, while most other overrides just forward to a supertype's
 * implementation.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isLongExposureDetected
import com.ixlalor.camera.next.hardware.shutterState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.LowLightCapturePreviewAnimationCamera
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature

import kotlin.math.roundToLong

/**
 * OnePlus-specific implementation of [BlurlessCamera].
 */
class OPBlurlessCameraImpl : OPSimpleFeatureCamera, BlurlessCamera, AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call picks OPSimpleFeatureCamera's unbind behaviour from among the
        // several supertypes this class implements.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding likewise uses OPSimpleFeatureCamera's implementation only, with no
        // blurless-specific setup.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    // Capture decision.
    private class CaptureDecision(params: Camera.PreviewParams) : OPInternalCaptureDecision(params) {

        // Flag indicating whether blurless capturing is suggested or not.
        var isBlurlessSuggested: Boolean = false
    }

    // Capture information.
    private class CaptureInfo(params: Camera.CaptureParams, captureDecision: OPInternalCaptureDecision) : OPInternalCaptureInfo(params, captureDecision) {

        // Flag indicating whether blurless capturing is suggested or not.
        var isBlurlessSuggested: Boolean = false

        // Capture start estimation disable handle.
        var disableCaptureStartEstimationHandle: Handle = Handle.INVALID
    }


    /**
     * Feature flags and typed extra keys shared by all instances; the keys let per-capture state
     * travel inside the extras of preview and capture params instead of in fields of this object.
     */
    companion object {

        // Features
        private val FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_BACK = Feature.create("OPBlurlessCamera.UseCustomShutterStateControl.Back")
        /**
         * Whether custom shutter control is used is chosen per facing: back cameras read the back
         * flag, every other camera reads this front flag.
         */
        private val FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_FRONT = Feature.create("OPBlurlessCamera.UseCustomShutterStateControl.Front")

        // Extra keys
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPBlurlessCameraImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * CaptureInfo is stored under this key on the capture params and also mirrored onto the
         * preview params, and its presence is what marks a capture as blurless for the later
         * hooks.
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPBlurlessCameraImpl.CaptureInfo", CaptureInfo::class.java)
        /**
         * Holds the handle returned when automatic shutter-state changes are disabled, and its
         * validity in onCapture selects the timer-driven shutter path; it is closed on release.
         */
        private val EXTRA_DISABLE_AUTO_SHUTTER_HANDLE = Camera.ExtraKey.create("OPBlurlessCameraImpl.DisableAutoShutterHandle", Handle::class.java)
        /**
         * Keeps the preview params reachable from the capture params so release can remove the
         * CaptureInfo mirrored onto them.
         */
        private val EXTRA_PREVIEW_PARAMS = Camera.ExtraKey.create("OPBlurlessCameraImpl.PreviewParams", Camera.PreviewParams::class.java)
    }


    /**
     * Builder for [OPBlurlessCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPBlurlessCameraImpl>(OPBlurlessCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {


        // Build camera interface instance.
        override fun build(camera: Camera): OPBlurlessCameraImpl? =
            if (camera is Camera2)
                /**
                 * Only Camera2 cameras get this interface; for any other camera the builder
                 * returns null.
                 */
                OPBlurlessCameraImpl(camera)
            else
                null
    }


    /// Capture preview animation.
    private val capturePreviewAnimationCamera = object : LowLightCapturePreviewAnimationCamera<OPBlurlessCameraImpl>(TAG, this@OPBlurlessCameraImpl) {

        // Select animation duration.
        override fun onSelectAnimationDuration(params: Camera.PreviewParams): Long = this@OPBlurlessCameraImpl.estimatedExposureTime
    }


    // Private fields.
    @Volatile private var estimatedExposureTime: Long = 0L


    // Constructor.
    private constructor(camera: Camera2) : super(camera, "Blurless")


    // Build capture requests.
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, imageType: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>) =
        super<CaptureHandler>.onBuildCaptureRequests(device, params, imageType, frameCount, captureRequestBuilder, captureRequests)


    // Build capture requests for reprocessing.
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>) =
        super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)


    // Capture completed.
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) =
        super<CaptureHandler>.onCaptureCompleted(params, result)


    // Check supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true


    // Estimate capture duration before first input image reaches.
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>) =
        super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)


    // Estimate memory usage for on-going picture processing.
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // check capture mode
        if (params.isMultiPictureShot || this.isDisabled)
            // Multi-picture shots and a disabled feature return NONE and leave estimatedBytesRef
            // untouched, so no blurless estimate is contributed.
            return OperationResult.NONE

        // check capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // estimate
        estimatedBytesRef.set((this.core as OPCameraCore).estimatePictureProcessingMemoryUsage(captureInfo.targetFrameCount))
        // The estimate scales with the frame count chosen by the capture decision, so a decision
        // suggesting more frames reserves more memory.
        return OperationResult.SUCCEEDED
    }


    // Capture decision completed.
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // A decision exists only if onPrepareCaptureDecisionProcessing ran for these preview
        // params; without it the result is ignored.
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE

        // update capture decision
        val isBlurlessSuggested = data.getBoolean("IsBlurlessSuggested", false)
        // The frame count is read only when blurless is suggested; otherwise 0 is stored, which
        // onPrepareCapturing rejects because it needs more than one frame.
        captureDecision.targetFrameCount = if (isBlurlessSuggested) data.getInt("FrameCount") else 0
        // This flag is later checked by onPrepareCapturing before any blurless capture is set up.
        captureDecision.isBlurlessSuggested = isBlurlessSuggested
        // A missing value defaults to 0, which below yields an estimated exposure time of 0 and,
        // in onCapture, the 500 ms fallback.
        captureDecision.estimatedTotalExposureTime = data.getLong("EstimatedTotalExposureTime", 0)

        // update property
        if (this.captureState == Camera.CaptureState.READY) {
            // Updates happen only in READY, so a decision that arrives while capturing does not
            // change the value that the animation and shutter timer of the running capture use.
            // The division converts to the millisecond value logged in onCapture; for example
            // 1,234,567,890 becomes 1234.56789 and rounds to 1235.
            this.estimatedExposureTime = if (captureDecision.estimatedTotalExposureTime > 0)
                (captureDecision.estimatedTotalExposureTime / 1000000.0).roundToLong()
            else
                0L
            // Publishes to observers whether the current scene needs a blurless shot.
            this.setReadOnly(BlurlessCamera.PROP_IS_BLURLESS_NEEDED, captureDecision.isBlurlessSuggested)
        }

        // Reports success even when not READY, since the decision object itself was still updated.
        return OperationResult.SUCCEEDED
    }


    // Stop capturing picture.
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams) =
        super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)


    // Stop capturing to stop peview.
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult =
        super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)


    // Handle pictures captured.
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, imageType: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult =
        super<CaptureHandler>.onPictureCaptured(params, imageType, request, result, pictureId, picture, summary)


    // Called when completion of a picture frame capture has been enqueued.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, imageType: Int, frameCount: Int, result: TotalCaptureResult, frameIndex: Int) =
        super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, imageType, frameCount, result, frameIndex)


    // Called when start of a picture frame capture has been enqueued.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, imageType: Int, frameCount: Int, request: CaptureRequest, startTime: Long, frameIndex: Int) =
        super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, imageType, frameCount, request, startTime, frameIndex)


    // Called when a picture frame is captured.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, imageType: Int, frameCount: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, frameIndex: Int) =
        super<CaptureHandler>.onPictureFrameCaptured(params, imageType, frameCount, request, result, frame, frameIndex)


    // Called when picture has been reprocessed.
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image) =
        super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)


    // Called when postview of picture has been captured.
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, imageType: Int, request: CaptureRequest, postviewId: String, postview: Image) =
        super<CaptureHandler>.onPostviewCaptured(params, imageType, request, postviewId, postview)


    // Called to notify that request of capturing postview has been enqueued.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, imageType: Int, request: CaptureRequest, startTime: Long) =
        super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, imageType, request, startTime)


    // Called when postview frame has been captured.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, imageType: Int, request: CaptureRequest, frame: Image) =
        super<CaptureHandler>.onPostviewFrameCaptured(params, imageType, request, frame)


    // Start capture decision.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult =
        super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)


    // Prepare capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult =
        super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)


    // Called when prepare to create capture summary.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) =
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)


    // Prepare capture decision processing.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // Asks decision processing to run the "Blurless" unit for this preview frame, and replaces
        // any earlier decision on these params with a fresh one.
        selectedUnit.add("Blurless")
        // The decision starts with isBlurlessSuggested false, so capturing stays normal until
        // onCaptureDecisionCompleted fills it in.
        previewParams.extras[EXTRA_CAPTURE_DECISION] = CaptureDecision(previewParams)
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capturing action.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check capture mode
        if (params.isMultiPictureShot || this.isDisabled)
            // Multi-picture shots and a disabled feature never get blurless capture, and NONE lets
            // the capture continue without this wrapper.
            return OperationResult.NONE

        // get capture decision
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE
        // A decision that has not completed, or that did not suggest blurless, leaves the capture
        // unchanged.
        if (!captureDecision.isBlurlessSuggested)
            return OperationResult.NONE

        // check frame count
        if (captureDecision.targetFrameCount <= 1) {
            // One frame or fewer cannot give a multi-frame blurless result; for example a count of
            // 0 comes from a decision where blurless was not suggested.
            Log.w(TAG, "onPrepareCapturing() - Cannot take blurless picture with ${captureDecision.targetFrameCount} frame")
            return OperationResult.NONE
        }

        // create capture info
        Log.w(TAG, "onPrepareCapturing() - Capture with blurless: $estimatedExposureTime")
        // The info is built from the decision, and later hooks read its targetFrameCount for the
        // frame count and the memory estimate.
        val captureInfo = CaptureInfo(params, captureDecision)
        captureInfo.isBlurlessSuggested = captureDecision.isBlurlessSuggested
        // Storing the info on the capture params is what makes onSelectPictureFrameCount,
        // onPreparePictureProcessing, the memory estimate and onCapture treat this capture as
        // blurless.
        params.extras[EXTRA_CAPTURE_INFO] = captureInfo
        // Recorded so onReleaseCaptureResources can find the preview params and undo the next
        // line.
        params.extras[EXTRA_PREVIEW_PARAMS] = previewParams
        // Mirrors the info onto the preview params so code holding only those params can see the
        // blurless capture in progress.
        previewParams.extras[EXTRA_CAPTURE_INFO] = captureInfo

        // update shutter control & capturing start callback
        val needCustomShutterControl = captureInfo.isBlurlessSuggested && this.useCustomShutterStateControl
        // Custom shutter control needs both a blurless suggestion and the feature flag for this
        // camera's facing.
        if (needCustomShutterControl) {
            // With no exposure estimate, capture-start callback estimation is disabled instead,
            // and the handle is kept in the info so release can restore it.
            if (this.estimatedExposureTime <= 0L)
                captureInfo.disableCaptureStartEstimationHandle = this.core.disableCaptureStartCallbackEstimation()
            else if (this.exposureControlCamera?.isLongExposureDetected == true || this.isFrontCamera) {
                // With a known estimate and either a detected long exposure or a front camera,
                // automatic shutter changes are disabled so onCapture can drive the shutter by
                // timer. The low-light preview animation is enabled with the estimated exposure
                // time as its duration. If neither condition holds, shutter handling is left as
                // is.
                params.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE] = this.core.disableAutoShutterStateChangeWhenCapturing()
                this.capturePreviewAnimationCamera.isEnabled = true
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    // Prepare picture processing.
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // check capture info
        captureParams.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // enable blurless unit
        processingUnit.add("Blurless")
        // The "Blurless" unit is added only for captures that onPrepareCapturing marked with a
        // CaptureInfo.
        return OperationResult.SUCCEEDED
    }


    // Prepare input frames for processing.
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, index: Int, processingId: String, processingParams: Bundle): OperationResult =
        super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, index, processingId, processingParams)


    // Prepare capture request for reprocessing.
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult =
        super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)


    // Called when processed picture is received.
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult =
        super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)


    // Called when processing of a picture completed.
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, completedProcessingUnitCount: Int, extras: Bundle): OperationResult =
        super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, completedProcessingUnitCount, extras)


    // Release capture decision resources.
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) =
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)


    // Release capture resources.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // Clearing the estimate keeps a stale value from sizing the next capture's animation or
        // shutter timer until a new decision arrives in READY state.
        this.estimatedExposureTime = 0L
        // Turns off the preview animation that onPrepareCapturing may have enabled.
        this.capturePreviewAnimationCamera.isEnabled = false
        // Re-enables automatic shutter-state changes by closing the handle stored in
        // onPrepareCapturing, if there is one.
        params.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE].close()
        // Removes the CaptureInfo mirrored onto the preview params, so later captures from the
        // same preview do not see it.
        params.extras[EXTRA_PREVIEW_PARAMS]?.extras?.remove(EXTRA_CAPTURE_INFO)
        // Restores capture-start estimation if onPrepareCapturing disabled it for an unknown
        // exposure time.
        params.extras[EXTRA_CAPTURE_INFO]?.disableCaptureStartEstimationHandle.close()
        // The supertype's release runs after this wrapper's own cleanup.
        return super.onReleaseCaptureResources(params)
    }


    // Select active picture size.
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>) =
        super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)


    // Select suitable capture request template for capturing.
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult =
        super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)


    // Select streams for capturing.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult =
        super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)


    // Select picture frame count to be captured.
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        // check capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // select frame count
        frameCountRef.set(captureInfo.targetFrameCount)
        // The frame count comes from the decision and is always greater than one here; without a
        // CaptureInfo, NONE leaves frameCountRef for other handlers to set.
        return OperationResult.SUCCEEDED
    }


    // Select streams for reprocessing.
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult =
        super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)


    // Verify processed picture.
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult =
        super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)


    // Capture picture.
    @AccessOnWorkerThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // The supertype submits the capture; only its failure is passed on, so the shutter timer
        // below is never started for a capture that failed.
        if (super.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback) == OperationResult.FAILED)
            return OperationResult.FAILED
        // Only blurless captures go further, and both paths return NONE once the base capture has
        // not failed.
        if (params.extras[EXTRA_CAPTURE_INFO] != null) {
            // The handle is valid only when onPrepareCapturing disabled automatic shutter changes,
            // so this wrapper must report the shutter state itself.
            if (params.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE].isValid) {
                // With automatic changes disabled, CAPTURING is reported here when the requests
                // have been submitted.
                this.core.notifyShutterStateChanged(params, Camera.ShutterState.CAPTURING)
                // Falls back to 500 ms when no estimate is set; for example an estimate of 1235
                // gives a 1235 ms delay before the shutter is closed.
                val duration = if (this.estimatedExposureTime > 0) this.estimatedExposureTime else 500L
                // Logs the delay the shutter timer will use, whether from the estimate or the
                // fallback.
                Log.w(TAG, "onCapture() - Estimated exposure duration of blurless camera: $duration ms")
                // close shutter once the estimated exposure duration has passed
                this.dispatcher.post(duration) {
                    // The delayed task may run after this capture ended or another began; acting
                    // only on the current params keeps it from closing a later capture's shutter.
                    if (!this.core.isCurrentCaptureParams(params))
                        return@post
                    // If the shutter already left CAPTURING, the capture has moved on and closing
                    // it again would report a stale state.
                    if (this.shutterState != Camera.ShutterState.CAPTURING)
                        return@post
                    Log.w(TAG, "onCapture() - Estimated exposure duration reached")
                    // Closes the shutter after the estimated exposure time, standing in for the
                    // automatic change that was disabled.
                    this.core.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
                }
            }
            // A blurless capture returns NONE here even after starting the shutter timer.
            return OperationResult.NONE
        }
        // Captures without a CaptureInfo also return NONE, adding nothing to the supertype's
        // result.
        return OperationResult.NONE
    }


    // [Property] Get whether we need to use custom shutter state control or not.
    @ThreadSafe
    private val useCustomShutterStateControl: Boolean
        get() = if (this.isBackCamera) FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_BACK.isTrue else FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_FRONT.isTrue


    // [Property] get exposure control camera interface.
    private val exposureControlCamera: ExposureControlCamera? by lazy { this.asInterface(ExposureControlCamera::class.java) }
}
