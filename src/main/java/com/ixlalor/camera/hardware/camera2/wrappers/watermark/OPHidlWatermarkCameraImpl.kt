/*
 * Adds a watermark feature to a Camera2 camera by extending OPSimpleFeatureCamera under the name
 * "Watermark" and also implementing WatermarkCamera, CaptureHandler and PreviewCaptureHandler.
 * Apart from onCheckSupportingState, which always answers true, every override passes its
 * arguments unchanged to one named supertype, so the class adds no capture or preview behaviour of
 * its own. Binding and unbinding go to OPSimpleFeatureCamera, capture-path callbacks go to
 * CaptureHandler and preview-path callbacks go to PreviewCaptureHandler, and the qualified
 * super<...> form fixes which of them runs. The class holds no per-instance state; its only field
 * is a lazily started worker thread in the companion object, shared by all instances.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.watermark

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.hardware.camera2.wrappers.OPSimpleFeatureCamera
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.WatermarkCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image

/**
 * Watermark camera feature; capture and preview handling use the default handler behaviour.
 */
class OPHidlWatermarkCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "Watermark"), WatermarkCamera, CaptureHandler, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only the base class unbinding runs, with no extra cleanup, because this class keeps no
        // per-instance state of its own to release.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only the base class binding runs; nothing in this override attaches the object as a
        // capture or preview handler, so any such hookup happens outside it.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    /**
     * Companion members belong to the class, not to an instance, so every
     * OPHidlWatermarkCameraImpl sees the same WORKER_THREAD.
     */
    companion object {
        /**
         * The by lazy delegate creates and starts the thread on the first read of WORKER_THREAD,
         * not when the class loads, and lazy's default synchronized mode makes concurrent first
         * reads still produce a single thread.
         */
        private val WORKER_THREAD by lazy { HandlerThread.createAndStart("OPHidlWatermarkCameraImpl.WORKER") }
    }

    /**
     * The same captureRequests list goes to the CaptureHandler default, so any requests it adds
     * are what the caller sees afterwards; both template ints pass through untouched.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, recommendedCaptureTemplate: Int, recommendedZslCaptureTemplate: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildCaptureRequests(device, params, recommendedCaptureTemplate, recommendedZslCaptureTemplate, captureRequestBuilder, captureRequests)

    /**
     * Preview requests come from the PreviewCaptureHandler default rather than CaptureHandler, and
     * the caller's mutable list is handed on as the same object.
     */
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)

    /**
     * captureRequestRef is passed on as the same object, so whatever the default stores in it is
     * what the caller reads back.
     */
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)

    /**
     * Unlike the build callbacks this one is annotated for the camera device thread; the list of
     * request lists and captureCallback reach the default unchanged.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult = super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)

    /**
     * The return type comes from the expression body, so it matches whatever the CaptureHandler
     * default returns.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) = super<CaptureHandler>.onCaptureCompleted(params, result)

    /**
     * Session teardown for preview goes to PreviewCaptureHandler; the result the caller gets is
     * exactly that default's OperationResult.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult = super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)

    /**
     * This is the only override annotated ThreadSafe; it needs no locking here because it touches
     * no state of this class, and durationRef is passed on as the same object for the default to
     * fill.
     */
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult = super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)

    /**
     * summary may be null and is forwarded as it is, null included, so null handling is left to
     * the CaptureHandler default.
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, pictureName: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult = super<CaptureHandler>.onPictureCaptured(params, pictureName, request, result, pictureId, picture, summary)

    /**
     * requestIndex, requestId and frameCount are passed through without any range check here.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, requestIndex: Int, requestId: Int, result: TotalCaptureResult, frameCount: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, requestIndex, requestId, result, frameCount)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, requestIndex: Int, requestId: Int, request: CaptureRequest, timestamp: Long, frameCount: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, requestIndex, requestId, request, timestamp, frameCount)

    /**
     * The frame Image is handed on as received; this class neither reads nor closes it, so what
     * happens to the image is up to the default.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, requestIndex: Int, requestId: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, frameCount: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptured(params, requestIndex, requestId, request, result, frame, frameCount)

    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult = super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)

    /**
     * Postview callbacks, like the picture ones, go to CaptureHandler, not PreviewCaptureHandler.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, requestIndex: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult = super<CaptureHandler>.onPostviewCaptured(params, requestIndex, request, postviewId, postview)

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, requestIndex: Int, request: CaptureRequest, timestamp: Long): OperationResult = super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, requestIndex, request, timestamp)

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, requestIndex: Int, request: CaptureRequest, frame: Image): OperationResult = super<CaptureHandler>.onPostviewFrameCaptured(params, requestIndex, request, frame)

    /**
     * summaryBuilder is the caller's own builder, so anything the default puts into it shows up in
     * the summary the caller builds.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) = super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

    /**
     * Both previewParams and params are forwarded, so the capture preparation default gets the
     * current preview settings together with the capture settings.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)

    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult = super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)

    /**
     * state is forwarded as the same Camera.Extras object, so changes the default makes to it
     * reach the caller.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) = super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)

    /**
     * Nothing of this class is released here; only the CaptureHandler default's release runs.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) = super<CaptureHandler>.onReleaseCaptureResources(params)

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) = super<PreviewCaptureHandler>.onReleasePreviewResources(params)

    /**
     * activePictureSize is passed as the same Ref and outputStreams as the same list, so the
     * chosen size is whatever the default leaves in the Ref.
     */
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult = super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)

    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)

    /**
     * availableStreams and selectedStreams are the caller's own mutable lists, so the streams the
     * default adds to selectedStreams are the ones the caller keeps.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)

    /**
     * frameCountRef is forwarded untouched, so the frame count per picture is decided entirely by
     * the CaptureHandler default.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, pictureName: Int, frameCountRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectPictureFrameCount(device, params, pictureName, frameCountRef)

    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)

    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)

    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)

    /**
     * isCascade is passed through unchanged along with captureCallback, so this class has no
     * influence on how preview requests are sent.
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, isCascade: Boolean): OperationResult = super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, isCascade)

    /**
     * Stopping a capture runs on the camera device thread like onCapture, and the handle is the
     * caller's, passed on as is.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)

    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)

    /**
     * Unlike onStopCapturingForStoppingPreview, which goes to CaptureHandler, this preview stop
     * notice goes to PreviewCaptureHandler.
     */
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) = super<PreviewCaptureHandler>.onStoppingPreview(params)

    /**
     * A block body here in place of an expression body, yet the effect matches the other
     * overrides: a plain forward to CaptureHandler.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)
    }

    /**
     * The preview counterpart of the override above, forwarding to PreviewCaptureHandler with the
     * same builder object.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<PreviewCaptureHandler>.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
    }

    /**
     * Returns true without checking the camera or its state, so this feature reports itself
     * supported whatever camera it is bound to.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true

}
