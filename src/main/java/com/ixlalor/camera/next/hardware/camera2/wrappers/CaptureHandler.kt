package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.media.Image

/**
 * Interface for Camera2 wrapper module which is used to handle capturing result and performing capture action.
 */
interface CaptureHandler : Camera2Wrapper {

    // Public methods.
    /**
     * Called to build capture requests for capture action.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param frameCount Total frame count in a single picture.
     * @param captureRequestBuilder [CaptureRequest.Builder] for building normal and reprocess capture request.
     * @param captureRequests List to receive built [CaptureRequest]s.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>) : OperationResult = OperationResult.NONE
    
    /**
     * Called to build reprocess capture request for reprocess action.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param captureRequestBuilder [CaptureRequest.Builder] for building normal and reprocess capture request.
     * @param captureRequestRef Built reprocess [CaptureRequest].
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>) : OperationResult = OperationResult.NONE
    
    /**
     * Check whether capture request was built successfully or not. Can be used to override capture request.
     * @param captureActionHandle Capture handle.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param captureSession [CameraCaptureSession]
     * @param params Capturing parameters.
     * @param captureRequestBuilder [CaptureRequest.Builder] for building reprocess capture requests.
     * @param captureRequests Built capture requests.
     * @param captureCallback [CameraCaptureSession.CaptureCallback] for capture requests.
     * @return [OperationResult].
     */
    @AccessOnCameraDeviceThread
    fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback) : OperationResult = OperationResult.NONE
    
    /**
     * Get called when picture capturing completed or failed.
     * @param params Capture parameters.
     * @param result [OperationResult] of capturing.
     */
    @AccessOnDependencyThread
    fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) { }
    
    /**
     * Estimate the duration between capture start and first picture frame callback.
     * @param params Capturing parameters.
     * @param captureRequests Built capture requests.
     * @param durationRef Estimated duration.
     * @return [OperationResult].
     */
    @ThreadSafe
    fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>) : OperationResult = OperationResult.NONE
    
    /**
     * Get called after picture captured.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param request Capture request.
     * @param result Capture result.
     * @param pictureId Capture ID of current picture.
     * @param picture [Image].
     * @param summary [CaptureSummary].
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?) : OperationResult = OperationResult.NONE
    
    /**
     * Get called all picture frame capture completed callback call enqueued.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param localIndex Frame index in single picture. (0 : Total stream count - 1)
     * @param result Capture result.
     * @param flags Capture flags.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int, result: TotalCaptureResult, flags: Int) : OperationResult = OperationResult.NONE
    
    /**
     * Get called all picture frame capture start callback call enqueued.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param localIndex Frame index in single picture. (0 : Total stream count - 1)
     * @param request Capture request.
     * @param timestamp Timestamp in ns.
     * @param flags Capture flags.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, timestamp: Long, flags: Int) : OperationResult = OperationResult.NONE
    
    /**
     * Get the picture frame captured.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param localIndex Frame index in single picture. (0 : Total stream count - 1)
     * @param request Capture request.
     * @param result Capture result.
     * @param frame [Image].
     * @param flags Capture flags.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int) : OperationResult = OperationResult.NONE
    
    /**
     * Get called after intermediate picture reprocessed.
     * @param params Capture parameters set by caller.
     * @param request Capture request.
     * @param result Capture result.
     * @param pictureId Capture ID of current picture.
     * @param picture Intermediate [Image].
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image) : OperationResult = OperationResult.NONE
    
    /**
     * Get called after postview captured.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param request Capture request.
     * @param postviewId Capture ID of current postview.
     * @param postview Postview [Image].
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image) : OperationResult = OperationResult.NONE
    
    /**
     * Get called all postview frame capture start callback call enqueued.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param request Capture request.
     * @param timestamp Timestamp in ns.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, timestamp: Long) : OperationResult = OperationResult.NONE
    
    /**
     * Get the postview frame be captured.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param request Capture request.
     * @param frame [Image].
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image) : OperationResult = OperationResult.NONE
    
    /**
     * Called to prepare capture request.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param captureRequestBuilder [CaptureRequest.Builder] for building normal and reprocess capture request.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder) : OperationResult = OperationResult.NONE
    
    /**
     * Prepare data into built capture summary.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param captureRequest Built capture request for capture action.
     * @param summaryBuilder [CaptureSummary.Builder] for building capture summary.
     */
    @AccessOnDependencyThread
    fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) { }
    
    /**
     * Called to prepare capturing.
     * @param handle Handle provided by [Camera].
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param previewParams Preview parameters set by caller.
     * @param params Capture parameters set by caller.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams) : OperationResult = OperationResult.NONE
    
    /**
     * Called to prepare reprocess capture request.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param captureRequestBuilder [CaptureRequest.Builder] for building normal and reprocess capture request.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder) : OperationResult = OperationResult.NONE
    
    /**
     * Called to release resources used for capturing.
     * @param params [Camera.CaptureParams] used for capturing.
     */
    @AccessOnDependencyThread
    fun onReleaseCaptureResources(params: Camera.CaptureParams) { }
    
    /**
     * Select active picture size for stream format.
     * @param outputStreams Prepared output streams.
     * @param activePictureSize [Size] selected by implementation.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>) : OperationResult = OperationResult.NONE
    
    /**
     * Called to select capture request template.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param templateRef Capture request template.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>) : OperationResult = OperationResult.NONE
    
    /**
     * Select stream format before building capture request.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param availableStreams Available streams or existing streams for submiting.
     * @param selectedStreams Streams to be submited.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) : OperationResult = OperationResult.NONE
    
    /**
     * Select picture frame count for next picture at [index].
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param index Picture index. (Total picture count - remaining picture count)
     * @param frameCountRef Picture frame count for specific picture index.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>) : OperationResult = OperationResult.NONE
    
    /**
     * Select stream format before building reprocess request.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @param availableStreams Available streams or existing streams for submiting.
     * @param selectedStreams Streams to be submited.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) : OperationResult = OperationResult.NONE
    
    /**
     * Called to stop capturing.
     * @param handle Capture handle.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param captureSession Current capture session.
     * @param params Capture parameters set by caller.
     * @return [OperationResult].
     */
    @AccessOnCameraDeviceThread
    fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams) : OperationResult = OperationResult.NONE
    
    /**
     * Called to stop capturing when stopping preview.
     * @param device [CameraDevice] provided by underlying camera device from Android framework.
     * @param params Capture parameters set by caller.
     * @return [OperationResult].
     */
    @AccessOnCameraDeviceThread
    fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams) : OperationResult = OperationResult.NONE
    

    // Override methods.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Forwards to the Camera2Wrapper default so binding behaviour stays exactly as inherited.
        // This override adds no work of its own. Implementations that override onBind again should
        // still call super so the inherited binding steps run. Every hook in this interface has a
        // default body that returns OperationResult.NONE or does nothing. An implementation
        // therefore only needs to override the callbacks it takes part in.
        super<Camera2Wrapper>.onBind(wrappedCamera)
    }
    
    /**
     * Unbinding runs on the dependency thread, like binding and most capture callbacks. onCapture,
     * onStopCapturing and onStopCapturingForStoppingPreview are the exceptions: they run on the
     * camera device thread. onEstimateFirstPictureFrameCaptureStartDuration is marked thread safe,
     * so it may be called from either thread and must not rely on state guarded by one of them.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Forwards to the Camera2Wrapper default, mirroring onBind. Release any capture state the
        // wrapper still holds before calling this, so nothing keeps using the camera after
        // unbinding.
        super<Camera2Wrapper>.onUnbind(wrappedCamera)
    }
}
