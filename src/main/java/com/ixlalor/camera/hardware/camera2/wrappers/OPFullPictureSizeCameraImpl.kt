/*
 * Adds a full-size picture mode to a Camera2 camera. It is built only when a three-int
 * characteristic supplies one full resolution. While enabled, it forces that resolution as the
 * active sensor size and picture size, and forces a fixed session type. When the device reports
 * dynamic picture size, it creates extra ImageReaders at preview start and splices them into the
 * output streams in place of the default picture stream. A CaptureDecision in the preview extras
 * is updated from decision data, copied into a CaptureInfo when capture starts, and used to choose
 * the picture stream and the ZSL and stabilization request keys. The expected order is
 * onPrepareStartingPreview, onPrepareStreams, onCaptureDecisionCompleted, onPrepareCapturing,
 * onSelectCaptureStreams and onPrepareCaptureRequest, onReleaseCaptureResources after each
 * capture, and onReleasePreviewResources when preview ends.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.Camera.CaptureParams
import com.ixlalor.camera.next.hardware.Camera.ExtraKey
import com.ixlalor.camera.next.hardware.Camera.Extras
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.CameraInfo.LensType
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.ManualCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SensorSizeSelector
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.calculateScalerCropRegion
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

import java.util.ArrayList

/**
 * Full picture size camera feature implementation.
 */
class OPFullPictureSizeCameraImpl(camera: Camera2, supportedPictureSizes: Set<Size>) : OPSimpleFeatureCamera(camera, "FullPictureSize"), CaptureDecisionHandler, CaptureHandler, FullPictureSizeCamera, PictureSizesSelector<Camera2>, PreviewCaptureHandler, SensorSizeSelector<Camera2>, StreamConfigSelector {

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
    private class CaptureDecision(params: Camera.PreviewParams, var isFullSizeRequired: Boolean = false, var isJpegUpscaleRequired: Boolean = true) : OPInternalCaptureDecision(params) {
    }

    // Capture information.
    private class CaptureInfo(params: CaptureParams, captureDecision: CaptureDecision?) : OPInternalCaptureInfo(params, captureDecision) {

        /**
         * Check whether full size picture capture required or not.
         */
        var isFullSizeRequired = captureDecision?.isFullSizeRequired ?: false

        /**
         * Check whether upscale by JPEG required or not.
         */
        var isJpegUpscaleRequired = captureDecision?.isJpegUpscaleRequired ?: false
    }

    // Builder
    class Builder : AbstractCameraInterfaceBuilder<OPFullPictureSizeCameraImpl>(OPFullPictureSizeCameraImpl::class.java) {
        /**
         * Returns null for any camera that is not Camera2, or when the characteristic array does
         * not have exactly three entries. Entries 1 and 2 become the width and height of the only
         * supported full size; entry 0 is not read. For example, an array [x, 8000, 6000] yields
         * the single size 8000x6000.
         */
        override fun build(camera: Camera) =
            (camera as? Camera2)?.let {
                // Falls back to an empty array, which fails the size check below, so no instance
                // is created.
                val keyFullPictureSizeInfo = it.characteristics.get(KEY_FULL_PICTURE_SIZE_INFO, emptyIntArray())
                if (keyFullPictureSizeInfo.size == 3)
                    OPFullPictureSizeCameraImpl(it, setOf(Size(keyFullPictureSizeInfo[1], keyFullPictureSizeInfo[2])))
                else
                    null
            }
    }

    /**
     * Holds the constants, feature flags, extras keys and vendor metadata keys used by the
     * callbacks below; the stream config mode values are compared against and written into the
     * session type ref.
     */
    companion object {
        /** Cache ID for IsDynamicPictureSizeSupported */
        private const val CACHE_IS_DYNAMIC_PICTURE_SIZE_SUPPORTED = "OPFullPictureSizeCameraImpl.IsDynamicPictureSizeSupported"
        // Full size photo mode
        private const val STREAM_CONFIG_MODE_FULL_SIZE_PHOTO_MODE = 40980
        // Full size pro mode
        private const val STREAM_CONFIG_MODE_FULL_SIZE_PRO_MODE = 40972
        // Full size pro mode
        private const val STREAM_CONFIG_MODE_FULL_SIZE_PRO_MODE_SM8150 = 32794

        /** Feature key to use single picture size. */
        private val FEATURE_USE_SINGLE_PICTURESIZE = Feature.create("OPFullPictureSizeCamera.UseSinglePictureSize")

        /** Feature key to disable HDR camera. */
        private val FEATURE_DISABLE_HDR_CAMERA = Feature.create("OPFullPictureSizeCamera.DisableHdrCamera")

        /** Feature key to always use upscale. */
        private val FEATURE_ALWAYS_USING_UPSCALE = Feature.create("OPFullPictureSizeCamera.AlwaysUsingUpscale")

        // Extra keys
        private val EXTRA_ACTIVE_PICTURE_READER = ExtraKey.create("OPFullPictureSizeCameraImpl.ActivePictureReader", ImageReader::class.java)
        /**
         * The decision is stored on PreviewParams extras and lives for the whole preview; its
         * presence is what makes the stream and capture callbacks take part at all.
         */
        private val EXTRA_CAPTURE_DECISION = ExtraKey.create("OPFullPictureSizeCameraImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * The per-capture snapshot is stored on CaptureParams extras by onPrepareCapturing and
         * read by onSelectCaptureStreams and onPrepareCaptureRequest.
         */
        private val EXTRA_CAPTURE_INFO = ExtraKey.create("OPFullPictureSizeCameraImpl.CaptureInfo", CaptureInfo::class.java)

        // CameraCharacteristics keys
        private val KEY_FULL_PICTURE_SIZE_INFO: CameraCharacteristics.Key<IntArray>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "ProFullInfo", IntArray::class.java)
        /**
         * Read at most once per persistent cache entry through isDynamicPictureSize; only the
         * value 1 counts as supported.
         */
        private val KEY_IS_DYNAMIC_PICTURE_SIZE_SUPPORTED: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "isDynamicPictureSizeSupported", Int::class.javaObjectType)
        /**
         * Read in init only when logicalLenses is 48 or 240; a value below 1 becomes the lowest
         * discrete zoom factor.
         */
        private val KEY_MIN_DIGITAL_ZOOM: CameraCharacteristics.Key<Float>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "availableMinDigitalZoom", Float::class.javaObjectType)
        /**
         * Read in init only when logicalLenses is 32 or 240; any non-NaN value becomes the highest
         * discrete zoom factor.
         */
        private val KEY_MULTIPLE_ZOOM_TELE:CameraCharacteristics.Key<Float>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MultiJpegZoomTele", Float::class.javaObjectType)

        // Capture request keys
        private val KEY_F_SCALE: CaptureRequest.Key<Float>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "fScale", Float::class.javaObjectType)
        /**
         * Written on still requests only, with 0 when JPEG upscale is required and 1 otherwise,
         * always matching the NZSL snapshot key.
         */
        private val KEY_IMAGE_OPTICAL_STABILIZATION_ON: CaptureRequest.Key<Int>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "ImageOpticalStabilizationOn", Int::class.javaObjectType)
        /**
         * Written on still requests and also on preview requests, which is why a change in the
         * upscale flag forces a preview request resend.
         */
        private val KEY_NONE_ZSL_SNAPSHOT: CaptureRequest.Key<Int>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "NZSLSnapshot", Int::class.javaObjectType)
    }

    /**
     * Computed once on first use from the core's lens type: WIDE gives 0.66, TELE gives 3.0 and
     * any other type gives 1.0. The same value goes into the f-scale key of both preview and still
     * requests.
     */
    private val fScaleZoomValue : Float by lazy { when(core.lensType) {
        LensType.WIDE -> 0.66f
        LensType.TELE -> 3.0f
        else -> 1.0f
    } }

    /**
     * Get supported discrete zoom factors.
     */
    @ThreadSafe
    override val supportedDiscreteZoomFactors: List<Float>

    // Private members
    private var disableCaptureStartCBEstimationHandle: Handle = Handle.INVALID
    /**
     * These sibling interfaces are looked up lazily and may be null when the camera does not
     * expose them; each use goes through a safe call.
     */
    private val flashCamera: FlashCamera? by lazy { asInterface(FlashCamera::class.java) }
    /**
     * Stays INVALID unless the disable-HDR feature flag is set when enabling; onDisabled closes it
     * and stores the result back.
     */
    private var disableHdrCameraHandle: Handle = Handle.INVALID
    private val hdrCamera: HdrCamera? by lazy { asInterface(HdrCamera::class.java) }
    private val manualCamera: ManualCamera? by lazy { asInterface(ManualCamera::class.java) }
    private val zoomCamera: ZoomCamera? by lazy { asInterface(ZoomCamera::class.java) }

    /**
     * Get supported picture sizes.
     */
    override val supportedPictureSizes = supportedPictureSizes

    // Picture readers.
    private val pictureReaders = ArrayList<ImageReader>()

    /**
     * Builds the discrete zoom list in ascending order. With logicalLenses 240, a minimum digital
     * zoom of 0.6 and a tele factor of 2.0, the list is [0.6, 1, 2]. With logicalLenses 32 and no
     * tele value, the list is [1]. Any other lens value also gives [1].
     */
    init {
        // collect discrete zoom factors according to logical lenses
        val logicalLenses = (core as OPCameraCore).logicalLenses
        val teleZoomFactor = if (logicalLenses == 32 || logicalLenses == 240) {
            if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
                // Dumps the tele tag only for diagnostics when the dump feature is on; it has no
                // effect on the value read next.
                characteristics.dump(rawId, KEY_MULTIPLE_ZOOM_TELE)
            characteristics.get(KEY_MULTIPLE_ZOOM_TELE, Float.NaN)
        } else {
            Float.NaN
        }
        val minDigitalZoomFactor = if (logicalLenses == 48 || logicalLenses == 240)
            camera.characteristics.get(KEY_MIN_DIGITAL_ZOOM, Float.NaN)
        else
            Float.NaN
        val zoomFactors = ArrayList<Float>()
        // A missing value is NaN, and comparing NaN with 1f is false, so a missing key adds
        // nothing here without a separate NaN check.
        if (minDigitalZoomFactor < 1f)
            zoomFactors.add(minDigitalZoomFactor)
        zoomFactors.add(1f)
        if (!teleZoomFactor.isNaN())
            zoomFactors.add(teleZoomFactor)
        // Assigned once; the list always contains 1f and holds from one to three entries.
        supportedDiscreteZoomFactors = zoomFactors
    }

    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: CaptureParams, index: Int, stillCaptureCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // This and the following plain overrides forward unchanged to the default body of the
        // named supertype; the super<...> qualifier selects whose implementation runs, so changing
        // a qualifier changes behaviour.
        return super<CaptureHandler>.onBuildCaptureRequests(device, params, index, stillCaptureCount, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult {
        return super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)
    }

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) {
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }

    /**
     * Updates the preview-wide decision from the decision data bundle. Missing keys read as false.
     * The full-size flag is stored silently because it is only consulted at capture time. Returns
     * NONE when no decision exists, which happens when the feature is disabled or the device lacks
     * dynamic picture size.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // get capture decision
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE
        // update capture decision
        captureDecision.isFullSizeRequired = data.getBoolean("IsFullSizePictureSuggested", false)
        data.getBoolean("IsJpegUpscaleSuggested", false).let {
            // The default decision starts with upscale set to true, so the first result that
            // suggests no upscale counts as a change here.
            if (captureDecision.isJpegUpscaleRequired != it) {
                captureDecision.isJpegUpscaleRequired = it
                // A resend is requested only on an actual change, because the preview request
                // derives its NZSL snapshot value from this flag.
                core.requestSendPreviewRequest(this)
            }
        }
        return OperationResult.SUCCEEDED
    }

    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }

    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult {
        return super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
    }

    @AccessOnDependencyThread
    override fun onPictureCaptured(params: CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        return super<CaptureHandler>.onPictureCaptured(params, index, request, result, pictureId, picture, summary)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: CaptureParams, captureFrameIndex: Int, stillCaptureCount: Int, result: TotalCaptureResult, orientation: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, captureFrameIndex, stillCaptureCount, result, orientation)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: CaptureParams, captureFrameIndex: Int, stillCaptureCount: Int, request: CaptureRequest, frameNumber: Long, orientation: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, captureFrameIndex, stillCaptureCount, request, frameNumber, orientation)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: CaptureParams, frameIndex: Int, stillCaptureCount: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, orientation: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptured(params, frameIndex, stillCaptureCount, request, result, frame, orientation)
    }

    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        return super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)
    }

    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        return super<CaptureHandler>.onPostviewCaptured(params, index, request, postviewId, postview)
    }

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: CaptureParams, captureFrameIndex: Int, request: CaptureRequest, frameNumber: Long): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, captureFrameIndex, request, frameNumber)
    }

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: CaptureParams, frameIndex: Int, request: CaptureRequest, frame: Image): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptured(params, frameIndex, request, frame)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        return super<CaptureDecisionHandler>.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: PreviewParams, info: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        return super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
    }

    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Extras) {
        super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)
    }

    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: PreviewParams) {
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }

    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult {
        return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: CaptureParams, templateRef: Ref<Int>): OperationResult {
        return super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)
    }

    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: CaptureParams, captureMode: Int, frameCountRef: Ref<Int>): OperationResult {
        return super<CaptureHandler>.onSelectPictureFrameCount(device, params, captureMode, frameCountRef)
    }

    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: PreviewParams, formatRef: Ref<Int>): OperationResult {
        return super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: PreviewParams, selectedSize: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: PreviewParams, templateRef: Ref<Int>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: PreviewParams, selectedSize: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }

    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, suspended: Boolean): OperationResult {
        return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, suspended)
    }

    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)
    }

    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)
    }

    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: PreviewParams) {
        super<PreviewCaptureHandler>.onStoppingPreview(params)
    }

    // get stream config mode
    private val streamConfigMode: Int
        get() = if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            // On SM8250 or newer the mode depends on whether the manual camera is enabled; older
            // platforms use one fixed value. The getter recomputes on every read, so enabling
            // manual mode between two session setups changes the mode that is expected.
            if (manualCamera?.isEnabled == true) {
                STREAM_CONFIG_MODE_FULL_SIZE_PRO_MODE
            } else {
                STREAM_CONFIG_MODE_FULL_SIZE_PHOTO_MODE
            }
        } else {
            STREAM_CONFIG_MODE_FULL_SIZE_PRO_MODE_SM8150
        }

    // Check dynamic picture size capability.
    @ThreadSafe
    override val isDynamicPictureSize: Boolean
        get() = (core as OPCameraCore).let { opCore ->
            (opCore.persistentCache.getInt(CACHE_IS_DYNAMIC_PICTURE_SIZE_SUPPORTED)
                ?: run {
                    // When the cache has no entry, the characteristic is read with 0 as the
                    // default and the result is stored. After that the cache answers, so an absent
                    // characteristic is remembered as 0, which reads as not dynamic.
                    characteristics.get(KEY_IS_DYNAMIC_PICTURE_SIZE_SUPPORTED, 0)
                        .also { opCore.persistentCache.set(CACHE_IS_DYNAMIC_PICTURE_SIZE_SUPPORTED, it) }
                }).let { it == 1 }
        }

    // Called after disabled.
    @AccessOnDependencyThread
    override fun onDisabled() {
        // release resources
        disableHdrCameraHandle = disableHdrCameraHandle.close()
        // Releases both handles taken in onEnabled before the core is asked to recompute sizes.
        disableCaptureStartCBEstimationHandle = disableCaptureStartCBEstimationHandle.close()

        // setup camera
        core.invalidateActiveSensorSize()
        // Invalidating makes the core query the selectors again; onSelectActiveSensorSize and
        // onSelectPictureSizes return NONE while disabled, so the full-size override stops.
        core.invalidatePictureSizes()

        // call super
        super.onDisabled()
    }

    // Called after enabled.
    @AccessOnDependencyThread
    override fun onEnabled() {
        // disable HDR cam
        if (FEATURE_DISABLE_HDR_CAMERA.isTrue)
            // HDR is turned off only when the feature flag is set; a missing HdrCamera leaves the
            // handle INVALID.
            disableHdrCameraHandle = hdrCamera?.disable() ?: Handle.INVALID

        // disable capture start callback estimation
        disableCaptureStartCBEstimationHandle = core.disableCaptureStartCallbackEstimation()

        // setup camera
        core.invalidateActiveSensorSize()
        // Forces the core to rerun onSelectActiveSensorSize and onSelectPictureSizes, which now
        // report the full size.
        core.invalidatePictureSizes()

        // call super
        super.onEnabled()
    }

    // Called when enabling.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // disable multi-picture capture
            enablingResources += core.disableMultiPictureCapture()

        // request syncing app picture processing
            enablingResources += (core as OPCameraCore).requestSyncAppPictureProcessing()
        //disable zoom
            enablingResources += zoomCamera?.disable()

        //disable flash
        if(flashCamera?.lensType == LensType.WIDE)
            // Flash is disabled only when the flash camera's lens type is WIDE. Like the
            // multi-picture, app-processing-sync and zoom resources above, the result is collected
            // in enablingResources.
            enablingResources += flashCamera?.disable()

        // call super
        return super.onEnabling()
    }

    // Called to prepare capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if(isDisabled) {
            // When disabled, this leaves still requests untouched.
            return OperationResult.NONE
        }

        // set active rect
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java, this.calculateScalerCropRegion(activeSensorSize, 1f))

        // Set f-scale for each zoom factor
        captureRequestBuilder.set(KEY_F_SCALE, Float::class.javaObjectType, fScaleZoomValue)

        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
        // CaptureInfo exists only if onPrepareCapturing ran with a decision, so non-dynamic
        // devices get the crop region and f-scale but no NZSL or stabilization keys.
        if(captureInfo != null) {
            // The two keys always move together: upscale writes 0 to both, and no upscale writes 1
            // to both.
            if(captureInfo.isJpegUpscaleRequired) {
                captureRequestBuilder.set(KEY_NONE_ZSL_SNAPSHOT, Int::class.javaObjectType, 0)
                captureRequestBuilder.set(KEY_IMAGE_OPTICAL_STABILIZATION_ON, Int::class.javaObjectType, 0)
            } else {
                captureRequestBuilder.set(KEY_NONE_ZSL_SNAPSHOT, Int::class.javaObjectType, 1)
                captureRequestBuilder.set(KEY_IMAGE_OPTICAL_STABILIZATION_ON, Int::class.javaObjectType, 1)
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }
    // Called to prepare capture.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult {
        // get capture decision
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE

        // check picture readers
        if(pictureReaders.isEmpty()) {
            // An empty list means onPrepareStartingPreview created no reader. That happens when
            // there was no requested size, or when no specific size matched the aspect ratio while
            // the always-upscale flag blocked full-size readers.
            Log.w(TAG, "onPrepareCapturing() - Multi-picture streams should be enabled, but no picture reader created")
            return OperationResult.FAILED
        }

        for (reader in pictureReaders) {
            // Stale images from an earlier capture are dropped before the listener is attached, so
            // only frames from this capture are enqueued. The listener runs on the image handler
            // thread's dispatcher.
            reader.dropImages()
            reader.setListener({ imageReader ->
                core.enqueueCapturedPictureFrame(params, imageReader)
            }, core.imageHandlerThread.dispatcher)
        }
        // Snapshots the decision flags, so decision updates that arrive during this capture do not
        // change its stream choice or request keys.
        params.extras[EXTRA_CAPTURE_INFO] = CaptureInfo(params, captureDecision)

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to prepare preview request.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if(isDisabled) {
            // When disabled, this leaves preview requests untouched.
            return OperationResult.NONE
        }

        // set active rect
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java, this.calculateScalerCropRegion(activeSensorSize, 1f))

        // Set f-scale for each zoom factor
        captureRequestBuilder.set(KEY_F_SCALE, Float::class.javaObjectType, fScaleZoomValue)

        // get capture decision
        val captureDecision = params.extras[EXTRA_CAPTURE_DECISION]
        // Preview requests set only the NZSL key from the upscale flag; the stabilization key is
        // written only on still requests.
        if (captureDecision != null) {
            // disable zsl
            captureRequestBuilder.set(KEY_NONE_ZSL_SNAPSHOT, Int::class.javaObjectType, if (captureDecision.isJpegUpscaleRequired) 0 else 1)
        }
        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to prepare starting preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult {
        // initial status
        if(isDisabled || !isDynamicPictureSize) {
            // Without the decision placed below, onPrepareStreams, onCaptureDecisionCompleted and
            // onPrepareCapturing all return NONE, so this check switches off the whole
            // dynamic-reader path.
            return OperationResult.NONE
        }

        // set default capture decision
        params.extras[EXTRA_CAPTURE_DECISION] = CaptureDecision(params)

        // create picture readers for specific picture sizes
        get(Camera.PROP_REQUESTED_PICTURE_SIZE)?.let { requestedPictureSize ->
            // create readers
            val maxImageCount = 2
            // YUV is used when app-side picture processing is on, and JPEG otherwise; each reader
            // holds at most two images.
            val imageFormat = if (isAppPictureProcessingEnabled) ImageFormat.YUV_420_888 else ImageFormat.JPEG

            // create reader for the first specific size with the requested aspect ratio
            for (pictureSize in (core as OPCameraCore).specificPictureSizes) {
                // Only the first specific size with the requested aspect ratio gets a reader. For
                // example, a requested size of 4000x3000 with specific sizes [4000x2250,
                // 4000x3000] creates a reader only for 4000x3000.
                val ratio = AspectRatio.get(pictureSize)
                val ratio2 = AspectRatio.get(requestedPictureSize)
                if (ratio == ratio2) {
                    Log.v(TAG, "onPrepareStartingPreview() - Create default $pictureSize ImageReader")
                    pictureReaders += ImageReader(pictureSize.width, pictureSize.height, imageFormat, maxImageCount)
                    break
                }
            }

            // create full size image reader
            if(FEATURE_ALWAYS_USING_UPSCALE.isFalse) {
                // Full-size readers are added after the default reader, and that order is kept
                // when they are inserted into the stream list.
                supportedPictureSizes.forEach {
                    Log.v(TAG, "onPrepareStartingPreview() - Create full size $it ImageReader")
                    pictureReaders += ImageReader(it.width, it.height, imageFormat, maxImageCount)
                }
            }

        } ?: run { Log.w(TAG, "onPrepareStartingPreview() - No default picture size") }

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to prepare streams.
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check whether current operation mode requires change the streams or not
        if (params.extras[EXTRA_CAPTURE_DECISION] == null)
            // Without a decision, the default stream list is left as is.
            return OperationResult.NONE

        // remove default picture stream
        var defPictureStreamIndex = -1
        get(Camera.PROP_REQUESTED_PICTURE_SIZE)?.let { requestedPictureSize ->
            for (i in outputStreams.indices) {
                val stream = outputStreams[i]
                // Only the first picture stream whose size exactly equals the requested size is
                // replaced; removing at i is safe because the loop breaks right away.
                if (stream.isPicture && stream.width == requestedPictureSize.width && stream.height == requestedPictureSize.height) {
                    outputStreams.removeAt(i)
                    defPictureStreamIndex = i
                    break
                }
            }

            // The readers are inserted at the removed position in list order. For example,
            // [preview, picture 4000x3000, callback] with readers [4000x3000, 8000x6000] becomes
            // [preview, 4000x3000, 8000x6000, callback].
            if (defPictureStreamIndex >= 0) {
                // add picture readers
                Log.v(TAG, "onPrepareStreams() - Default picture stream found at position $defPictureStreamIndex")
                pictureReaders.forEach {
                    Log.v(TAG, "onPrepareStreams() - Add ${it.size} stream")
                    outputStreams.add(defPictureStreamIndex, OutputStreamInfo(null, it.surface, it.size, it.format, OutputStreamUsage.PICTURE))
                    ++defPictureStreamIndex
                }
            }
            else {
                Log.w(TAG, "onPrepareStreams() - Default picture stream not found")
                // The stream list is left unchanged and the readers are not attached as outputs.
                return OperationResult.NONE
            }

        } ?: run {
            Log.w(TAG, "onPrepareStreams() - No default picture size")
            // This is a hard failure here, while onPrepareStartingPreview only logs the same
            // condition.
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to release capture resources.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        // release picture readers
        pictureReaders.forEach {
            // After each capture, the listener is detached and pending images are dropped; the
            // readers themselves stay alive for the next capture in the same preview.
            it.setListener(null, null)
            it.dropImages()
        }

        // call super
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }

    // Called to release preview resources.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams) {
        // release picture readers
        pictureReaders.forEach { it.release() }
        // Clearing after release makes the next preview start build a fresh set; without it, the
        // list would keep released readers and keep growing.
        pictureReaders.clear()

        // call super
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }

    // Called to select active sensor size.
    @AccessOnDependencyThread
    override fun onSelectActiveSensorSize(selectedSize: MutableSize): OperationResult {
        // initial status
        if (isDisabled)
            // When disabled, the core keeps its own choice of active sensor size.
            return OperationResult.NONE

        // select specific full-size
        supportedPictureSizes.first().let {
            // Relies on the size set being non-empty; first() throws on an empty set. The builder
            // always passes exactly one size.
            selectedSize.set(it.width, it.height)
            return OperationResult.SUCCEEDED
        }
    }

    // Called to select capture session type.
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if (isDisabled)
            return OperationResult.NONE

        // force to use specific full-size session type
        val origType = sessionTypeRef.get()
        // If another handler already chose a session type, this one only validates it. The call
        // succeeds when the type equals streamConfigMode and fails with a log otherwise, and the
        // ref is never overwritten.
        if (origType != null) {
            val result =
                if (origType == streamConfigMode)
                    OperationResult.SUCCEEDED
                else {
                    Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $origType")
                    OperationResult.FAILED
                }
            return result
        }
        sessionTypeRef.set(streamConfigMode)
        return OperationResult.SUCCEEDED
    }

    // Called to select capture streams.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // check picture readers
        if (pictureReaders.isEmpty()) {
            Log.w(TAG, "onSelectCaptureStreams() - No picture readers")
            return OperationResult.FAILED
        }

        // get default active picture size
        val activePictureSize = supportedPictureSizes.first()

        // find active picture stream
        val activePictureStream = availableStreams.find {
            // With a full size of 8000x6000 and picture streams 4000x3000 and 8000x6000, a
            // full-size decision picks 8000x6000. Otherwise it picks the first picture stream
            // whose width and height both differ from the full size, here 4000x3000.
            if (captureInfo.isFullSizeRequired)
                it.isPicture && it.width == activePictureSize.width && it.height == activePictureSize.height
            else
                it.isPicture && it.width != activePictureSize.width && it.height != activePictureSize.height
        }

        // update selected streams
        if (activePictureStream != null) {
            // All other picture streams are dropped, so the capture uses exactly one picture
            // stream. When nothing matches, NONE is returned and the selection is left untouched.
            selectedStreams.removeIf { it.isPicture }
            selectedStreams.add(activePictureStream)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    // Called to select picture sizes.
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        // initial status
        if (isDisabled)
            // When disabled, the core's picture size list is left as is.
            return OperationResult.NONE

        // use single picture size
        if (FEATURE_USE_SINGLE_PICTURESIZE.isTrue) {
            // Single-size mode replaces the whole set with the first specific size; indexing [0]
            // requires that list to be non-empty.
            val pictureSizes = (core as OPCameraCore).specificPictureSizes
            selectedSizes.clear()
            selectedSizes.add(pictureSizes[0])
        }
        // use full-size only
        else {
            // Without dynamic picture size, the set is reduced to the full size alone. With
            // dynamic picture size, the full size is added to the existing choices.
            if (!isDynamicPictureSize)
                selectedSizes.clear()
            selectedSizes.addAll(supportedPictureSizes)
        }

        // Both branches report success, so once enabled the core always takes this handler's
        // picture size set.
        return OperationResult.SUCCEEDED
    }

    // Check supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState() = true
}
