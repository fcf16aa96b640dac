package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Range
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.calculateScalerCropRegion
import com.ixlalor.camera.next.media.Image

/**
 * Wrapper for features related to zoom.
 *
 * @param camera Original [Camera2] instance.
 * @param maxDigitalZoom Supported max digital zoom.
 *
 * @property disableHandles Set of disable handles.
 */
open class ZoomCameraImpl protected constructor(camera: Camera2, maxDigitalZoom: Float) : AbstractCamera2Wrapper(camera), ZoomCamera, PreviewCaptureHandler, CaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
    }


    /**
     * Builder for [ZoomCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<ZoomCameraImpl>(ZoomCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        /**
         * Build [ZoomCameraImpl] interface for given Camera.
         * @param camera Camera.
         * @return Built interface, or null if digital zoom is not supported.
         */
        override fun build(camera: Camera): ZoomCameraImpl? = when {
            // Only Camera2 devices expose the characteristics needed for digital zoom. For any
            // other camera, no interface is created.
            camera !is Camera2 -> null
            else -> {
                // Check maximum digital zoom value
                var maxDigitalZoom: Float = camera.characteristics[CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM] ?: 1.0f
                // A maximum zoom within 0.01 of 1.0 means the sensor cannot crop meaningfully. No
                // interface is built in that case, and callers receive null. A camera that does
                // not report the key gets the default of 1.0 and is treated the same way.
                if (Math.abs(maxDigitalZoom-1.0f) < 0.01)
                    // null here means the interface is absent. Callers should treat zoom as
                    // unsupported on this camera.
                    null
                else
                    ZoomCameraImpl(camera, maxDigitalZoom)
            }
        }
    }

    /**
     * Handle for disabling zoom action.
     */
    private inner class ZoomDisableHandle : Handle("ZoomDisableHandle") {
        /**
         * The flags passed to close are not used, and every close goes through the same enable
         * path.
         */
        override fun onClose(flags: Int) {
            // Closing the handle routes back to this instance. This means the handle's owner never
            // needs a reference to the camera wrapper in order to re-enable zoom.
            this@ZoomCameraImpl.enable(this)
        }
    }

    /**
     * Set of disable handles.
     */
    private val disableHandles = LinkedHashSet<ZoomDisableHandle>()

    /**
     * Initialize [ZoomCameraImpl] instance.
     */
    init {
        // The zoom range is fixed once, at creation, from the device's reported maximum. For
        // example, a maximum of 8.0 gives a range of 1.0 to 8.0. set() rejects any zoom outside
        // this range.
        setReadOnly(ZoomCamera.PROP_ZOOM_RANGE, Range(1.0f, maxDigitalZoom))
        // Every instance starts enabled. The only way to reach DISABLED is disable(), and the only
        // way back to ENABLED is closing the last handle.
        setReadOnly(ZoomCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
    }

    /**
     * Disable zoom action.
     * @param flags Flags.
     * @return [Handle] for enabling zoom action.
     * @see ZoomCamera.PROP_ENABLING_STATE
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        // disable() changes the handle set and a property, so it must run on the dependency thread
        // that owns them. enable() keeps the same rule.
        verifyAccess()

        // set state
        setReadOnly(ZoomCamera.PROP_ENABLING_STATE, EnablingState.DISABLED)

        // create handle
        val handle = ZoomDisableHandle()
        // Each call adds a new handle to the set, so disables are counted rather than toggled.
        // Zoom comes back only after every returned handle has been closed.
        this.disableHandles.add(handle)
        // Tracing only runs when the enabling-state feature flag is on. Normal disables do no
        // logging and capture no stack trace.
        if (ZoomCamera.FEATURE_TRACK_ENABLING_STATE.isTrue) {
            // The log reports the new handle and how many handles are open after adding it. For
            // example, a second disable logs 2 handle(s).
            Log.t(TAG, "disable() - Create $handle, ${this.disableHandles.size} handle(s)")
            // The stack trace shows who disabled zoom, which helps find handles that are never
            // closed.
            Log.printShortStackTrace(TAG)
        }

        // return handle
        return handle
    }

    /**
     * Called when building [CaptureRequest] for previewing.
     * @param device Camera device associated with the capture session.
     * @param captureSession Camera capture session.
     * @param params [Camera.PreviewParams] passed to startPreview() method.
     * @param captureRequestBuilder [CaptureRequestBuilder] used for building [CaptureRequest] for previewing.
     * @param captureRequests List to add built [CaptureRequest] for previewing to.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // return default behavior
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    /**
     * Called when building [CaptureRequest] for capturing.
     *
     * @param device Camera device to build [CaptureRequest] for.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param captureRequestBuilder [CaptureRequestBuilder] used for building [CaptureRequest].
     * @param captureRequests List to add built [CaptureRequest] instances to.
     *
     * @return [OperationResult] of this callback operation.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, count: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onBuildCaptureRequests(device, params, index, count, captureRequestBuilder, captureRequests)
    }

    /**
     * Called when building [CaptureRequest] for picture reprocessing.
     *
     * @param device Camera device to build [CaptureRequest] for.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param captureRequestBuilder [CaptureRequestBuilder] used for building [CaptureRequest].
     * @param captureRequestRef [Ref] used for get built [CaptureRequest].
     *
     * @return [OperationResult] of this callback operation.
     */
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)
    }

    /**
     * Called to capture picture(s).
     * @param captureActionHandle Handle to capture operation.
     * @param device Camera device.
     * @param captureSession Camera capture session.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param captureRequestBuilder [CaptureRequestBuilder].
     * @param captureRequests List of built [CaptureRequest] list.
     * @param captureCallback [CameraCaptureSession.CaptureCallback] to receive capture result.
     * @return [OperationResult].
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // perform default behavior
        return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }

    /**
     * Called when capture completed.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param result [OperationResult] of whole capture operation.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // This handler keeps no per-capture state, so completion only needs the default from
        // CaptureHandler.
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }

    /**
     * Called when closing capture session.
     * @param device Camera device.
     * @param captureSession Camera capture session.
     * @param params [Camera.PreviewParams] passed to startPreview() method.
     * @return [OperationResult].
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        // super
        return super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)
    }

    /**
     * Called to estimate duration from requesting capture of first frame to capturing started.
     *
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param captureRequests List of [CaptureRequest] list.
     * @param durationRef [Ref] to receive the estimated duration.
     *
     * @return [OperationResult].
     */
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
    }

    /**
     * Called when stopping preview.
     * @param params [Camera.PreviewParams] passed to startPreview() method.
     */
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        // call super
        super<PreviewCaptureHandler>.onStoppingPreview(params)
    }

    /**
     * Called when stopping capturing.
     * @param handle Handle to capturing operation.
     * @param device Camera device.
     * @param captureSession Camera capture session.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @return [OperationResult] of this callback.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)
    }

    /**
     * Called when picture related action(s) have been completed.
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param index Index of set of [CaptureRequest]s.
     * @param request [CaptureRequest] generated from [Camera.capture] method.
     * @param result [TotalCaptureResult] from camera device.
     * @param pictureId ID of captured picture.
     * @param picture Picture captured.
     * @param summary [CaptureSummary] to add additional summary.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        // call super
        return super<CaptureHandler>.onPictureCaptured(params, index, request, result, pictureId, picture, summary)
    }

    /**
     * Called when notified that frame capturing will be enqueued for completed.
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param index Index of set of [CaptureRequest]s.
     * @param frameIndex Index of frame capturing.
     * @param result [TotalCaptureResult] from camera device.
     * @param flags Combination of bit flags to describe frame content.
     * @return [OperationResult].
     *
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, frameIndex: Int, result: TotalCaptureResult, flags: Int): OperationResult {
        // The frame-enqueued notification needs no zoom handling. It passes straight through to
        // the CaptureHandler default.
        return super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, index, frameIndex, result, flags)
    }

    /**
     * Called when notified that frame capturing will be started
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param index Index of set of [CaptureRequest]s.
     * @param frameIndex Index of frame capturing.
     * @param request Request for frame capturing.
     * @param timestamp Timestamp of this callback.
     * @param flags Flags.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, frameIndex: Int, request: CaptureRequest, timestamp: Long, flags: Int): OperationResult {
        // call super
        return super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, index, frameIndex, request, timestamp, flags)
    }

    /**
     * Called when picture frame captured.
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param index Index of set of [CaptureRequest]s.
     * @param frameIndex Index of frame capturing.
     * @param request [CaptureRequest] generated from [Camera.capture] method.
     * @param result [TotalCaptureResult] from camera device.
     * @param frame Picture frame.
     * @param flags Combination of bit flags to describe frame content.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, frameIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        // call super
        return super<CaptureHandler>.onPictureFrameCaptured(params, index, frameIndex, request, result, frame, flags)
    }

    /**
     * Called when picture reprocessed.
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param request [CaptureRequest] generated from [Camera.capture] method.
     * @param result [TotalCaptureResult] from camera device.
     * @param pictureId ID of input picture.
     * @param picture Input picture.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        // call super
        return super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)
    }

    /**
     * Called when post-view of picture captured.
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param index Index of set of [CaptureRequest]s.
     * @param request [CaptureRequest] generated from [Camera.capture] method.
     * @param postviewId ID of post-view.
     * @param postview Captured post-view picture.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        // call super
        return super<CaptureHandler>.onPostviewCaptured(params, index, request, postviewId, postview)
    }

    /**
     * Called when notified that frame capturing will be started.
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param index Index of set of [CaptureRequest]s.
     * @param request [CaptureRequest].
     * @param timestamp Timestamp of this callback.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, timestamp: Long): OperationResult {
        // call super
        return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)
    }

    /**
     * Called when post-view frame captured.
     * @param params [Camera.CaptureParams] passed to [Camera.capture] method.
     * @param index Index of set of [CaptureRequest]s.
     * @param request [CaptureRequest] generated from [Camera.capture] method.
     * @param frame Picture frame.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult {
        // call super
        return super<CaptureHandler>.onPostviewFrameCaptured(params, index, request, frame)
    }

    /**
     * Called to prepare [CaptureSummary] for generated [CaptureRequest] instance.
     * @param device Camera device.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param captureRequest [CaptureRequest] of the summary.
     * @param summaryBuilder Summary for [CaptureRequest].
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // call super
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
    }

    /**
     * Called to prepare for capturing.
     * @param handle Handle to capture operation.
     * @param device Camera device.
     * @param previewParams [Camera.PreviewParams] used for current preview session.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)
    }

    /**
     * Called to prepare [CaptureRequest] for reprocessing.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param captureRequestBuilder [CaptureRequestBuilder] used for building [CaptureRequest].
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)
    }

    /**
     * Called to prepare for starting preview.
     * @param handle Handle to prepare operation.
     * @param device Camera device.
     * @param params [Camera.PreviewParams] passed to [Camera.startPreview] method.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // return default behavior
        return super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)
    }

    /**
     * Called when preview capture completed.
     * @param params [Camera.PreviewParams] passed to [Camera.startPreview] method.
     * @param request [CaptureRequest].
     * @param result [TotalCaptureResult].
     * @param state [Camera.Extras] of camera state.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // call super
        super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)
    }

    /**
     * Called to release resources used for capturing.
     * @param params [Camera.CaptureParams] passed to capture() method.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // return default behavior
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }

    /**
     * Called to release resources used for preview.
     * @param params [Camera.PreviewParams] passed to startPreview() method.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // return default behavior
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }

    /**
     * Called to select active picture size for capturing.
     * @param outputStreams List of available [OutputStreamInfo].
     * @param activePictureSize [Ref] to receive selected active picture size.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
    }

    /**
     * Called to select [CaptureRequest] template for capture operation.
     * @param device Camera device.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param templateRef [Ref] to receive template ID.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)
    }

    /**
     * Called to select output stream set.
     * @param device Camera device.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param availableStreams List of available output streams.
     * @param selectedStreams List to receive selected streams.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Called to select count of [CaptureRequest] frames to capture for picture(s).
     *
     * @param device Camera device.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param index Index of picture(set of [CaptureRequest]s on same [CaptureParams]) to capture.
     * @param frameCountRef [Ref] to receive frame count of [CaptureRequest] to captured.
     *
     * @return [OperationResult] of this callback operation.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onSelectPictureFrameCount(device, params, index, frameCountRef)
    }

    /**
     * Called to select [CaptureRequest] template for previewing.
     * @param device Camera device.
     * @param params [Camera.PreviewParams] passed to startPreview() method.
     * @param templateRef [Ref] to receive template ID.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        // return default behavior
        return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }

    /**
     * Called to select output stream set for preview.
     * @param device Camera device.
     * @param params [Camera.PreviewParams] passed to startPreview() method.
     * @param availableStreams List of available output streams.
     * @param selectedStreams List to receive selected streams.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // return default behavior
        return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Called to select reprocess capture streams.
     * @param device Camera device.
     * @param params [Camera.CaptureParams] passed to capture() method.
     * @param availableStreams List of available output streams.
     * @param selectedStreams List to receive selected streams.
     * @return [OperationResult].
     */
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Called to send request for preview.
     * @param device Camera device.
     * @param captureSession Camera capture session.
     * @param params [Camera.PreviewParams] passed to startPreview() method.
     * @param captureRequestBuilder [CaptureRequestBuilder].
     * @param captureRequests List of built [CaptureRequest]s for preview.
     * @param captureCallback [CameraCaptureSession.CaptureCallback] to receive captured preview frames.
     * @param repeating Whether repeating request is required.
     * @return [OperationResult].
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, repeating: Boolean): OperationResult {
        // return default behavior
        return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, repeating)
    }

    /**
     * Called to stop capturing when stopping preview.
     * @param device Camera device.
     * @param params [Camera.CaptureParams] the capturing passed to capture() method.
     * @return [OperationResult] of this callback.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult {
        // return default behavior
        return super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)
    }

    /**
     * Set value to camera property.
     * @param key Key of property.
     * @param value New value.
     * @return Whether property value has been changed or not.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // check key
        if (key != ZoomCamera.PROP_ZOOM)
            // Every property other than PROP_ZOOM goes straight to the base class. It skips the
            // enabled check and the range check, and does not trigger a preview request.
            return super.set(key, value)

        // check state
        verifyAccess()
        // While zoom is disabled, a zoom change is dropped without error and reported as
        // unchanged. The stored zoom and the preview both keep their earlier values.
        if (!this.isEnabled)
            // Returning false here means the change was not applied. It does not mean that the
            // value was invalid.
            return false

        // set value
        val zoom = value as Float
        // The cast assumes that PROP_ZOOM carries a Float. A value outside the fixed zoom range
        // throws an exception instead of being clamped, so callers must check it against zoomRange
        // first.
        if (!this.zoomRange.contains(zoom))
            throw IllegalArgumentException("Unsupported digital zoom : $zoom")
        // The zoom property changes only when the base class reports an actual change. A new
        // preview request is queued only in that case, so setting the same zoom again sends
        // nothing to the device and returns false.
        if (super.set(key,value)) {
            // The preview request builder calls onPreparePreviewCaptureRequest, which reads the
            // zoom property. Because of that, this request has to be queued after super.set has
            // stored the new value, or the preview would crop with the old zoom.
            this.core.requestSendPreviewRequest(this)
            // Reaching this line means the value changed and a preview refresh has been queued.
            return true
        }
        // The value is within range but equal to the current zoom, so there was nothing to apply.
        return false
    }

    /**
     * Change the camera zoom continuously.
     * @param step Zoom change step.
     * @return Handle to cancel the continuous zoom change.
     */
    @AccessOnDependencyThread
    override fun requestContinuousZoomChange(step: Int): Handle? {
        // Continuous zoom uses the default from ZoomCamera. The explicit super target is needed
        // because several inherited interfaces are combined in this class.
        return super<ZoomCamera>.requestContinuousZoomChange(step)
    }

    /**
     * Called when preparing capture request for capturing.
     * @param device CameraDevice of the session.
     * @param params Capturing parameters.
     * @param captureRequestBuilder Capture request builder.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (this.isDisabled)
            // When zoom is disabled, the crop region is left untouched, so the request keeps
            // whatever crop region the builder already had. NONE tells the caller this handler
            // made no change.
            return OperationResult.NONE

        // setup SCALER_CROP_REGION
        setupScalerCropRegion(captureRequestBuilder, get(ZoomCamera.PROP_ZOOM))

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when building preview capture request.
     * @param device CameraDevice of the session.
     * @param params Preview parameters.
     * @param captureRequestBuilder Capture request builder.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (this.isDisabled)
            // This behaves the same way as the capture path. A disabled zoom leaves the preview's
            // crop region unset by this handler and reports NONE.
            return OperationResult.NONE

        // setup SCALER_CROP_REGION
        setupScalerCropRegion(captureRequestBuilder, this.zoom)

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Enable zoom action.
     */
    @AccessOnDependencyThread
    private fun enable(handle: ZoomDisableHandle) {
        // A handle may be closed from anywhere, but the set and the property may only be touched
        // on the dependency thread. This check enforces that.
        verifyAccess()

        // remove from list
        if (!this.disableHandles.remove(handle))
            // An unknown handle, or one already removed, is ignored here. Closing a handle twice
            // therefore cannot enable zoom again or send an extra preview request.
            return
        // The same feature flag controls tracing here. Nothing is logged when closing an unknown
        // handle, because that case returned earlier.
        if (ZoomCamera.FEATURE_TRACK_ENABLING_STATE.isTrue) {
            // The count is taken after removal, so it shows how many disables still keep zoom off.
            Log.t(TAG, "enable() - Remove $handle, remaining ${this.disableHandles.size} handle(s)")
            // The stack trace identifies who closed the handle, so it can be matched with the
            // trace recorded when the handle was created in disable().
            Log.printShortStackTrace(TAG)
        }

        // check remaining handles
        if (!this.disableHandles.isEmpty())
            // While any handle is still open, zoom stays disabled. For example, with two handles
            // open, closing one leaves one remaining, so the state stays DISABLED and no preview
            // request is sent.
            return

        // set property
        setReadOnly(ZoomCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)

        // send preview request
        this.core.requestSendPreviewRequest(this)
    }


    /**
     * Apply zoom config to specific capture request builder.
     * @param captureRequestBuilder Specific capture request builder.
     * @param digitalZoom Specific zoom config value.
     */
    @AccessOnDependencyThread
    private fun setupScalerCropRegion(captureRequestBuilder: CaptureRequestBuilder, digitalZoom: Float) {
        // The crop rectangle is derived from the active sensor area and the zoom factor by
        // calculateScalerCropRegion. The preview path passes the current zoom and the capture path
        // passes PROP_ZOOM, so both crop the same way for the same zoom value.
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java, this.calculateScalerCropRegion(this.activeSensorSize, digitalZoom))
    }
}
