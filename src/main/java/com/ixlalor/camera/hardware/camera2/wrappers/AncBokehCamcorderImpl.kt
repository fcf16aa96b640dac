/*
 * Adds a video-recording mode for rear, non-secondary camera2 devices that passes each preview
 * frame between GL textures through HumanEffectBokehApi. Setting PROP_IS_CAMCORDER_ENABLED to true
 * registers this object as the core's preview filter. The filter callbacks then load the model
 * from a raw resource, process frames, and release the engine. During stream setup, the preview
 * buffer is sized to the video size and a video stream whose frames are thrown away is added. The
 * session type comes from a feature value. The same stabilization and fixed-FPS settings are
 * written into the session parameters and into every preview and capture request. Most capture,
 * decision and processing callbacks are forwarded unchanged to one named supertype implementation.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.os.SystemClock
import android.util.Range
import android.util.Size

import com.anc.humansdk.HumanEffectBokehApi
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.R
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.camcorder.AbstractDirectPreviewOutputCamcorder
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.media.HardwareBufferImageReader
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.gl.Texture2D
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

/**
 * Combines the direct-preview camcorder base with several capture and stream handler interfaces.
 * Each interface callback that this class does not customise is overridden only to forward to one
 * chosen supertype's version.
 */
class AncBokehCamcorderImpl(camera: Camera2) : AbstractDirectPreviewOutputCamcorder(camera),
        AppPictureProcessingCaptureHandler, BokehCamcorder, CaptureHandler, CaptureDecisionHandler,
        GLPreviewFilter, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only forwards to the camcorder base class; this class adds no work of its own when
        // unbinding.
        super<AbstractDirectPreviewOutputCamcorder>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only forwards to the camcorder base class; this class adds no work of its own when
        // binding.
        super<AbstractDirectPreviewOutputCamcorder>.onBind(wrappedCamera)
    }


    companion object {
        /**
         * Minimum gap in milliseconds between two timing logs from onFilterPreview, which keeps
         * the log to at most one line every 3 seconds.
         */
        private var DURATION_DUMP_FILTER_PREVIEW = 3000L
        /**
         * When true, applyCaptureRequest turns the standard video stabilization mode on; otherwise
         * it forces the mode off.
         */
        private val FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION = Feature.create("AncBokehCamcorder.EnableStandardVideoStabilization")
        /**
         * Checked by Builder; when false, no instance is created for any camera.
         */
        private val FEATURE_IS_ENABLED = Feature.create("AncBokehCamcorder.IsEnabled")
        /**
         * Supplies the session type that onSelectCaptureSessionType both sets and requires.
         */
        private val FEATURE_SESSION_TYPE = Feature.create("AncBokehCamcorder.SessionType")
        /**
         * When false, Builder rejects cameras whose lens type is MULTIPLE.
         */
        private val FEATURE_USE_MULTI_LENS = Feature.create("AncBokehCamcorder.UseMultiLenses")
    }

    /**
     * Always false, so discrete zoom cannot be changed while preview is running in this mode.
     */
    @ThreadSafe
    override val canSetDiscreteZoomWhenPreviewActive: Boolean
        get() = false

    /**
     * Created in onPrepareStreams and owned here until onReleasePreviewResources drops its images,
     * releases it and clears the field.
     */
    private var dummyVideoImageReader: HardwareBufferImageReader? = null
    /**
     * Obtained from core.disablePreviewFrameCallback() when the camcorder is enabled and closed
     * when it is disabled. It is only requested while it is still invalid, so repeated enables do
     * not stack handles.
     */
    private var disablePreviewFrameCallbackHandle = Handle.INVALID
    /**
     * Returned by core.requestPreviewFilter(this) on enable and closed on disable; the close
     * result is stored back so the field does not keep a closed handle.
     */
    private var previewFilterHandle = Handle.INVALID
    /**
     * The SystemClock.elapsedRealtime() value of the last timing log in onFilterPreview. Starting
     * at 0 means the first processed frame is logged.
     */
    private var lastDumpFilterPreviewTime = 0L
    /**
     * Always empty, which matches canSetDiscreteZoomWhenPreviewActive being false.
     */
    @ThreadSafe
    override val supportedDiscreteZoomFactors: List<Float>
        get() = emptyList()

    /**
     * Forwards unchanged to the CaptureHandler implementation, naming it explicitly among the
     * several supertypes. The one-line overrides that follow work the same way, each picking
     * CaptureHandler, CaptureDecisionHandler, AppPictureProcessingCaptureHandler or
     * StreamConfigSelector.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult = super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)

    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, orientation: Int, captureRequestTemplate: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildCaptureRequests(device, params, orientation, captureRequestTemplate, captureRequestBuilder, captureRequests)

    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)

    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)

    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) = super<CaptureHandler>.onCaptureCompleted(params, result)

    /**
     * Decision preparation and completion stay with CaptureDecisionHandler; only
     * onPrepareCaptureDecisionProcessing below adds the bokeh unit.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult = super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)

    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult = super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)

    /**
     * Memory estimation and the processed-picture callbacks come from
     * AppPictureProcessingCaptureHandler, not CaptureHandler.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult = super<AppPictureProcessingCaptureHandler>.onEstimatePictureProcessingMemoryUsage(params, availableStreams, estimatedBytesRef)

    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, captureId: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult = super<CaptureHandler>.onPictureCaptured(params, captureId, request, result, pictureId, picture, summary)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, captureId: Int, frameIndex: Int, result: TotalCaptureResult, bracketingFrameIndex: Int) = super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, captureId, frameIndex, result, bracketingFrameIndex)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, captureId: Int, frameIndex: Int, request: CaptureRequest, timestamp: Long, bracketingFrameIndex: Int) = super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, captureId, frameIndex, request, timestamp, bracketingFrameIndex)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, captureId: Int, frameIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, bracketingFrameIndex: Int) = super<CaptureHandler>.onPictureFrameCaptured(params, captureId, frameIndex, request, result, frame, bracketingFrameIndex)

    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, resultCode: Int, extras: Bundle) = super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, resultCode, extras)

    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image) = super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)

    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, captureId: Int, request: CaptureRequest, postviewId: String, postview: Image) = super<CaptureHandler>.onPostviewCaptured(params, captureId, request, postviewId, postview)

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, captureId: Int, request: CaptureRequest, timestamp: Long) = super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, captureId, request, timestamp)

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, captureId: Int, request: CaptureRequest, frame: Image) = super<CaptureHandler>.onPostviewFrameCaptured(params, captureId, request, frame)

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult = super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)

    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) = super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult = super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)

    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, flags: Int, processingId: String, processingParams: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, flags, processingId, processingParams)

    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)

    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)

    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) = super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)

    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) = super<CaptureHandler>.onReleaseCaptureResources(params)

    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult = super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)

    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)

    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)

    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, captureId: Int, frameCountRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectPictureFrameCount(device, params, captureId, frameCountRef)

    /**
     * Picture format and preview-callback size come from StreamConfigSelector, while the preview
     * buffer size is overridden further down.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult = super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)

    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult = super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)

    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)

    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)

    /**
     * Creates an instance only for a camera that passes every check in order. It must be a Camera2
     * that is also an OPCameraCore and not special-mode-only. The feature must be enabled, the
     * camera must not face front, its role must not be SECONDARY, and a multi-lens camera is
     * accepted only when FEATURE_USE_MULTI_LENS is on. Any failed check returns null.
     */
    class Builder : AbstractCameraInterfaceBuilder<AncBokehCamcorderImpl>(AncBokehCamcorderImpl::class.java) {
        override fun build(camera: Camera): AncBokehCamcorderImpl? {
            // The smart cast from these is-checks lets the later lines read lensFacing, role and
            // lensType without casting.
            if (camera !is Camera2 || camera !is OPCameraCore || camera.isSpecialModeOnly) {
                return null
            }
            if (FEATURE_IS_ENABLED.isFalse) {
                return null
            }

            if (camera.lensFacing === CameraInfo.LensFacing.FRONT) {
                return null
            }

            if (camera.role === CameraInfo.Role.SECONDARY) {
                return null
            }

            // A MULTIPLE-lens camera is rejected only when the multi-lens feature is off; every
            // single-lens type passes this check.
            if (FEATURE_USE_MULTI_LENS.isFalse && camera.lensType === CameraInfo.LensType.MULTIPLE) {
                return null
            }

            return AncBokehCamcorderImpl(camera)
        }
    }

    /**
     * Writes the mode's fixed settings into a request or session-parameter builder. Callers run it
     * after the base preparation so that these values override whatever the base set.
     */
    @AccessOnDependencyThread
    private fun applyCaptureRequest(builder: CaptureRequestBuilder) {
        if (FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION.isTrue) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
        } else {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        }

        // lock AE target FPS range to the capture rate, 30 fps when not specified
        var cap : Double = get(Camcorder.PROP_CAPTURE_RATE)
        // NaN means no capture rate is set. For example, NaN becomes 30.0 and gives the range [30,
        // 30], while 29.97 is truncated by toInt() to the range [29, 29].
        if (cap.isNaN()) cap = 30.0
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(cap.toInt(), cap.toInt()))
    }

    @AccessOnWorkerThread
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {
        // Works out the rotation between the sensor and the capture rotation for the engine, using
        // PORTRAIT when no capture rotation is set.
        val orientation = this.calculateOrientationDiff(get(Camera.PROP_CAPTURE_ROTATION) ?: Rotation.PORTRAIT)

        // Wall-clock start time, used only to measure how long the engine call takes for the
        // throttled log.
        val startTime: Long = System.currentTimeMillis()

        // Reads from the input texture's GL object ID and renders into the output texture, passing
        // the input width and height. The value returned by the engine is only logged; this method
        // reports SUCCEEDED whatever it is.
        val result = HumanEffectBokehApi
                .getInstance()
                .process(
                        input.objectId,
                        output.objectId,
                        -1,
                        null,
                        null,
                        0.5f,
                        orientation,
                        0,
                        0.0f,
                        0.0f,
                        input.width,
                        input.height)

            val usedTime = System.currentTimeMillis() - startTime
            // Logs at most once per DURATION_DUMP_FILTER_PREVIEW milliseconds. The throttle is
            // measured with elapsedRealtime, while the duration itself uses currentTimeMillis.
            if (SystemClock.elapsedRealtime() - lastDumpFilterPreviewTime > DURATION_DUMP_FILTER_PREVIEW) {
                Log.d(TAG, "onFilterPreview() - Result : $result, spent time : $usedTime")
                lastDumpFilterPreviewTime = SystemClock.elapsedRealtime()
            }
        return OperationResult.SUCCEEDED
    }

    /**
     * Asks decision processing to run the "Bokeh" unit in "Video" capture mode when the mode is
     * enabled. When it is disabled, it returns NONE and leaves both processingParams and
     * selectedUnit untouched.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        if (!isEnabled) {
            return OperationResult.NONE
        }
        // selectedUnit is a set, so adding "Bokeh" again when it is already present has no effect.
        selectedUnit.add("Bokeh")
        processingParams.putString("CaptureMode", "Video")
        return OperationResult.SUCCEEDED
    }

    /**
     * Runs the CaptureHandler preparation first and stops on FAILED. When the mode is disabled, it
     * returns the base result unchanged. Otherwise it applies the stabilization and FPS settings
     * and returns SUCCEEDED, even when the base returned NONE.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        val result = super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return result
        }
        if (!isEnabled) {
            return result
        }
        applyCaptureRequest(captureRequestBuilder)
        return OperationResult.SUCCEEDED
    }

    /**
     * When the mode is disabled, it returns NONE without calling the StreamConfigSelector version
     * at all. Otherwise it lets the base fill the session parameters and then writes the same
     * settings as the requests, so the session is configured with matching values.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        if (!isEnabled) {
            return OperationResult.NONE
        }
        return if (super<StreamConfigSelector>.onPrepareCaptureSessionParams(
                        device, params, inputStream, outputStreams, paramsBuilder) == OperationResult.FAILED) {
            OperationResult.FAILED
        } else {
            applyCaptureRequest(paramsBuilder)
            OperationResult.SUCCEEDED
        }
    }

    /**
     * Marks each picture frame for the "Bokeh" processing unit when enabled. The frame, its index
     * and processingParams are not read here.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        if (!isEnabled) {
            return OperationResult.NONE
        }
        processingUnit.add("Bokeh")

        return OperationResult.SUCCEEDED
    }

    /**
     * Follows the same order as onPrepareCaptureRequest: base first, FAILED passed through,
     * disabled passes the base result through, and enabled applies the settings and returns
     * SUCCEEDED.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        val result = super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return result
        }

        if (!isEnabled) {
            return result
        }

        applyCaptureRequest(captureRequestBuilder)
        return OperationResult.SUCCEEDED
    }

    /**
     * Adds a video-usage output at the video size whose frames are read and thrown away, so the
     * session is configured with a video stream. It returns NONE when disabled or when a video
     * stream already exists, and FAILED when no video size is known.
     */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (isDisabled) {
            return OperationResult.NONE
        }

        // check if already has video stream
        if (outputStreams.any { it.isVideo }) {
            Log.e(TAG, "onPrepareStreams() - Already contains video stream")
            return OperationResult.NONE
        }

        // get video size
        val videoSize = this.videoSize
        if (videoSize == null) {
            Log.e(TAG, "onPrepareStreams() - Failed: Can not find video size")
            return OperationResult.FAILED
        }

        // prepare image reader, received frames are discarded
        val imageReader = HardwareBufferImageReader(videoSize.width, videoSize.height, 1)
        // Each arriving frame is taken and released right away on the dispatcher, so the reader's
        // buffers are freed again for the camera.
        imageReader.setListener({ reader: ImageReader -> reader.tryAcquireLatestImage()?.release() }, dispatcher)
        dummyVideoImageReader = imageReader

        // append output stream
        val outputStream = OutputStreamInfo(imageReader.surface, videoSize.width, videoSize.height, ImageFormat.PRIVATE, OutputStreamUsage.VIDEO)
        // Inserts the video stream right after the first PRIVATE-format preview stream. For
        // example, [preview PRIVATE, picture JPEG] becomes [preview, video, picture]. Breaking
        // right after the insert keeps the loop from reading the shifted list. If no stream
        // matches, nothing is added, but the reader stays in dummyVideoImageReader and SUCCEEDED
        // is still returned.
        var i = 0
        var count = outputStreams.size
        while (i < count) {
            if (outputStreams[i].isPreview && outputStreams[i].format == ImageFormat.PRIVATE) {
                outputStreams.add(i + 1, outputStream)
                break
            }
            ++i
        }

        return OperationResult.SUCCEEDED
    }

    /**
     * Frees the reader created in onPrepareStreams before the base releases its own preview
     * resources. It handles a null reader when no streams were prepared.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        dummyVideoImageReader?.let {
            it.dropImages()
            it.release()
        }
        dummyVideoImageReader = null
        super.onReleasePreviewResources(params)
    }

    /**
     * Returns NONE when the camcorder is off. If an earlier handler already chose a session type,
     * it succeeds only when that type equals FEATURE_SESSION_TYPE and fails otherwise. If no type
     * is set yet, it stores the feature value.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        if (!get(Camcorder.PROP_IS_CAMCORDER_ENABLED)) {
            return OperationResult.NONE
        }
        val ref = sessionTypeRef.get()
        if (ref != null) {
            val value = ref.toInt()
            if (value == FEATURE_SESSION_TYPE.getInt()) {
                return OperationResult.SUCCEEDED
            }
            Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $value")
            return OperationResult.FAILED
        }
        sessionTypeRef.set(FEATURE_SESSION_TYPE.getInt())
        return OperationResult.SUCCEEDED
    }

    /**
     * The StreamConfigSelector choice runs first and its FAILED result stops here. When the
     * camcorder is on, the preview buffer is replaced by the video size; for example, a 1920x1080
     * video gives a 1920x1080 preview buffer. When it is off, NONE is returned after the base may
     * already have written selectedSize. A missing video size gives FAILED.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult {
        if (super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        if (!get(Camcorder.PROP_IS_CAMCORDER_ENABLED)) {
            return OperationResult.NONE
        }
        val videoSize = this.videoSize
        if (videoSize != null) {
            selectedSize.set(videoSize)
            return OperationResult.SUCCEEDED
        }
        Log.e(TAG, "onSelectPreviewBufferSize() - No video size")
        return OperationResult.FAILED
    }

    /**
     * Declines preview stream selection without touching either list.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = OperationResult.NONE

    /**
     * Builds the default profile for the requested size and rates with the encoder stored in
     * PROP_VIDEO_ENCODER. The value is read through Number and converted to Int.
     */
    @AccessOnDependencyThread
    override fun onSelectProfile(videoSize: Size, captureRate: Double, frameRate: Double): Camcorder.Profile?
    {
        // use the configured video encoder
        val encoder = (get(Camcorder.PROP_VIDEO_ENCODER) as Number).toInt()
        return Camcorder.Profile.getDefaultProfile(videoSize, captureRate, frameRate, encoder)
    }

    /**
     * Loads the engine on the worker thread before any frame reaches onFilterPreview. The width
     * and height arguments are not used.
     */
    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult {
        prepareEngine()
        return OperationResult.SUCCEEDED
    }

    /**
     * Pairs with onStartPreviewFilter and releases the engine instance that prepareEngine
     * initialised.
     */
    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult {
        releaseEngine()
        return OperationResult.SUCCEEDED
    }

    /**
     * Copies the base set into a new HashSet so that removing entries leaves the base's set
     * unchanged. Any size 3840 or more pixels wide is dropped; for example, 3840x2160 is removed
     * and 1920x1080 stays. Through set(), an empty result here makes capture-rate and frame-rate
     * changes fail.
     */
    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): HashSet<Size> {
        val res = super.peekVideoSizes(targetFrameRate)
        val result = HashSet(res)
        // exclude sizes 3840 pixels wide and above
        result.removeIf { it.width >= 3840 }
        return result
    }

    /**
     * Reads the whole model resource into a byte array and passes it to initByBuff. The use block
     * closes the stream even if reading or initialising throws.
     */
    @AccessOnWorkerThread
    private fun prepareEngine() {
        Log.w(TAG, "prepareEngine() - Start")

        context.resources.openRawResource(R.raw.anc_merged_model).use { inputStream ->
            HumanEffectBokehApi.getInstance().initByBuff(inputStream.readBytes(), "", true)
        }

        Log.w(TAG, "prepareEngine() - End")
    }

    /**
     * Releases the shared engine instance; it only logs the start and end of the call.
     */
    @AccessOnWorkerThread
    private fun releaseEngine() {
        Log.w(TAG, "releaseEngine() - Start")
        HumanEffectBokehApi.getInstance().release()
        Log.w(TAG, "releaseEngine() - End")
    }

    /**
     * Handles three kinds of property. Enabling the camcorder disables the core preview frame
     * callback where needed and requests this object as preview filter, while disabling closes
     * both handles. These steps run only after the base accepts the value. Capture rate and frame
     * rate are stored only when peekVideoSizes finds at least one size for that rate. Any other
     * key goes straight to the base class.
     */
    @AccessOnDependencyThread
    override fun <TValue : Any?> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        if (key == Camcorder.PROP_IS_CAMCORDER_ENABLED) {
            // If the base rejects the enabled value, neither handle is changed and control falls
            // through to the final false.
            if (super.set(key, value as Boolean)) {
                if (value as Boolean) {
                    // isPreviewFrameCallbackSupported is always false in this class, so in
                    // practice this depends only on whether a disable handle is already held.
                    if (!isPreviewFrameCallbackSupported && disablePreviewFrameCallbackHandle.isInvalid) {
                        disablePreviewFrameCallbackHandle = core.disablePreviewFrameCallback()
                    }
                    previewFilterHandle = core.requestPreviewFilter(this)
                } else {
                    disablePreviewFrameCallbackHandle = disablePreviewFrameCallbackHandle.close()
                    previewFilterHandle = previewFilterHandle.close()
                }
                return true
            }
        }
        else if (key == Camcorder.PROP_CAPTURE_RATE || key == Camcorder.PROP_VIDEO_FRAME_RATE) {
            val frameRate = value as Double
            // The && short-circuits, so the base never stores a rate for which no video size
            // exists. For example, a rate with an empty size set returns false without calling
            // super.set.
            return !peekVideoSizes(frameRate).isEmpty() && super.set(key, value)
        }
        else {
            return super.set(key, value)
        }
        return false;
    }

    /**
     * Always false, which makes set() request the core to disable the preview frame callback when
     * the camcorder is enabled.
     */
    @ThreadSafe
    override val isPreviewFrameCallbackSupported: Boolean
        get() = false

    /**
     * Always false, so this mode reports that taking pictures while recording video is not
     * enabled.
     */
    @ThreadSafe
    override val isVideoSnapshotEnabled: Boolean
        get() = false
}
