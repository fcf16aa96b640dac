/*
 * Turns a vendor 2x2 JPEG upscale request flag on or off for each still capture, on cameras that
 * report support for it. A capture decision made during preview leaves QCFA and JPEG upscale
 * suggestions in the preview extras. For single-picture captures, onPrepareCapturing copies those
 * flags into the capture extras. onPrepareCaptureRequest then reads the capture extras, together
 * with the bokeh and full-picture-size interfaces, to write the upscale byte into the request.
 * These three steps must run in that order, because each one reads only what the previous step
 * stored. Every other callback is forwarded unchanged to OPCamera2Wrapper.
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
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.Extras
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * Only onPrepareCaptureRequest, onCaptureDecisionCompleted and onPrepareCapturing add behaviour
 * here. Every other override, onBind and onUnbind included, only calls the base implementation
 * with the same arguments.
 */
class OPJpegUpscaleCameraImpl private constructor(camera: Camera2) : OPCamera2Wrapper(camera), CaptureHandler, PreviewCaptureHandler, CaptureDecisionHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call selects the OPCamera2Wrapper implementation among the several
        // supertypes this class has.
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Also qualified, so binding goes through OPCamera2Wrapper; the wrapper keeps no binding
        // state of its own.
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }


    // Companion
    companion object {
        /**
         * Holds the latest upscale suggestion, first in the preview extras and then in the capture
         * extras. The boxed Boolean type lets a lookup yield null when the flag was never stored,
         * and every read compares against true.
         */
        private val EXTRA_IS_JPEG_UPSCALE_ENABLED = Camera.ExtraKey.create<Boolean>("OPJpegUpscaleCameraImpl.IsJpegUpscaleEnabled", Boolean::class.javaObjectType)
        /**
         * A true value here forces the upscale byte to 0 in onPrepareCaptureRequest, whatever the
         * other conditions are.
         */
        private val EXTRA_IS_QCFA_ENABLED = Camera.ExtraKey.create<Boolean>("OPJpegUpscaleCameraImpl.IsQcfaEnabled", Boolean::class.javaObjectType)
        /**
         * Vendor capture request key whose name is built from the shared prefix;
         * onPrepareCaptureRequest writes 1 to enable upscaling and 0 to disable it.
         */
        private val KEY_IS_JPEG_UPSCALE_ENABLED = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "IsJPEGUpscale2x2", Byte::class.javaObjectType)
        /**
         * Vendor characteristics key that is read only in Builder.build to decide whether this
         * wrapper is created at all.
         */
        private val KEY_IS_JPEG_UPSCALE_SUPPORTED = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "IsJPEGUpscale2x2Supported", Byte::class.javaObjectType)
    }

    // Camera interface builder
    class Builder : AbstractCameraInterfaceBuilder<OPJpegUpscaleCameraImpl>(OPJpegUpscaleCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        /**
         * Returning null means no wrapper for this camera. The builder's policy asks for creation
         * before preview starts, so the decision is made before any preview or capture callback
         * can run.
         */
        override fun build(camera: Camera): OPJpegUpscaleCameraImpl? {
            // The camera must be both a Camera2 and an OPCameraCore; a camera that is only one of
            // the two gets no wrapper.
            if (camera !is Camera2 || camera !is OPCameraCore)
                return null
            // A missing key falls back to 0 and counts as unsupported; any nonzero byte, for
            // example 1, lets construction go ahead.
            if (camera.characteristics.get(KEY_IS_JPEG_UPSCALE_SUPPORTED, 0.toByte()) == 0.toByte())
                return null
            // The constructor is private, so this builder is the only place an instance comes
            // from.
            return OPJpegUpscaleCameraImpl(camera)
        }

    }

    // Private properties
    private val bokehCamera by lazy { asInterface(BokehCamera::class.java) }
    /**
     * Like bokehCamera above, asInterface runs on the first read and its result, null included, is
     * reused afterwards. A null interface makes the safe calls in onPrepareCaptureRequest count as
     * not enabled and not dynamic.
     */
    private val fullPictureSizeCamera by lazy { asInterface(FullPictureSizeCamera::class.java) }

    // Capture handler callbacks
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: CaptureParams, captureIndex: Int, totalCaptureCount: Int, builder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // Request building is left to the base class; the upscale byte is set earlier, in
        // onPrepareCaptureRequest, on the builder that these requests are made from.
        return super.onBuildCaptureRequests(device, params, captureIndex, totalCaptureCount, builder, captureRequests)
    }
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, builder: CaptureRequestBuilder, outputRequests: MutableList<CaptureRequest>): OperationResult {
        return super.onBuildPreviewCaptureRequests(device, captureSession, params, builder, outputRequests)
    }
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, builder: CaptureRequestBuilder, outputCaptureRequest: Ref<CaptureRequest>): OperationResult {
        return super.onBuildReprocessCaptureRequest(device, params, builder, outputCaptureRequest)
    }
    /**
     * Runs on the camera device thread, unlike most callbacks here, and forwards the submission
     * unchanged.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(actionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams, builder: CaptureRequestBuilder, requests: List<List<CaptureRequest>>, callback: CameraCaptureSession.CaptureCallback): OperationResult {
        return super.onCapture(actionHandle, device, captureSession, params, builder, requests, callback)
    }
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) {
        super.onCaptureCompleted(params, result)
    }
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams): OperationResult {
        return super.onClosingCaptureSession(device, captureSession, params)
    }
    /**
     * Marked ThreadSafe and forwarded as is; the upscale flag does not change the estimated start
     * duration here.
     */
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: CaptureParams, captureRequests: List<List<CaptureRequest>>, outputDurationNs: Ref<Long>): OperationResult {
        return super.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, outputDurationNs)
    }
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: CaptureParams, frameCount: Int, captureRequest: CaptureRequest, captureResult: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        return super.onPictureCaptured(params, frameCount, captureRequest, captureResult, pictureId, picture, summary)
    }
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: CaptureParams, captureIndex: Int, captureCount: Int, captureResult: TotalCaptureResult, captureResultCompleting: Int): OperationResult {
        return super.onPictureFrameCaptureCompleteEnqueued(params, captureIndex, captureCount, captureResult, captureResultCompleting)
    }
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: CaptureParams, captureIndex: Int, captureCount: Int, captureRequests: CaptureRequest, captureDurationNs: Long, captureStarting: Int): OperationResult {
        return super.onPictureFrameCaptureStartEnqueued(params, captureIndex, captureCount, captureRequests, captureDurationNs, captureStarting)
    }
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: CaptureParams, pictureSequence: Int, frameCount: Int, captureRequest: CaptureRequest, captureResult: TotalCaptureResult, picture: Image, capturedFrameCount: Int): OperationResult {
        return super.onPictureFrameCaptured(params, pictureSequence, frameCount, captureRequest, captureResult, picture, capturedFrameCount)
    }
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: CaptureParams, captureRequest: CaptureRequest, captureResult: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        return super.onPictureReprocessed(params, captureRequest, captureResult, pictureId, picture)
    }
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: CaptureParams, captureIndex: Int, captureRequest: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        return super.onPostviewCaptured(params, captureIndex, captureRequest, postviewId, postview)
    }
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: CaptureParams, captureIndex: Int, captureRequest: CaptureRequest, captureDurationNs: Long): OperationResult {
        return super.onPostviewFrameCaptureStartEnqueued(params, captureIndex, captureRequest, captureDurationNs)
    }
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: CaptureParams, captureIndex: Int, captureRequest: CaptureRequest, frame: Image): OperationResult {
        return super.onPostviewFrameCaptured(params, captureIndex, captureRequest, frame)
    }
    /**
     * Preparing the decision is forwarded; this wrapper reads the decision's output only later, in
     * onCaptureDecisionCompleted.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: PreviewParams, previewCaptureResult: TotalCaptureResult, captureDecisionParams: Bundle, outputTag: Bundle): OperationResult {
        return super.onPrepareCaptureDecision(previewParams, previewCaptureResult, captureDecisionParams, outputTag)
    }
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewCaptureResult: TotalCaptureResult, processingParams: Bundle, captureDecisionTag: MutableSet<String>): OperationResult {
        return super.onPrepareCaptureDecisionProcessing(previewParams, previewCaptureResult, processingParams, captureDecisionTag)
    }
    /**
     * The byte is 1 only when QCFA is not true, bokeh is not enabled, and at least one of three
     * things holds: picture size is not dynamic, the upscale extra is true, or full picture size
     * is enabled. Otherwise the byte is 0. A null extra or a null interface counts as not true.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, builder: CaptureRequestBuilder): OperationResult {
        // check service mode
        if(onePlusCamera.isServiceMode){
            // In service mode the method leaves before the key is written, so the request carries
            // no upscale value from this wrapper and NONE is reported.
            return OperationResult.NONE
        }

        // set capture request params
        builder.set(KEY_IS_JPEG_UPSCALE_ENABLED, Byte::class.javaObjectType, (if (params.extras[EXTRA_IS_QCFA_ENABLED] != true && (bokehCamera?.isEnabled != true)
                && ((fullPictureSizeCamera?.isDynamicPictureSize != true) || params.extras[EXTRA_IS_JPEG_UPSCALE_ENABLED] == true
                || (fullPictureSizeCamera?.isEnabled == true))) 0x1.toByte() else 0x0.toByte()).toByte())
        // Worked cases. QCFA unset, no bokeh interface and no full-picture-size interface give 1.
        // Dynamic picture size on, full picture size off and no upscale extra give 0. QCFA true
        // gives 0 in every case. The method does not call the base implementation; it reports
        // SUCCEEDED itself.
        return OperationResult.SUCCEEDED
    }
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
    }
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, builder: CaptureRequestBuilder): OperationResult {
        return super.onPreparePreviewCaptureRequest(device, params, builder)
    }
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, builder: CaptureRequestBuilder): OperationResult {
        return super.onPrepareReprocessCaptureRequest(device, params, builder)
    }
    /**
     * Forwarded unchanged; the wrapper already exists at this point because the builder creates it
     * before preview starts.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(actionHandle: Handle, device: CameraDevice, params: PreviewParams): OperationResult {
        return super.onPrepareStartingPreview(actionHandle, device, params)
    }
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, outputResult: Extras) {
        super.onPreviewCaptureCompleted(params, request, result, outputResult)
    }
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: PreviewParams) {
        super.onReleaseCaptureDecisionResources(previewParams)
    }
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        super.onReleaseCaptureResources(params)
    }
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams) {
        super.onReleasePreviewResources(params)
    }
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(streams: MutableList<OutputStreamInfo>, outputPictureSize: Ref<Size>): OperationResult {
        return super.onSelectActivePictureSize(streams, outputPictureSize)
    }
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: CaptureParams, outputTemplate: Ref<Int>): OperationResult {
        return super.onSelectCaptureRequestTemplate(device, params, outputTemplate)
    }
    /**
     * Stream selection is left to the base class; upscaling is requested only through the vendor
     * key, not through a different stream.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, outputSelectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super.onSelectCaptureStreams(device, params, availableStreams, outputSelectedStreams)
    }
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: CaptureParams, frameCount: Int, outputFrameCount: Ref<Int>): OperationResult {
        return super.onSelectPictureFrameCount(device, params, frameCount, outputFrameCount)
    }
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: PreviewParams, outputTemplate: Ref<Int>): OperationResult {
        return super.onSelectPreviewCaptureRequestTemplate(device, params, outputTemplate)
    }
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: PreviewParams, availableStreams: MutableList<OutputStreamInfo>, outputSelectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super.onSelectPreviewStreams(device, params, availableStreams, outputSelectedStreams)
    }
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, outputSelectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super.onSelectReprocessCaptureStreams(device, params, availableStreams, outputSelectedStreams)
    }
    /**
     * Preview requests are forwarded untouched; the upscale byte is written only for still
     * captures in onPrepareCaptureRequest.
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, builder: CaptureRequestBuilder, requests: MutableList<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback, repeating: Boolean): OperationResult {
        return super.onSendPreviewRequest(device, captureSession, params, builder, requests, callback, repeating)
    }
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(actionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams): OperationResult {
        return super.onStopCapturing(actionHandle, device, captureSession, params)
    }
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: CaptureParams): OperationResult {
        return super.onStopCapturingForStoppingPreview(device, params)
    }
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: PreviewParams) {
        super.onStoppingPreview(params)
    }

    // Capture decision handler callbacks
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: PreviewParams, actionResult: OperationResult, result: Bundle, tag: Bundle): OperationResult {
        // Both flags are rewritten on every completed decision, and a missing bundle entry becomes
        // false. A suggestion from an earlier decision therefore does not survive a later one that
        // omits it.
        previewParams.extras[EXTRA_IS_QCFA_ENABLED] = result.getBoolean("IsQcfaSuggested", false)
        previewParams.extras[EXTRA_IS_JPEG_UPSCALE_ENABLED] = result.getBoolean("IsJpegUpscaleSuggested", false)
        // actionResult is not examined, so this method returns SUCCEEDED in every case once both
        // flags are stored.
        return OperationResult.SUCCEEDED
    }

    /**
     * Moves the preview-time suggestions into the capture extras, which are the only extras
     * onPrepareCaptureRequest reads.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(actionHandle: Handle, device: CameraDevice, previewParams: PreviewParams, captureParams: CaptureParams): OperationResult {
        // Captures that target any picture count other than 1 get NONE and no flags. For them,
        // onPrepareCaptureRequest sees QCFA as not true and the upscale extra as absent.
        if (captureParams.targetPictureCount != 1)
            return OperationResult.NONE
        // Only a true value is copied. A false or missing preview flag leaves the capture extra
        // unset, and later reads treat that as not true.
        if (previewParams.extras[EXTRA_IS_QCFA_ENABLED] == true)
            captureParams.extras[EXTRA_IS_QCFA_ENABLED] = true
        if (previewParams.extras[EXTRA_IS_JPEG_UPSCALE_ENABLED] == true)
            captureParams.extras[EXTRA_IS_JPEG_UPSCALE_ENABLED] = true
        // Reached for single-picture captures whether or not any flag was copied.
        return OperationResult.SUCCEEDED
    }
}
