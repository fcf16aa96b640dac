/*
 * Runs a night (low-light) capture mode on top of a Camera2 camera by taking part in each stage of
 * the preview and capture pipeline. A preview capture decision records a CaptureDecision on the
 * preview params, and the processing result fills it in. When a shot starts, onPrepareCapturing
 * turns a nonzero suggestion into a CaptureInfo stored in the capture params extras. From then on
 * every callback reads and updates that one object: stream selection routes a RAW burst with
 * per-frame exposure compensation to app picture processing, the processed image is fed back
 * through Camera2 reprocessing, and the reprocessed result goes into a second processing pass.
 * onReleaseCaptureResources undoes the per-capture handles, while set(PROP_MODE) owns the RAW
 * stream and feature-disabling handles that last across captures.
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
import com.ixlalor.base.HandleSet
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.close
import com.ixlalor.base.closeToNull
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.diagnostics.diagnoseMemoryUsage
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.OPNightCamera
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.hardware.camera2.SatControlCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.ExposureTimeEstimator
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.NightSuggestionCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.estimatedExposureTime
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.isNightDetected
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.isTripodModeEnabled
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.LowLightCapturePreviewAnimationCamera
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.RawControlCamera
import com.ixlalor.camera.next.hardware.camera2.calculateScalerCropRegion
import com.ixlalor.camera.next.hardware.camera2.copyNativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

import java.util.ArrayList

import kotlin.math.roundToLong

/**
 * Night-mode wrapper whose handlers mostly return NONE, leaving the step to other handlers, unless
 * mode is not OFF and a CaptureInfo exists for the capture. supportedModes gates what
 * set(PROP_MODE) accepts, supportedDiscreteZoomFactors gates PROP_ZOOM and decides whether the own
 * zoom property is used, and rawPictureSizes must be non-empty for RAW input and output streams to
 * be requested and for memory usage to be estimated.
 */
internal class OPNightCameraImpl(
    camera: Camera2,
    override val supportedModes: Set<NightCamera.Mode>,
    override val supportedDiscreteZoomFactors: List<Float>,
    private val rawPictureSizes : Set<Size>
) : OPCamera2Wrapper(camera),
    AppPictureProcessingCaptureHandler,
    CaptureDecisionHandler,
    CaptureHandler,
    ExposureTimeEstimator,
    OPNightCamera,
    PreviewCaptureHandler,
    StreamConfigSelector {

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


    /**
     * Extras keys are namespaced by the class name so values stored on shared preview and capture
     * params do not collide with other handlers; each capture carries its own CaptureInfo and
     * handles instead of keeping them in fields.
     */
    companion object {
        /**
         * Capture decision.
         */
        private val EXTRA_CAPTURE_DECISION: Camera.ExtraKey<CaptureDecision> = Camera.ExtraKey.create("OPNightCameraImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * Capture information.
         */
        private val EXTRA_CAPTURE_INFO: Camera.ExtraKey<CaptureInfo> = Camera.ExtraKey.create("OPNightCameraImpl.CaptureInfo", CaptureInfo::class.java)
        /**
         * Preview params
         */
        private val EXTRA_PREVIEW_PARAMS: Camera.ExtraKey<Camera.PreviewParams> = Camera.ExtraKey.create("OPNightCameraImpl.PreviewParams", Camera.PreviewParams::class.java)

        /**
         * The handle for disabling capture stream selection.
         */
        private val EXTRA_CAPTURE_STREAM_SELECTION_DISABLING_HANDLE: Camera.ExtraKey<Handle> = Camera.ExtraKey.create("OPNightCameraImpl.CaptureStreamSelectionDisablingHandle", Handle::class.java)

        /**
         * The handle for disabling capture start estimation for last picture frame.
         */
        private val EXTRA_DISABLE_CAPTURE_START_ESTIMATION_HANDLE: Camera.ExtraKey<Handle> = Camera.ExtraKey.create("OPNightCameraImpl.DisableCaptureStartEstimationHandle", Handle::class.java)
        /**
         * The handle for getting preview frame as postview.
         */
        private val EXTRA_REQUEST_PREVIEW_AS_POSTVIEW_HANDLE: Camera.ExtraKey<Handle> = Camera.ExtraKey.create("OPNightCameraImpl.RequestPreviewAsPostview", Handle::class.java)

        /**
         * Feature key for automatic tripod detection.
         */
        private val FEATURE_IS_AUTO_TRIPOD = Feature.create("OPNightCamera.IsAutoTripod")
        /**
         * Feature key to enable/disable diagnosing memory usage related to super-night mode.
         */
        private val FEATURE_DIAGNOSE_MEMORY_USAGE = Feature.create("OPNightCamera.DiagnoseMemoryUsage")
        /**
         * Feature key to enable/disable synchronous picture processing.
         */
        private val FEATURE_USE_SYNC_PICTURE_PROCESSING = Feature.create("OPNightCamera.UseSyncPictureProcessing")


        /**
         * Session type claimed in onSelectCaptureSessionType only while mode is ON; if another
         * handler has already chosen a different type, that step fails instead of overriding it.
         */
        private const val STREAM_CONFIG_MODE_NIGHT_MODE = 40971

        /**
         * capture request key
         */
        private val KEY_F_SCALE = newCaptureRequestKey<Float>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST+"fScale")
        /**
         * capture request key
         */
        private val KEY_IS_SUPER_NIGHT = newCaptureRequestKey<Int>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST+"IsSuperNightMode")
        /**
         * capture request key
         */
        private val KEY_SUPER_NIGHT_MODE = newCaptureRequestKey<Int>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST+"supernight.mode")


        /**
         * Unlike the other request keys this name has no OPCameraMetadata prefix;
         * onPrepareCaptureRequest writes 0 when the suggestion is 4 and 1 otherwise.
         */
        private val KEY_USE_IDEAL_RAW = newCaptureRequestKey<Byte>("com.qti.chi.rawinfo.IdealRaw")
    }

    // Private members
    private var cameraDisablingHandleSet : HandleSet? = null
    /**
     * Enabled in onPrepareCapturing once a night capture is committed and disabled in
     * onReleaseCaptureResources; its duration comes from the CaptureInfo placed on the preview
     * params.
     */
    private val capturePreviewAnimationCamera : LowLightCapturePreviewAnimationCamera<OPNightCameraImpl>
    /**
     * Null when the camera has no ExposureControlCamera; the first access also registers this
     * object as an exposure time estimator, and because the block is lazy the registration happens
     * at most once, which is why set(PROP_MODE) reads it.
     */
    private val exposureControlCamera by lazy {
        var instance : ExposureControlCamera? = null
        asInterface(ExposureControlCamera::class.java)?.let {
            instance = it
            it.registerExposureTimeEstimator(this)
        }
        instance
    }
    private val flashCamera by lazy { asInterface(FlashCamera::class.java) }
    private val hdrCamera by lazy { asInterface(HdrCamera::class.java) }
    private val nightSuggestionCamera by lazy { asInterface(NightSuggestionCamera::class.java) }
    /**
     * Without this interface no RAW handles are requested in set(PROP_MODE), so
     * requestRawOutputHandle stays invalid and onSelectCaptureStreams fails for night captures.
     */
    private val rawControlCamera by lazy {
        asInterface(RawControlCamera::class.java)
    }
    /**
     * Replaced by a new request each time a non-OFF mode is set with app processing and RAW sizes
     * available, and closed when mode becomes OFF.
     */
    private var requestRawInputHandle : Handle = Handle.INVALID
    /**
     * Passed to activateRawOutput in onSelectCaptureStreams; an invalid value there makes night
     * stream selection fail.
     */
    private var requestRawOutputHandle : Handle = Handle.INVALID
    /**
     * While this holds a valid handle from satControlCamera, SAT capture stream selection stays
     * disabled; assigning the result of close() releases it. Mode changes, capture preparation,
     * reprocessing and release all switch it.
     */
    private var satCaptureStreamSelectionDisablingHandle : Handle = Handle.INVALID
    /**
     * When present, onSelectReprocessCaptureStreams leaves reprocess stream selection to it.
     */
    private val satControlCamera by lazy { asInterface(SatControlCamera::class.java) }
    private val zoomCamera by lazy { asInterface(ZoomCamera::class.java) }

    /**
     * The animation duration is the CaptureInfo's estimatedTotalExposureTime, which
     * onPrepareCapturing copies from the estimated exposure time property, or 0 when no night
     * capture is in progress.
     */
    init {
        capturePreviewAnimationCamera = object : LowLightCapturePreviewAnimationCamera<OPNightCameraImpl>(TAG, this@OPNightCameraImpl) {
            override fun onSelectAnimationDuration(params: Camera.PreviewParams): Long {
                return (params.extras.get(EXTRA_CAPTURE_INFO))?.estimatedTotalExposureTime ?: 0
            }
        }
        if (!rawPictureSizes.isEmpty()) {
            Log.d(TAG, "RAW picture sizes: $rawPictureSizes")
        }
        enablePropertyLogs(NightCamera.PROP_MODE, 1)
    }

    /**
     * Picks the zoom used for crop region and fScale: in AUTO it follows zoomCamera (1.0 when
     * absent), with no discrete factors it is fixed at 1.0, otherwise it is this wrapper's own
     * zoom property. For example ON mode with factors [1.0, 2.0] and zoom set to 2.0 returns 2.0,
     * while AUTO with zoomCamera at 3.0 returns 3.0.
     */
    @AccessOnDependencyThread
    private fun getActiveZoom(): Float {
        return when {
            mode == NightCamera.Mode.AUTO -> zoomCamera?.zoom ?: 1.0f
            supportedDiscreteZoomFactors.isEmpty() -> 1.0f
            else -> zoom
        }
    }

    /**
     * Builds one request per burst frame, each differing only in AE exposure compensation taken
     * from CaptureInfo.exposureCompensationAt(i); frameCount comes from onSelectPictureFrameCount,
     * so a target of 4 yields 4 requests. Without CaptureInfo it returns NONE so the default
     * request building applies.
     */
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
        if(captureInfo != null) {
            // Saving first lets restore drop the per-frame compensation so the builder is not left
            // holding the last frame's value for later requests.
            captureRequestBuilder.save()
            for(i in 0 until frameCount) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, captureInfo.exposureCompensationAt(i))
                captureRequests.add(captureRequestBuilder.build())
            }
            captureRequestBuilder.restore()
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult {
        return super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)
    }

    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }

    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }

    /**
     * Fills the CaptureDecision created by onPrepareCaptureDecisionProcessing from the processing
     * result bundle, using defaults when keys are missing: 0 for time and suggestion, 1 frame, and
     * the empty compensation list. Estimated-time properties are only published while capture
     * state is READY, so the value does not change under a running capture.
     */
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        if(mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        if(captureDecision != null) {
            captureDecision.estimatedTotalExposureTime = data.getLong("EstimatedTotalExposureTime", 0L)
            captureDecision.suggestion = data.getInt("SuperNightSuggestion", 0)
            captureDecision.targetFrameCount = data.getInt("FrameCount", 1)
            captureDecision.exposureCompensationList = data.getIntArray("ExposureCompensationStepList") ?: OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
            if (captureState == Camera.CaptureState.READY) {
                // Night is reported as detected for any nonzero suggestion.
                setReadOnly(NightCamera.PROP_IS_NIGHT_DETECTED, captureDecision.suggestion != 0)
                if (isNightDetected) {
                    // The processed estimate is divided by 1,000,000 and rounded, so 2,500,000,000
                    // becomes 2500; a missing or zero estimate falls back to a fixed value per
                    // suggestion.
                    val time = if (captureDecision.estimatedTotalExposureTime > 0) {
                        (captureDecision.estimatedTotalExposureTime/1000000.0).roundToLong()
                    } else {
                        // Suggestion 3 uses FEATURE_ESTIMATED_TIME_TRIPOD, 4 uses
                        // FEATURE_ESTIMATED_TIME_SID, and every other value uses
                        // FEATURE_ESTIMATED_TIME_HAND_HELD.
                        when (captureDecision.suggestion) {
                            3 -> OPNightCamera.FEATURE_ESTIMATED_TIME_TRIPOD.getLong()
                            4 -> OPNightCamera.FEATURE_ESTIMATED_TIME_SID.getLong()
                            else -> OPNightCamera.FEATURE_ESTIMATED_TIME_HAND_HELD.getLong()
                        }
                    }
                    setReadOnly(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME, time)
                } else {
                    // Without night detection the scaled estimate is published as is, including 0.
                    val time = (captureDecision.estimatedTotalExposureTime/1000000.0).roundToLong()
                    setReadOnly(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME, time)
                }
            }
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        return super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)
    }

    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult {
        return super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
    }

    /**
     * Estimates memory for the night burst from the first RAW size and the target frame count;
     * only the first size is used since the RAW streams requested in set(PROP_MODE) use that same
     * size. Returns FAILED when no RAW size exists so the caller knows no estimate was made, and
     * NONE for OFF mode, multi-picture shots or when app processing is off.
     */
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        if(mode == NightCamera.Mode.OFF
            || params.isMultiPictureShot
            || !isAppPictureProcessingEnabled) {
            return OperationResult.NONE
        }
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        val frameCount = captureInfo.targetFrameCount
        if (!rawPictureSizes.isEmpty()) {
            //Take the first is ok.
            val size = rawPictureSizes.first()
            val bytes = Image.getEstimatedImageBytes(size.width, size.height, 32, frameCount)
            estimatedBytesRef.set(bytes)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.FAILED
    }

    /**
     * Handles pictures delivered after reprocessing. Before onPictureReprocessed has started the
     * second pass, the picture is swallowed with SUCCEEDED. Afterwards the first delivery enqueues
     * a picture under the first-pass processing ID, preferring the latest preview frame and
     * falling back to the delivered picture. isProcessedPictureReceived makes later deliveries
     * return NONE.
     */
    override fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        if(!captureInfo.isPictureProcessed) {
            Log.w(TAG, "onPictureCaptured() - Skip unprocessed picture")
            return OperationResult.SUCCEEDED
        }
        if(!captureInfo.isProcessedPictureReceived) {
            Log.w(TAG, "onPictureCaptured() - Enqueue picture with original picture ID ${captureInfo.pictureProcessingId}")
            captureInfo.isProcessedPictureReceived = true
            // The copy is made ownership-shareable before it is enqueued, and the local reference
            // is released in the finally block whether or not enqueueing throws.
            val previewFrame = copyLatestPreviewFrame()?.let {
                it.makeOwnershipShareable()
            }
            if(null != previewFrame) {
                try {
                    this.core.enqueueCapturedPicture(params, request, result, captureInfo.pictureProcessingId, previewFrame)
                } finally {
                    previewFrame.release()
                }
            }
            else{
                Log.w(TAG, "onPictureCaptured() - No latest preview frame")
                this.core.enqueueCapturedPicture(params, request, result, captureInfo.pictureProcessingId, picture)
            }
            return OperationResult.SUCCEEDED
        }
        else {
            return OperationResult.NONE
        }
    }

    override fun onPictureFrameCaptureCompleteEnqueued(
        params: Camera.CaptureParams,
        frameCount: Int,
        localIndex: Int,
        result: TotalCaptureResult,
        flags: Int
    ): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(
            params,
            frameCount,
            localIndex,
            result,
            flags
        )
    }

    /**
     * Runs for each RAW burst frame. The first frame's result is kept as the metadata for
     * reprocessing the merged image, and the last frame opens a "Reprocess RAW frames" capture
     * action whose handle onPictureReprocessed later closes on both success and failure paths. It
     * returns NONE on success so default frame handling still runs.
     */
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        // keep capture result of first frame for reprocessing
        if((flags and Camera2Core.FRAME_FLAG_FIRST) != 0) {
            captureInfo.firstCaptureResult = result
        }
        // reprocess last frame
        if((flags and Camera2Core.FRAME_FLAG_LAST) != 0) {
            // enter RAW frame processing scenario
            val handle : Handle = (this.core as Camera2Core).performCaptureAction("Reprocess RAW frames")
            if (handle.isInvalid) {
                Log.e(TAG, "onPictureFrameCaptured() - Failed to get handle for reprocessing RAW frames")
                return OperationResult.FAILED
            }
            captureInfo.reprocessingCaptureActionHandle = handle
        }
        // log memory after capture last frame
        if((flags and Camera2Core.FRAME_FLAG_LAST) != 0 && FEATURE_DIAGNOSE_MEMORY_USAGE.isTrue) {
            // log current memory statistics
            diagnoseMemoryUsage(onePlusCamera.context,
                "Diagnose memory usage after receiving last night picture frame.")
        }
        return OperationResult.NONE
    }

    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, result: Int, extras: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, result, extras)
    }

    /**
     * Second stage, reached after onProcessedPictureReceived asks the core to reprocess the merged
     * image. It guards with isPictureProcessed so that only one second pass starts. It builds
     * parameters for an update to the existing processing ID and posts the update, input frame and
     * start work to the processing service thread. On the success path the reprocessing capture
     * action is closed right after posting, without waiting for the posted work.
     */
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
        if(captureInfo == null) {
            Log.e(TAG, "onPictureReprocessed() - No capture info")
            return OperationResult.NONE
        }
        if(captureInfo.isPictureProcessed) {
            Log.e(TAG, "onPictureReprocessed() - picture processed")
            return OperationResult.NONE
        }
        Log.d(TAG, "onPictureReprocessed()")

        // enqueue captured picture now
        if(FEATURE_USE_SYNC_PICTURE_PROCESSING.isFalse){
            this.core.enqueueCapturedPicture(params, request, result, pictureId, picture)
        }

        // prepare data
        val captureMetadata = result.copyNativeCameraMetadata()
        val captureImage = picture.shareOwnership()
        var pictureProcessingParams = Bundle()
        var pictureProcessingParams2 = Bundle()
        var pictureProcessingParams3 = Bundle()
        // picture processing params
        if(!(this.core as OPCameraCore).preparePictureProcessingParams(params, 0, captureInfo.pictureProcessingId,
                picture, pictureProcessingParams)) {
            Log.e(TAG, "onPictureReprocessed() - Failed to get template picture processing parameters")
            captureMetadata.release()
            captureImage.release()
            captureInfo.reprocessingCaptureActionHandle.close(CameraCore.FLAG_FAILED)
            return OperationResult.FAILED
        }
        
        // Only the unit list is taken from the template. It falls back to an empty list when the
        // template has none.
        val pictureProcessingUnits = pictureProcessingParams.getStringArrayList("PictureProcessingUnitList") ?: ArrayList<String>()
        // Modify unit list.
        pictureProcessingUnits.remove("SuperNight")

       // The first pass set AutoComplete to false in onPreparePictureProcessing; the update for
       // the same processing ID switches it to true.
       pictureProcessingParams2.putBoolean(
            "AutoComplete", true
        )

       pictureProcessingParams2.putStringArrayList("PictureProcessingUnitList", pictureProcessingUnits)
       pictureProcessingParams2.putInt("InputFormat", captureImage.format)

       // The input size comes from the reprocessed picture itself, which may differ from the RAW
       // frame size.
       pictureProcessingParams2.putParcelable("InputFrameSize",
                MutableSize(picture.width, picture.height))

        // capture result of first frame
        pictureProcessingParams3.putParcelable("CaptureResult", captureMetadata)

       // process picture
        val recycler = {
            captureMetadata.release()
            captureImage.release()
        }
        // Runs on the processing service thread. The else-if chain runs update, add input frame
        // and start processing strictly in order, each only after the previous one returned true,
        // and a null service counts as failure through the false default. Any failure or exception
        // cancels the processing and posts the failing close of the capture action back to this
        // object's dispatcher. The recycler always runs in finally.
        val action: () -> Unit = {
            try{
                // update parameters
                if(!(pictureProcessingService?.updateProcessing(captureInfo.pictureProcessingId, pictureProcessingParams2) ?: false )) {
                    Log.e(TAG, "onPictureReprocessed() - Failed to update processing [${captureInfo.pictureProcessingId}]")
                    // cancel picture processing
                    pictureProcessingService?.cancelProcessing(captureInfo.pictureProcessingId)
                    // fail reprocessing capture action
                    dispatcher.post<Int, Unit>(DispatcherPriority.SEND, CameraCore.FLAG_FAILED) { captureInfo.reprocessingCaptureActionHandle.close(CameraCore.FLAG_FAILED) }
                } else if(!SharedMemoryImage(captureImage).let { inputFrame ->
                        try {
                            pictureProcessingService?.addInputFrame(captureInfo.pictureProcessingId, inputFrame, pictureProcessingParams3) ?: false
                        } finally {
                            inputFrame.release()
                        }
                    }) {
                    Log.e(TAG, "onPictureReprocessed() - Failed to add frame to [${captureInfo.pictureProcessingId}]")
                    // cancel picture processing
                    pictureProcessingService?.cancelProcessing(captureInfo.pictureProcessingId)
                    // fail reprocessing capture action
                    dispatcher.post<Int, Unit>(DispatcherPriority.SEND, CameraCore.FLAG_FAILED) { captureInfo.reprocessingCaptureActionHandle.close(CameraCore.FLAG_FAILED) }
                } else if (!(pictureProcessingService?.processInputFrames(captureInfo.pictureProcessingId, Bundle.EMPTY)?: false))  {
                    Log.e(TAG, "onPictureReprocessed() - Failed to start processing [${captureInfo.pictureProcessingId}]")
                    // cancel picture processing
                    pictureProcessingService?.cancelProcessing(captureInfo.pictureProcessingId)
                    // fail reprocessing capture action
                    dispatcher.post<Int, Unit>(DispatcherPriority.SEND, CameraCore.FLAG_FAILED) { captureInfo.reprocessingCaptureActionHandle.close(CameraCore.FLAG_FAILED) }
                }
            }
            catch (error : Throwable){
                Log.e(TAG, "onPictureReprocessed() - Failed to perform processing [${captureInfo.pictureProcessingId}]", error)
                // Cancellation failures are ignored so the capture action is still closed as
                // failed below.
                try{
                    // cancel picture processing
                    pictureProcessingService?.cancelProcessing(captureInfo.pictureProcessingId)
                } catch (error : Throwable){
                    // ignore
                }
                // fail reprocessing capture action
                dispatcher.post<Int, Unit>(DispatcherPriority.SEND, CameraCore.FLAG_FAILED) { captureInfo.reprocessingCaptureActionHandle.close(CameraCore.FLAG_FAILED) }
            }
            finally {
                recycler()
            }
        }
        // A zero return means the action was not queued, so nothing else will release the metadata
        // and image or end the capture action; both are done here before returning FAILED.
        val postResult = pictureProcessingServiceThread.dispatcher.post(action)
        if(postResult == 0L) {
            Log.e(TAG, "onPictureReprocessed() - Failed to post action for perform processing")
            recycler()
            // fail reprocessing capture action
            captureInfo.reprocessingCaptureActionHandle.close(CameraCore.FLAG_FAILED)
            return OperationResult.FAILED
        }
        // Setting isPictureProcessed switches onPictureCaptured and onProcessedPictureReceived to
        // their second-stage behaviour; the request and result are kept for synchronous mode.
        captureInfo.isPictureProcessed = true
        captureInfo.reprocessingCaptureRequest = request
        captureInfo.reprocessingCaptureResult = result
        captureInfo.reprocessingCaptureActionHandle.close()
        return OperationResult.SUCCEEDED
    }

    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        return super<CaptureHandler>.onPostviewCaptured(params, index, request, postviewId, postview)
    }


    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, timestamp: Long): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)
    }

    /**
     * Consumes the postview frame with SUCCEEDED when night was suggested outside AUTO mode; with
     * no suggestion or in AUTO, where onPrepareCapturing requests the preview frame as postview,
     * it returns NONE so default handling applies.
     */
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        return if(captureInfo.suggestion != 0 && captureInfo.mode != NightCamera.Mode.AUTO) {
            OperationResult.SUCCEEDED
        }
        else {
            OperationResult.NONE
        }
    }

    /**
     * Passes the tripod flag to the decision; when tripod mode is on and automatic tripod
     * detection is disabled, the average gyroscope value is forced to 0.0.
     */
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        if(mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        decisionParams.putBoolean("IsTripodModeEnabled", isTripodModeEnabled)
        if(isTripodModeEnabled && FEATURE_IS_AUTO_TRIPOD.isFalse) {
            decisionParams.putFloat("AverageGyroscopeValue", 0.0f)
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Adds the "SuperNight" unit to preview capture decision processing and reports the capture
     * mode, "Photo" in AUTO and "Night" otherwise. A new CaptureDecision replaces any earlier one
     * on the preview params each time, and onCaptureDecisionCompleted later fills in its values.
     */
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        if(mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        selectedUnit.add("SuperNight")

        // mode
        if (mode == NightCamera.Mode.AUTO) {
            processingParams.putString("CaptureMode", "Photo")
        } else {
            processingParams.putString("CaptureMode", "Night")
        }

        processingParams.putBoolean("IsSeeInDarkEnabled", true)

        // record capture decision
        previewParams.extras.set(EXTRA_CAPTURE_DECISION, CaptureDecision(previewParams))
        return OperationResult.SUCCEEDED
    }

    /**
     * Every still request in a non-OFF mode gets the crop region for the active zoom; the vendor
     * night keys are only written when app processing is on and a CaptureInfo exists. Mapping
     * example: suggestion 3 gives super-night mode 1 and ideal RAW 1, suggestion 2 gives mode 2
     * and ideal RAW 1, suggestion 4 gives mode 0 and ideal RAW 0, and any other value gives mode 0
     * and ideal RAW 1.
     */
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        // scaler crop region
        captureRequestBuilder.setScalerCropRegion(getActiveZoom())
        // control params
        if(isAppPictureProcessingEnabled) {
            // extra info
            val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
            if(captureInfo != null) {
                // super-night scene
                captureRequestBuilder.set(KEY_IS_SUPER_NIGHT, 1)
                var supernightMode : Int = 0
                if (captureInfo.suggestion == 3) {
                    supernightMode = 1
                } else if(captureInfo.suggestion == 2) {
                    supernightMode = 2
                } else {
                    supernightMode = 0
                }

                captureRequestBuilder.set(KEY_SUPER_NIGHT_MODE, supernightMode)
                if(captureInfo.suggestion == 4){
                    captureRequestBuilder.set(KEY_USE_IDEAL_RAW, 0)
                }
                else{
                    captureRequestBuilder.set(KEY_USE_IDEAL_RAW, 1)
                }
                // fScale stays 0.0 when the core reports 3 logical lenses; otherwise it is the
                // zoom recorded when capturing was prepared, not the zoom at the time the request
                // is built.
                var fScale = 0.0f;
                val logicalLenses = (this.core as OPCameraCore).logicalLenses
                if(logicalLenses == 3){
                    // no fScale for 3 logical lenses
                }
                else{
                    fScale = captureInfo.zoomFScale
                }
                captureRequestBuilder.set(KEY_F_SCALE, fScale)
            }
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Marks the session as super-night through session parameters only when app picture processing
     * is on; otherwise returns NONE.
     */
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        if(mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        // enable super-night scene
        if(isAppPictureProcessingEnabled) {
            paramsBuilder.set(KEY_IS_SUPER_NIGHT, 1)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Runs the default summary first, then marks night as active for any nonzero suggestion and
     * reports the suggestion value as the activated mode.
     */
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
        // set night capture summary props
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
        if(captureInfo != null) {
            summaryBuilder.set(NightCamera.SUMMARY_IS_ACTIVE, captureInfo.suggestion != 0)
            summaryBuilder.set(OPNightCamera.SUMMARY_ACTIVATED_MODE, captureInfo.suggestion)
            // no offline processing when processing synchronously
            if(FEATURE_USE_SYNC_PICTURE_PROCESSING.isTrue) {
                summaryBuilder.set(Camera.SUMMARY_HAS_OFFLINE_PROCESSING, false)
            }
        }
    }

    /**
     * Commits or skips a night shot using the preview's latest decision. A zero suggestion only
     * clears night detection, and in ON mode it re-enables SAT stream selection for this shot. A
     * nonzero suggestion snapshots mode, estimate and zoom into a CaptureInfo and takes several
     * handles that onReleaseCaptureResources later closes or restores: SAT stream selection
     * disabled, last-frame start estimation disabled and, in AUTO, the preview frame requested as
     * postview.
     */
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        if(mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        if(params.isMultiPictureShot || !isAppPictureProcessingEnabled) {
            return OperationResult.NONE
        }
        // get recorded data
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        if(captureDecision == null) {
            Log.e(TAG, "onPrepareCapturing() - No capture decision")
            return OperationResult.NONE
        }
        // check suggestion
        if(captureDecision.suggestion == 0) {
            // enable capture stream selection
            if (mode == NightCamera.Mode.ON) {
                // The value stored under this key is only used as a marker:
                // onReleaseCaptureResources in ON mode sees it and disables stream selection again
                // after the shot.
                params.extras.set(EXTRA_CAPTURE_STREAM_SELECTION_DISABLING_HANDLE, satCaptureStreamSelectionDisablingHandle.close())
            }
            setReadOnly(NightCamera.PROP_IS_NIGHT_DETECTED, false)
            return OperationResult.SUCCEEDED
        }
        setReadOnly(NightCamera.PROP_IS_NIGHT_DETECTED, true)
        Log.d(TAG, "onPrepareCapturing() - Suggestion : ${captureDecision.suggestion}, estimated capture time : $estimatedExposureTime")
        // set record data
        val captureInfo = CaptureInfo(mode, params, captureDecision)
        // Reads the estimate that onCaptureDecisionCompleted published, so it drives the preview
        // animation duration.
        captureInfo.estimatedTotalExposureTime = get<Long>(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME)
        captureInfo.zoomFScale = getActiveZoom()
        params.extras.set(EXTRA_CAPTURE_INFO, captureInfo)
        // The preview params are kept on the capture params so onReleaseCaptureResources can
        // remove the CaptureInfo that is also placed on them.
        params.extras.set(EXTRA_PREVIEW_PARAMS, previewParams)
        previewParams.extras.set(EXTRA_CAPTURE_INFO, captureInfo)
        // disable capture stream selection
        if(satCaptureStreamSelectionDisablingHandle.isInvalid) {
            satCaptureStreamSelectionDisablingHandle = satControlCamera?.disableCaptureStreamSelection() ?: Handle.INVALID
        }

        // disable capture start estimation for last picture frame
        params.extras.set(EXTRA_DISABLE_CAPTURE_START_ESTIMATION_HANDLE, (this.core as OPCameraCore).disableLastPictureFrameCaptureStartEstimation())

        // request to get preview frame as postview in AUTO mode
        if (mode == NightCamera.Mode.AUTO) {
            params.extras.set(EXTRA_REQUEST_PREVIEW_AS_POSTVIEW_HANDLE, (this.core as OPCameraCore).requestPreviewFrameAsPostview())
        }
        // start preview capture animation
        capturePreviewAnimationCamera.isEnabled = true

        return OperationResult.SUCCEEDED
    }

    /**
     * Every preview request in a non-OFF mode is flagged super-night and uses the live active zoom
     * for both the crop region and fScale, with fScale 0.0 when the core has 3 logical lenses, and
     * this holds whether or not app processing is on.
     */
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        // scaler crop region
        captureRequestBuilder.setScalerCropRegion(getActiveZoom())
        // no fScale for 3 logical lenses
        val fScale = if ((this.core as OPCameraCore).logicalLenses != 3) getActiveZoom() else 0.0f
        captureRequestBuilder.set(KEY_F_SCALE, fScale)
        captureRequestBuilder.set(KEY_IS_SUPER_NIGHT, 1)
        return OperationResult.SUCCEEDED
    }

    /**
     * First processing pass for the RAW burst: the processing ID is recorded for the later update,
     * second pass and enqueueing, and the night unit receives the per-frame compensation list.
     * AutoComplete false keeps this ID open until onPictureReprocessed updates it, and see-in-dark
     * is enabled only for suggestion 4.
     */
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        val captureInfo = captureParams.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        captureInfo.pictureProcessingId = processingId
        processingUnit.add("SuperNight")
        processingParams.putBoolean("AutoComplete", false)
        processingParams.putBoolean("IsSeeInDarkEnabled", captureInfo.suggestion == 4)
        processingParams.putIntArray("ExposureCompensationStepList", captureInfo.exposureCompensationList)
        return OperationResult.SUCCEEDED
    }

    /**
     * Receives processing output twice per night shot. On the first arrival the merged image is
     * reprocessed through Camera2 with the first frame's capture result. On the second arrival,
     * after onPictureReprocessed has set isPictureProcessed, synchronous mode enqueues it as the
     * final picture using the stored reprocessing request and result, while asynchronous mode
     * ignores it because the reprocessed picture was already enqueued.
     */
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, picture: Image?, extras: Bundle): OperationResult {
        val captureInfo = captureParams.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        // check image
        if(picture == null) {
            Log.e(TAG, "onProcessedPictureReceived() - No processed picture")
            return OperationResult.FAILED
        }
        // check capture result (for reprocessing)
        val captureResult = captureInfo.firstCaptureResult
        if(captureResult == null) {
            Log.e(TAG, "onProcessedPictureReceived() - No capture result to reprocess")
            return OperationResult.FAILED
        }
        // enqueue final processed picture directly if picture has been reprocessed
        if(captureInfo.isPictureProcessed) {
            if(FEATURE_USE_SYNC_PICTURE_PROCESSING.isTrue) {
                val reprocessingCaptureRequest = captureInfo.reprocessingCaptureRequest
                if(reprocessingCaptureRequest == null) {
                    Log.e(TAG, "onProcessedPictureReceived() - Empty reprocessing capture request")
                    return OperationResult.FAILED
                }
                val reprocessingCaptureResult = captureInfo.reprocessingCaptureResult
                if(reprocessingCaptureResult == null) {
                    Log.e(TAG, "onProcessedPictureReceived() - Empty reprocessing capture result")
                    return OperationResult.FAILED
                }
                Log.d(TAG, "onProcessedPictureReceived() - Enqueue final processed picture")
                captureInfo.isProcessedPictureReceived = true
                this.core.enqueueCapturedPicture(captureParams, reprocessingCaptureRequest, reprocessingCaptureResult, processingId, picture)
            } else {
                Log.d(TAG, "onProcessedPictureReceived() - Ignore final processed picture")
            }
            return OperationResult.SUCCEEDED
        }

        // enable capture stream selection
        satCaptureStreamSelectionDisablingHandle = satCaptureStreamSelectionDisablingHandle.close()
        try {
            // perform reprocessing

            if(!(this.core as Camera2Core).reprocessPicture(captureParams, generatePictureId(), picture, captureResult)) {
                Log.e(TAG, "onProcessedPictureReceived() - Failed to reprocess")
                return OperationResult.FAILED
            }
        }
        finally {
            // disable capture stream selection again
            satCaptureStreamSelectionDisablingHandle = satControlCamera?.disableCaptureStreamSelection() ?: Handle.INVALID
        }
        return OperationResult.SUCCEEDED
    }

    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }

    /**
     * Undoes the per-capture state from onPrepareCapturing. In ON mode the SAT disabling handle is
     * taken again only for shots that had enabled selection, in AUTO it is released, and in other
     * modes it is left alone. It then closes the estimation and postview handles, removes the
     * CaptureInfo from the preview params, stops the animation, and resets the estimate to 0
     * before the default release.
     */
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        when(mode) {
            NightCamera.Mode.ON -> {
                if(params.extras.get(EXTRA_CAPTURE_STREAM_SELECTION_DISABLING_HANDLE) != null) {
                    satCaptureStreamSelectionDisablingHandle = satControlCamera?.disableCaptureStreamSelection() ?: Handle.INVALID
                }
            }
            NightCamera.Mode.AUTO -> {
                satCaptureStreamSelectionDisablingHandle = satCaptureStreamSelectionDisablingHandle.close()
            }
            else -> {
                // do nothing.
            }
        }
        // enable capture start estimation
        params.extras.get(EXTRA_DISABLE_CAPTURE_START_ESTIMATION_HANDLE).close()
        // close postview handle.
        params.extras.get(EXTRA_REQUEST_PREVIEW_AS_POSTVIEW_HANDLE).close()
        // remove capture info from preview params
        params.extras.get(EXTRA_PREVIEW_PARAMS)?.extras?.remove(EXTRA_CAPTURE_INFO)
        // finish capture preview animation
        capturePreviewAnimationCamera.isEnabled = false
        // reset readonly props
        setReadOnly(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME, 0L)
        // super call
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }

    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        return super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }

    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult {
        return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
    }

    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
        return super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)
    }

    /**
     * Only ON mode claims the night stream configuration. It sets it when unset, succeeds when
     * another handler already chose the same value and fails when a different value was chosen.
     */
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        if(mode != NightCamera.Mode.ON) {
            return OperationResult.NONE
        }
        val sessionType = sessionTypeRef.get()
        if(sessionType == null) {
            sessionTypeRef.set(STREAM_CONFIG_MODE_NIGHT_MODE)
        }
        else if(sessionType != STREAM_CONFIG_MODE_NIGHT_MODE) {
            Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $sessionType")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Replaces every picture stream in the selection with the RAW output stream requested in
     * set(PROP_MODE). Activating the RAW output yields the stream info, and each RAW image it
     * delivers is pushed into the core as a captured picture frame. The stream is matched to the
     * available list by surface identity, and the step fails if the output was never requested,
     * activation returns null or no available stream matches.
     */
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        if(requestRawOutputHandle.isInvalid) {
            Log.e(TAG, "onSelectCaptureStreams() - Raw output is not requested.")
            return OperationResult.FAILED
        }
        val rawOutputStreamInfo = SimpleRef<OutputStreamInfo>()
        val activateRawOutputHandle = rawControlCamera?.activateRawOutput(requestRawOutputHandle, params, rawOutputStreamInfo) { _, image ->
            (this.core as Camera2Core).enqueueCapturedPictureFrame(params, image)

        }
        if(activateRawOutputHandle == null) {
            Log.e(TAG, "onSelectCaptureStreams() - Cannot activate raw output handle")
            return OperationResult.FAILED
        }
        captureInfo.requestOutputStreamInfo = rawOutputStreamInfo.get()
        // find matching stream
        val requestRawOutputStream = availableStreams.find { it.surface == captureInfo.requestOutputStreamInfo?.surface }
        if(requestRawOutputStream == null) {
            Log.e(TAG, "onSelectCaptureStreams() - Cannot find RAW output stream")
            return OperationResult.FAILED
        }
        // select streams
        selectedStreams.removeIf { it.isPicture }
        selectedStreams.add(requestRawOutputStream)
        return OperationResult.SUCCEEDED
    }

    /**
     * Claims the burst length from the capture decision, for example a target of 6 gives 6 frames
     * built in onBuildCaptureRequests; if another handler already set a count it fails instead of
     * overriding it.
     */
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        if(frameCountRef.get() == null) {
            // preferred frame count
            frameCountRef.set(captureInfo.targetFrameCount)
            return OperationResult.SUCCEEDED
        }
        Log.e(TAG, "onSelectPictureFrameCount() - Already selected by another")
        return OperationResult.FAILED
    }

    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult {
        return super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)
    }

    override fun onSelectPreviewBufferSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)
    }

    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }

    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)
    }

    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Without SAT control, selects for reprocessing the first available picture stream whose size
     * equals the RAW output but whose surface differs from it. The selection is cleared first, so
     * it ends with at most one stream, and it stays empty, still with SUCCEEDED, when none
     * matches.
     */
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        if(satControlCamera != null) {
            // let SAT select streams
            Log.w(TAG, "onSelectReprocessCaptureStreams() - Let SAT camera select streams")
            return OperationResult.NONE
        }
        val requestOutputStreamInfo = captureInfo.requestOutputStreamInfo
        if(requestOutputStreamInfo == null) {
            return OperationResult.FAILED
        }
        selectedStreams.clear()
        availableStreams.find { it.isPicture && it.surface != requestOutputStreamInfo.surface && it.width == requestOutputStreamInfo.width && it.height == requestOutputStreamInfo.height }?.let {
            if(!selectedStreams.contains(it)) {
                selectedStreams.add(it)
            }
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Mode changes are rejected with an exception while preview is active unless the value is
     * unchanged, and unsupported modes return false. After storing the mode, non-OFF modes
     * re-request RAW input and output streams of the first RAW size, and OFF releases them. ON
     * also disables other features and SAT stream selection, while OFF and AUTO release those
     * handles. A preview request is sent only when app processing is off. Zoom accepts only listed
     * discrete factors and is followed by a preview request whose result is returned.
     */
    @AccessOnDependencyThread
    override operator fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        when(key) {
            NightCamera.PROP_MODE -> {
                if (value != get(NightCamera.PROP_MODE) && isPreviewActive) {
                    throw IllegalStateException("Cannot change mode when preview is active")
                }
                // Verify mode value
                val mode = value as NightCamera.Mode
                if(!supportedModes.contains(mode)) {
                    return false
                }
                // Set value
                if(!super.set(key, value)) {
                    return false
                }
                if(mode != NightCamera.Mode.OFF) {
                    if(isAppPictureProcessingEnabled && !rawPictureSizes.isEmpty()) {
                        val size = rawPictureSizes.first()
                        rawControlCamera?.let {
                            // Both handles are closed before new requests so a repeated non-OFF
                            // set does not keep the earlier streams; an invalid result from either
                            // request throws.
                            requestRawInputHandle = requestRawInputHandle.close()
                            requestRawOutputHandle = requestRawOutputHandle.close()
                            val inputStreamHandle = it.requestRawInput(size.width, size.height) ?: Handle.INVALID
                            if (inputStreamHandle.isInvalid) {
                                throw IllegalStateException("Invalid handle. Request RAW input handle failed.")
                            }
                            requestRawInputHandle = inputStreamHandle
                            val outputStreamHandle = it.requestRawOutput(size.width, size.height) ?: Handle.INVALID
                            if (outputStreamHandle.isInvalid) {
                                throw IllegalStateException("Invalid handle. Request RAW output handle failed.")
                            }
                            requestRawOutputHandle = outputStreamHandle
                        }
                    }
                }
                else {
                    requestRawInputHandle = requestRawInputHandle.close()
                    requestRawOutputHandle = requestRawOutputHandle.close()
                }
                // disable cameras
                if(mode == NightCamera.Mode.OFF || mode == NightCamera.Mode.AUTO) {
                    cameraDisablingHandleSet = cameraDisablingHandleSet.closeToNull()
                    satCaptureStreamSelectionDisablingHandle = satCaptureStreamSelectionDisablingHandle.close()
                }
                else {
                    // Collects the handles that disable multi-picture capture, last-frame capture
                    // start estimation, flash, HDR and zoom; flash, HDR and zoom are only added
                    // when their interfaces exist, and closing the set later restores all of them
                    // together.
                    cameraDisablingHandleSet = HandleSet().also {
                        (core as Camera2Core).disableMultiPictureCapture().let { handle ->
                            it.addHandle(handle)
                        }
                        // disable capture start estimation for last picture frame.
                        (core as OPCameraCore).disableLastPictureFrameCaptureStartEstimation().let { handle ->
                            it.addHandle(handle)
                        }
                        flashCamera?.disable()?.let { handle ->
                            it.addHandle(handle)
                        }
                        hdrCamera?.disable()?.let { handle ->
                            it.addHandle(handle)
                        }
                        zoomCamera?.disable()?.let { handle ->
                            it.addHandle(handle)
                        }
                        // ON set again closes the previous set before the new one is stored
                        cameraDisablingHandleSet.closeToNull()
                    }
                    satCaptureStreamSelectionDisablingHandle = satControlCamera?.disableCaptureStreamSelection() ?: Handle.INVALID
                }
                // send preview request
                if(!isAppPictureProcessingEnabled && !core.requestSendPreviewRequest(this)) {
                    Log.e(TAG, "Fail to request send preview request")
                }
                // make sure the exposure time estimator is registered
                exposureControlCamera
                return true
            }
            NightCamera.PROP_ZOOM -> {
                val zoom = value as Float
                if (!supportedDiscreteZoomFactors.contains(zoom)) {
                    throw IllegalArgumentException("Unsupported digital zoom : $zoom")
                }
                if (!super.set(key, value)) {
                    return false
                }
                return core.requestSendPreviewRequest(this)
            }
        }
        return super.set(key, value)
    }

    /**
     * Converts a digital zoom into a crop rectangle on the active sensor area, so 1.0 gives the
     * full area as computed by calculateScalerCropRegion.
     */
    @AccessOnDependencyThread
    private fun CaptureRequestBuilder.setScalerCropRegion(digitalZoom: Float) {
        this.set(CaptureRequest.SCALER_CROP_REGION, this@OPNightCameraImpl.calculateScalerCropRegion(this@OPNightCameraImpl.activeSensorSize, digitalZoom))
    }

    /**
     * Preview-side decision record: suggestion is added here, while the time, frame count and
     * compensation list filled by onCaptureDecisionCompleted belong to OPInternalCaptureDecision.
     */
    private class CaptureDecision(previewParams: Camera.PreviewParams, var suggestion: Int = 0) : OPInternalCaptureDecision(previewParams)

    /**
     * Per-capture state shared by all capture callbacks through the capture params extras; mode
     * and suggestion are copied at creation so later decisions or mode changes do not alter a shot
     * in progress.
     */
    private class CaptureInfo(
        val mode: NightCamera.Mode,
        params: Camera.CaptureParams,
        captureDecision: CaptureDecision?
    ) : OPInternalCaptureInfo(params, captureDecision) {
        /**
         * Set from the FRAME_FLAG_FIRST frame; when null, onProcessedPictureReceived cannot
         * reprocess and fails.
         */
        var firstCaptureResult: TotalCaptureResult? = null
        /**
         * Becomes true once onPictureReprocessed posts the second pass; it separates first-stage
         * from second-stage handling in the picture callbacks.
         */
        var isPictureProcessed = false
        /**
         * Set once a picture for this capture is enqueued, either in onPictureCaptured or in
         * synchronous mode in onProcessedPictureReceived, so later deliveries are not enqueued
         * again.
         */
        var isProcessedPictureReceived = false
        /**
         * Stored with the result below by onPictureReprocessed for synchronous mode, where the
         * final picture is enqueued with them.
         */
        var reprocessingCaptureRequest: CaptureRequest? = null
        var reprocessingCaptureResult: TotalCaptureResult? = null
        /**
         * Stream info returned when the RAW output is activated; its surface and size drive both
         * capture and reprocess stream selection.
         */
        var requestOutputStreamInfo: OutputStreamInfo? = null
        var suggestion = captureDecision?.suggestion ?: 0
        /**
         * Defaults to 1.0 and is replaced by the active zoom in onPrepareCapturing.
         */
        var zoomFScale = 1.0f
        // instance for picture processing
        var pictureProcessingId = ""
        // scenario for reprocessing raw frames
        var reprocessingCaptureActionHandle = Handle.INVALID
    }
}
