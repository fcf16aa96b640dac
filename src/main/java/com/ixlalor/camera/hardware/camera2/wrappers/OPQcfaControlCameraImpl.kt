package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image

/**
 * Camera interface for controlling Quad-CFA.
 */
class OPQcfaControlCameraImpl private constructor(camera: Camera2) : OPCamera2Wrapper(camera), AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }



    // Camera interface builder.
    class Builder : AbstractCameraInterfaceBuilder<OPQcfaControlCameraImpl>(OPQcfaControlCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {


        // Create interface.
        override fun build(camera: Camera): OPQcfaControlCameraImpl? {
            // check camera
            if (camera !is Camera2) {
                // Only Camera2 devices expose the characteristics and vendor keys read below.
                return null
            }

            // check sensor
            val isSensor = camera.characteristics.get(KEY_IS_QCFA_SENSOR, 0.toByte())

            // The characteristic defaults to 0 when the key is absent, so cameras that do not
            // report it get no interface.
            if (isSensor == 0.toByte()) {
                return null
            }

            // create instance
            return OPQcfaControlCameraImpl(camera)
        }
    }


    companion object {


        // Extra data key.
        private val EXTRA_IS_QCFA_ENABLED = Camera.ExtraKey.create("OPQcfaControlCameraImpl.IsQcfaEnabled", Boolean::class.javaObjectType)
        /**
         * Stored only for captures that enabled Quad-CFA.
         */
        private val EXTRA_REQUEST_PREVIEW_AS_POSTVIEW_HANDLE = Camera.ExtraKey.create("OPQcfaControlCameraImpl.RequestPreviewAsPostviewHandle", Handle::class.java)

        /**
         * Set only on preview requests, as 1 or 0 from the stored Quad-CFA decision.
         */
        private val KEY_IMAGE_OPTICAL_STABILIZATION_ON = newCaptureRequestKey<Int>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "ImageOpticalStabilizationOn", Int::class.javaObjectType)
        /**
         * An integer vendor request key. 1 requests a Quad-CFA snapshot and 0 requests a normal
         * one.
         */
        private val KEY_IS_QCFA_ENABLED = newCaptureRequestKey<Int>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "QCFAsnapshot", Int::class.javaObjectType)
        /**
         * This is a vendor camera characteristic. Any nonzero byte marks the sensor as Quad-CFA.
         */
        private val KEY_IS_QCFA_SENSOR = newCameraCharacteristicsKey<Byte>("org.codeaurora.qcamera3.quadra_cfa.is_qcfa_sensor", Byte::class.javaObjectType)
    }


    /**
     * Build capture requests for capturing.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param pictureIndex Index of picture.
     * @param frameIndex Index of frame.
     * @param captureRequestBuilder Capture request builder.
     * @param captureRequests Capture requests to build.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, pictureIndex: Int, frameIndex: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildCaptureRequests(device, params, pictureIndex, frameIndex, captureRequestBuilder, captureRequests)

    /**
     * Build capture requests for preview.
     * @param device Camera device.
     * @param captureSession Capture session.
     * @param params Preview parameters.
     * @param captureRequestBuilder Capture request builder.
     * @param captureRequests Capture requests to build.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)

    /**
     * Build capture request for reprocessing.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param captureRequestBuilder Capture request builder.
     * @param captureRequestRef Request to build.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)

    /**
     * Called to capture picture.
     * @param captureActionHandle Handle of capture action.
     * @param device Camera device.
     * @param captureSession Capture session.
     * @param params Capture parameters.
     * @param captureRequestBuilder Capture request builder.
     * @param captureRequests Capture requests.
     * @param captureCallback Capture callback.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult = super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)

    /**
     * Called when capture has been completed.
     * @param params Capture parameters.
     * @param result Result of capturing.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) = super<CaptureHandler>.onCaptureCompleted(params, result)

    /**
     * Callback called before a capture session closed.
     * @param device Current camera device.
     * @param captureSession Current capture session.
     * @param params Preview parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult = super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)

    /**
     * Called to estimate duration before first picture frame capture starts.
     * @param params Capture parameters.
     * @param captureRequests All capture requests.
     * @param durationRef Used to return estimated duration.
     * @return Operation result.
     */
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult = super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)

    /**
     * Called to estimate memory usage of picture processing.
     * @param params Capturing parameters.
     * @param availableStreams All available output streams.
     * @param estimatedBytesRef Used to return estimated memory usage in bytes.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult = super<AppPictureProcessingCaptureHandler>.onEstimatePictureProcessingMemoryUsage(params, availableStreams, estimatedBytesRef)

    /**
     * Called when picture has been captured.
     * @param params Capture parameters.
     * @param pictureIndex Index of picture.
     * @param request Capture request.
     * @param result Capture result.
     * @param pictureId Picture ID.
     * @param picture Captured picture.
     * @param summary Capture summary.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, pictureIndex: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        // No Quad-CFA handling here. The picture is passed straight to the base handler.
        return super<CaptureHandler>.onPictureCaptured(params, pictureIndex, request, result, pictureId, picture, summary)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, pictureIndex: Int, frameIndex: Int, result: TotalCaptureResult, pictureFlags: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, pictureIndex, frameIndex, result, pictureFlags)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, pictureIndex: Int, frameIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, pictureFlags: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptured(params, pictureIndex, frameIndex, request, result, frame, pictureFlags)

    /**
     * Called when picture processing has been completed.
     * @param captureParams Capture parameters.
     * @param processingId Processing ID.
     * @param index Index of finished processing.
     * @param extras Extra information.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, index: Int, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, index, extras)

    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult = super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)

    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, pictureIndex: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult = super<CaptureHandler>.onPostviewCaptured(params, pictureIndex, request, postviewId, postview)

    /**
     * Called when start of postview frame capture has been enqueued.
     * @param params Capturing parameters.
     * @param pictureIndex Index of picture.
     * @param request Capture request.
     * @param timestamp Timestamp.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, pictureIndex: Int, request: CaptureRequest, timestamp: Long): OperationResult = super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, pictureIndex, request, timestamp)

    /**
     * Called when postview frame has been captured.
     * @param params Capturing parameters.
     * @param pictureIndex Index of picture.
     * @param request Capture request.
     * @param frame Postview frame.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, pictureIndex: Int, request: CaptureRequest, frame: Image): OperationResult = super<CaptureHandler>.onPostviewFrameCaptured(params, pictureIndex, request, frame)

    /**
     * Called to prepare capture decision.
     * @param previewParams Preview parameters.
     * @param previewCaptureResult Preview capture result.
     * @param decisionParams Decision parameters.
     * @param tag Tag data.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult = super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)

    /**
     * Called to prepare capture decision processing.
     * @param previewParams Preview parameters.
     * @param previewResult Preview capture result.
     * @param processingParams Parameters for processing.
     * @param selectedUnit Selected processing units.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult = super<CaptureDecisionHandler>.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit)

    /**
     * Called to prepare capture summary.
     * @param device Current camera device.
     * @param params Capture parameters.
     * @param captureRequest Capture request.
     * @param summaryBuilder Capture summary builder.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) = super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

    /**
     * Called to prepare picture processing.
     * @param captureParams Capture parameters.
     * @param pictureIndex Index of picture.
     * @param processingId Processing ID.
     * @param frame Frame to process.
     * @param processingParams Parameters of processing.
     * @param processingUnit Processing units.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, pictureIndex: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult = super<AppPictureProcessingCaptureHandler>.onPreparePictureProcessing(captureParams, pictureIndex, processingId, frame, processingParams, processingUnit)

    /**
     * Called to prepare processing input frames.
     * @param captureParams Capture parameters.
     * @param pictureIndex Index of picture.
     * @param processingId Processing ID.
     * @param processingParams Parameters of processing.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, pictureIndex: Int, processingId: String, processingParams: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, pictureIndex, processingId, processingParams)

    /**
     * Called to prepare capture request for reprocessing.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param captureRequestBuilder Capture request builder.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult = super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)

    /**
     * Called when preview capture has been completed.
     * @param params Preview parameters.
     * @param request Capture request.
     * @param result Capture result.
     * @param state Preview state.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) = super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)

    /**
     * Called when processed picture has been received.
     * @param captureParams Capture parameters.
     * @param processingId Processing ID.
     * @param image Image.
     * @param extras Extras data.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)

    /**
     * Callback to release resources of capture decision.
     * @param previewParams Preview parameters.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) = super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)

    /**
     * Callback to release preview resources.
     * @param params Preview parameters.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) = super<PreviewCaptureHandler>.onReleasePreviewResources(params)

    /**
     * Called to release resources related to capture parameters.
     * @param params Capture parameters.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // The handle is only present when onPrepareCapturing enabled Quad-CFA for this capture.
        // The close extension is called on whatever is stored, including null when none was
        // requested. It ends the preview-as-postview request before the base handler releases its
        // own resources.
        val previewHandle = params.extras[EXTRA_REQUEST_PREVIEW_AS_POSTVIEW_HANDLE]
        previewHandle.close()
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }

    /**
     * Called to select active picture size.
     * @param outputStreams Output streams.
     * @param activePictureSize Used to return selected picture size.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult = super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)

    /**
     * Called to select capture request template.
     * @param device Current camera device.
     * @param params Capture parameters.
     * @param templateRef Used to return selected template.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)

    /**
     * Called to select preview capture request template.
     * @param device Current camera device.
     * @param params Preview parameters.
     * @param templateRef Used to return selected template.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)

    /**
     * Select preview streams.
     * @param device Camera device.
     * @param params Preview parameters.
     * @param availableStreams Available output streams.
     * @param selectedStreams Used to return selected streams.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)

    /**
     * Select number of picture frames to be captured.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param pictureIndex Index of capturing picture.
     * @param frameCountRef Used to return frame count.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, pictureIndex: Int, frameCountRef: Ref<Int>): OperationResult {
        // check capture parameters
        if (params.extras[EXTRA_IS_QCFA_ENABLED] ?: false != true) {
            return OperationResult.NONE
        }

        // select frame count
        frameCountRef.set(1)
        return OperationResult.SUCCEEDED
    }

    /**
     * Callback to select output streams for capturing.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param availableStreams Available output streams.
     * @param selectedStreams Selected output streams.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check capture parameters
        if (params.extras[EXTRA_IS_QCFA_ENABLED] ?: false != true) {
            return OperationResult.NONE
        }

        // remove preview stream
        return if (selectedStreams.removeIf { it -> it.isPreview || it.isYuvPreview }) OperationResult.SUCCEEDED else OperationResult.NONE
    }

    /**
     * Select reprocessing streams.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param availableStreams Available output streams.
     * @param selectedStreams Used to return reprocessing streams.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)

    /**
     * Called before sending preview request.
     * @param device Current camera device.
     * @param captureSession Current capture session.
     * @param params Preview parameters.
     * @param captureRequestBuilder Capture request builder.
     * @param captureRequests Capture requests.
     * @param captureCallback Capture callback.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, startPreviewAfterSentRequest: Boolean): OperationResult = super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, startPreviewAfterSentRequest)

    /**
     * Called to stop capturing.
     * @param handle Capture handle.
     * @param device Current camera device.
     * @param captureSession Current capture session.
     * @param params Capture parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)

    /**
     * Called to stop capturing for stopping preview.
     * @param device Current camera device.
     * @param params Capture parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)

    /**
     * Callback when preview is stopping.
     * @param params Preview parameters.
     */
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) = super<PreviewCaptureHandler>.onStoppingPreview(params)

    /**
     * Called to verify processed picture.
     * @param captureParams Capture parameters.
     * @param processingId Processing ID.
     * @param image Processed picture.
     * @param extras Extra parameters.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)

    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // get decision
        val suggestQcfa = data.getBoolean("IsQcfaSuggested", false)
        // The stored value is null until the first decision, so a first decision of false still
        // differs from it and is written and sent. This makes the stabilization key in the preview
        // request explicit from then on.
        val wasQcfaEnabled = previewParams.extras[EXTRA_IS_QCFA_ENABLED]
        // A new preview request is sent only when the decision changes, so repeated identical
        // decisions do not resend preview requests.
        if (wasQcfaEnabled != suggestQcfa) {
            previewParams.extras[EXTRA_IS_QCFA_ENABLED] = suggestQcfa
            // Re-sending the preview request makes the preview request builder run again, so the
            // new Quad-CFA state reaches the stabilization key.
            core.requestSendPreviewRequest(this as PreviewCaptureHandler)
        }
        // SUCCEEDED is returned whether or not the state changed, and the incoming result is not
        // inspected.
        return OperationResult.SUCCEEDED
    }
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, timestamp: Long, flags: Int): OperationResult {
        // A failure from the base handler stops processing here, and the postview start is not
        // enqueued. Any other base result continues, and NONE is returned afterwards.
        if (super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, index, localIndex, request, timestamp, flags) === OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // check QCFA
        if (params.extras[EXTRA_IS_QCFA_ENABLED] ?: false == true) {
            // With Quad-CFA on, no preview stream is captured alongside the picture. The postview
            // start is therefore enqueued here, at the picture frame's start timestamp, so
            // postview delivery still begins.
            core.enqueuePostviewFrameCaptureStart(params, request, timestamp)
        }
        return OperationResult.NONE
    }
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (params.extras[EXTRA_IS_QCFA_ENABLED] ?: false == true) {
            // The vendor snapshot key is written on every capture request, as 1 for Quad-CFA and 0
            // otherwise. A builder reused from an earlier Quad-CFA capture therefore never carries
            // the flag over.
            captureRequestBuilder.set(KEY_IS_QCFA_ENABLED, Int::class.javaObjectType, 1)
            return OperationResult.SUCCEEDED
        }
        // NONE is returned, but the key is still written explicitly as 0.
        captureRequestBuilder.set(KEY_IS_QCFA_ENABLED, Int::class.javaObjectType, 0)
        return OperationResult.NONE
    }
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check capture parameters
        if (params.targetPictureCount != 1) {
            return OperationResult.NONE
        }
        // check QCFA
        if (previewParams.extras[EXTRA_IS_QCFA_ENABLED] ?: false == true) {
            // Logged at warning level so the mode switch is visible in ordinary logs.
            Log.w(TAG, "onPrepareCapturing() - Enable Quad-CFA")
            params.extras[EXTRA_IS_QCFA_ENABLED] = true
            // Quad-CFA captures drop the preview streams, so a preview frame is requested as the
            // postview. The returned handle is kept in the capture extras so
            // onReleaseCaptureResources can close it.
            params.extras[EXTRA_REQUEST_PREVIEW_AS_POSTVIEW_HANDLE] = (core as OPCameraCore).requestPreviewFrameAsPostview()
        }
        // SUCCEEDED is returned for every single-picture capture, with or without Quad-CFA.
        return OperationResult.SUCCEEDED
    }
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // A null extra means no capture decision has arrived yet, so the stabilization key is left
        // unset. Once a decision is stored, preview stabilization is switched on (1) only while
        // Quad-CFA is enabled and off (0) otherwise.
        val enabled = params.extras[EXTRA_IS_QCFA_ENABLED]
        if (enabled != null) {
            // set optical stabilization according to Quad-CFA state
            captureRequestBuilder.set(KEY_IMAGE_OPTICAL_STABILIZATION_ON, Int::class.javaObjectType, if (enabled) 1 else 0)
        }
        // SUCCEEDED is returned even when nothing was set on the builder.
        return OperationResult.SUCCEEDED
    }

}
