package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.media.ExifInterface
import android.os.Binder
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.OPCamera2CoreImpl
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraDeviceThread
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isLongExposureDetected
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.shutterState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.LowLightCapturePreviewAnimationCamera
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.RawControlCamera
import com.ixlalor.camera.next.hardware.camera2.copyNativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.IONImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImagePlane
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.releaseAllAndClear
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.io.ContentResolverOutputStream
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Implementation of OPHdrCamera for Camera2.
 */
class OPHdrV4CameraImpl(camera: Camera2,
                        /** Supported Modes. */
                        private val supportedModes: Set<HdrCamera.Mode>)
    : OPCamera2Wrapper(camera), OPHdrCamera, AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler,
        PreviewCaptureHandler, PreviewStateReceiver<Camera2>, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    /**
     * Internal capture info.
     * @property captureParams Capture parameters.
     * @property captureDecision Capture decision.
     */
    internal inner class InternalCaptureInfo(captureParams: Camera.CaptureParams, captureDecision: InternalPreviewInfo?)
        : OPInternalCaptureInfo(captureParams, captureDecision) {

        /** Internal capture action handle. */
        var captureActionHandle = Handle.INVALID!!

        /** Handle of capture start callback estimation for extend internal shutter estimated time. **/
        var disableCaptureStartEstimationHandle = Handle.INVALID!!

        /** Capture request used for enqueuing processed picture. */
        var finalCaptureRequest: CaptureRequest? = null

        /** Whether HDR is required or not. */
        var isHdrRequired = false

        /** Whether picture is post processed or not. */
        var isPictureProcessed = false

        /** Whether HDR processed picture is received or not. */
        var isProcessedPictureReceived = false

        /** Low light HDR . */
        var isLowLightHdr = false

        /** Whether super portrait processing is needed or not. */
        var isSuperPortraitNeeded = captureDecision?.isSuperPortraitNeeded ?: false

        /** HDR mode. */
        var mode = HdrCamera.Mode.OFF

        /** RAW output stream for picture. */
        var requestOutputStreamInfo: OutputStreamInfo? = null

        /** Handle of capture action for dump RAW frames. */
        var dumpRawFramesActionHandle = Handle.INVALID!!

        /** Picture ID. */
        var pictureId = generatePictureId()

        /** ID of RAW frame processing. */
        var rawFrameProcessingId = generatePictureId()

        /** Received picture frames. */
        val pictureFrames = ArrayList<Image>()

        /** Postview frame. */
        var postiviewFrame: Image? = null

        /** Received RAW frame. */
        var rawFrames =  ArrayList<Image>()

        /** Total capture results. */
        var totalCaptureResults = ArrayList<TotalCaptureResult>()

        /** Death notifiers. */
        val deathNotifiers = HashSet<Binder>()

        /** Capture timestamp. */
        val captureTime = System.currentTimeMillis()

        /**
         * Check whether RAW frames are required or not.
         * @return Whether RAW frames are required or not.
         */
        val isReprocessNeeded: Boolean
            get() = isHdrRequired && !isLowLightHdr
    } // InternalCaptureInfo

    /**
     * Internal preview information.
     * @property previewParams Preview parameters.
     */
    internal class InternalPreviewInfo(previewParams: Camera.PreviewParams)
        : OPInternalCaptureDecision(previewParams) {

        /** Whether super portrait processing is needed or not. */
        var isSuperPortraitNeeded = false
    } // InternalPreviewInfo

    /**
     * Disabling handle.
     */
    private inner class DisablingHandle(flags: Int) : Handle("DisableHdr") {

        /** Check whether disabling is preemptible or not. */
        val isPreemptible = (flags and 1) != 0

        /**
         * Complete and release.
         */
        fun complete() {
            this.closeDirectly()
        }

        /**
         * Called when being closed.
         * @param flags Close flags.
         */
        override fun onClose(flags: Int) {
            this@OPHdrV4CameraImpl.enable(this)
        }
    }   // DisablingHandle

    companion object {
        /** Feature to dump frames from HDR. */
        private val FEATURE_DUMP_RAW_PICTURE_FRAMES = Feature.create("Dump.OPHdrV4Camera.RawPictureFrames")

        /** Feature to enable to specify a RAW size to take night RAW. */
        private val FEATURE_ENABLE_SET_SINGLE_NIGHT_RAW_SIZE = Feature.create("OPHdrV4Camera.EnableSetSingleNightRawSize")

        /** Feature to specify a RAW size to take night RAW. */
        private val FEATURE_USE_SINGLE_NIGHT_RAW_SIZE = Feature.create("OPHdrV4Camera.SingleNightRawSize")

        /** Feature to enable custom shutter state control (for close shutter early) for back camera. */
        private val FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_BACK = Feature.create("OPHdrV4Camera.UseCustomShutterStateControl.Back")

        /** Feature to enable custom shutter state control (for close shutter early) for front camera. */
        private val FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_FRONT = Feature.create("OPHdrV4Camera.UseCustomShutterStateControl.Front")

        /** Extra keys for default HDR exposure compensation step. */
        private val EXTRA_KEY_DEFAULT_HDR_EXPOSURE_COMPENSATION_STEP = Camera.ExtraKey.create<Float>("OPHdrV4CameraImpl.DefaultExposureCompensationStep", Float::class.javaObjectType)

        /** Extra keys for capture info. */
        private val EXTRA_KEY_CAPTURE_INFO = Camera.ExtraKey.create<InternalCaptureInfo>("OPHdrV4CameraImpl.InternalCaptureInfo", InternalCaptureInfo::class.java)

        /** Extra keys for disable handle of auto shutter state change. */
        private val EXTRA_DISABLE_AUTO_SHUTTER_HANDLE = Camera.ExtraKey.create<Handle>("OPHdrV4CameraImpl.DisableAutoShutterHandle", Handle::class.java)

        /** Extra keys for internal preview info. */
        private val EXTRA_KEY_INTERNAL_PREVIEW_INFO = Camera.ExtraKey.create<InternalPreviewInfo>("OPHdrV4CameraImpl.InternalPreviewInfo", InternalPreviewInfo::class.java)

        /** Key for getting all available single Lens picture sizes.  */
        private val KEY_SINGLE_LENS_PICTURE_SIZES = newCameraCharacteristicsKey("${OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS}SingleNightRawSize", IntArray::class.java)

        /**
         * Key for setting HDR reprocessing flag to capture request.
         */
        private val KEY_IS_HDR_REPROCESSING = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}IsHdrReprocessing", Int::class.javaObjectType)
    } // Companion

    /**
     * Estimated exposure time of current capture. (unit in ms)
     */
    @Volatile
    private var estimatedExposureTime: Long = 0

    private var isBound = false// Whether camera is bound yet or not.

    // Dynamic values.
    internal var mode = if (supportedModes.contains(HdrCamera.Mode.AUTO)) HdrCamera.Mode.AUTO else HdrCamera.Mode.OFF
        // Set HDR mode to back-end.
        set(value) {
            field = value
            hdrCaptureDecisionCamera.mode = value
        }

    private var requestedMode: HdrCamera.Mode = mode

    // Capture preview animation camera
    private val capturePreviewAnimationCamera = object : LowLightCapturePreviewAnimationCamera<OPHdrV4CameraImpl>(TAG, this@OPHdrV4CameraImpl) {
        override fun onSelectAnimationDuration(params: Camera.PreviewParams): Long {
            return estimatedExposureTime
        }
    }

    // Internal collections.
    private val disablingHandles = HashSet<DisablingHandle>()
    private val rawPictureSizes = HashSet<Size>()

    // Camera sub-components.
    private val exposureControlCamera: ExposureControlCamera? by lazy { this.asInterface(ExposureControlCamera::class.java) }
    private val flashCamera: FlashCamera? by lazy(FlashCameraProvider(this))
    private val hdrCaptureDecisionCamera by lazy(HdrCaptureDecisionCameraProvider(this))
    private val rawControlCamera: RawControlCamera? by lazy { this.asInterface(RawControlCamera::class.java) }

    /** Be used to store flash disabling handle. */
    private var flashDisablingHandle = Handle.INVALID!!

    /** Handles of RAW input and output requests. */
    private var requestRawOutputHandle = Handle.INVALID!!
    private var requestRawInputHandle = Handle.INVALID!!

    // Update mode operation.
    internal val updateModeOperation = UniqueDispatcherOperation(this) {
        this@OPHdrV4CameraImpl.updateMode(false)
    }   // updateModeOperation

    // Initialize
    init {

        // initialize readonly properties.
        setReadOnly(HdrCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
        setReadOnly(HdrCamera.PROP_SUPPORTED_MODES, this.supportedModes)

        enablePropertyLogs(HdrCamera.PROP_ENABLING_STATE, 1)
        enablePropertyLogs(HdrCamera.PROP_IS_HDR_REQUIRED, 1)
        enablePropertyLogs(HdrCamera.PROP_MODE, 1)
        enablePropertyLogs(OPHdrCamera.PROP_IS_LOW_LIGHT_HDR_DETECTED, 1)

        // SingleNightRawPictureSize
        val singleNightRawSizes: IntArray = characteristics.get(KEY_SINGLE_LENS_PICTURE_SIZES, IntArray(0))
        // The characteristic is a flat list of width,height pairs; for example, [4000, 3000, 2000,
        // 1500] gives 4000x3000 and 2000x1500. A trailing odd value is ignored.
        for (i in 0 until singleNightRawSizes.size / 2) {
            val size = Size(singleNightRawSizes[(i shl 1)], singleNightRawSizes[(i shl 1) + 1])
            if (FEATURE_ENABLE_SET_SINGLE_NIGHT_RAW_SIZE.getBoolean()) {
                val customSingleNightRawSize = Size.parseSize(FEATURE_USE_SINGLE_NIGHT_RAW_SIZE.getString())
                rawPictureSizes.add(customSingleNightRawSize)
            } else {
                rawPictureSizes.add(size)
            }
        }
    }   // init

    /**
     * Capture picture with HDR.
     *
     * @param captureActionHandle Handle of capturing action.
     * @param device Camera device.
     * @param params Capture parameters.
     * @param captureRequestBuilder Capture request template builder.
     * @param captureRequests Built capture requests, and list of each picture frame.
     * @param captureCallback Callback for capturing.
     * @return Capturing result.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle,
                           device: CameraDevice,
                           captureSession: CameraCaptureSession,
                           params: Camera.CaptureParams,
                           captureRequestBuilder: CaptureRequestBuilder,
                           captureRequests: List<List<CaptureRequest>>,
                           captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        if (super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback) == OperationResult.FAILED)
            return OperationResult.FAILED

        val captureInfo = params.extras[EXTRA_KEY_CAPTURE_INFO]
        if (captureInfo != null) {
            if (params.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE]?.isValid == true) {
                core.notifyShutterStateChanged(params, Camera.ShutterState.CAPTURING)
                if (estimatedExposureTime > 0) {
                    Log.w(TAG, "onCapture() - Estimated exposure duration of low light hdr: $estimatedExposureTime ms")
                    // The shutter is reported as CAPTURING immediately and closed on a timer,
                    // because automatic shutter notifications were switched off for this capture
                    // in onPrepareCapturing().
                    dispatcher.post(estimatedExposureTime) {
                        // The delayed task can fire after a newer capture has started, so it only
                        // acts if these params are still current and the shutter is still
                        // CAPTURING.
                        if (!core.isCurrentCaptureParams(params))
                            return@post
                        if (shutterState != Camera.ShutterState.CAPTURING)
                            return@post
                        Log.w(TAG, "onCapture() - Estimated exposure duration reached")
                        core.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
                    }
                } else {
                    // No exposure estimate is available, so the shutter-close delay is derived
                    // from the frame count; for example 8 frames at the default 100 ms interval
                    // give 800 ms.
                    val estimateCaptureDurationTime = captureInfo.targetFrameCount * OPHdrCamera.FEATURE_ESTIMATED_LOW_LIGHT_HDR_FRAME_INTERVAL.getLong(100)
                    Log.w(TAG, "onCapture() - Long exposure with low light hdr (${captureInfo.targetFrameCount} frames), estimated capture duration: $estimateCaptureDurationTime ms")
                    dispatcher.post(estimateCaptureDurationTime) {
                        if (!core.isCurrentCaptureParams(params))
                            return@post
                        if (shutterState != Camera.ShutterState.CAPTURING)
                            return@post
                        Log.w(TAG, "onCapture() - Estimated capture duration reached")
                        core.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
                    }
                }
            }
        }
        return OperationResult.NONE
    }

    /**
     * Called when capture decision is completed.
     *
     * @param previewParams Preview parameters.
     * @param result Decision result.
     * @param data Decision data.
     * @param tag Additional data for internal use.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // call super
        if (super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag) == OperationResult.FAILED)
            return OperationResult.FAILED

        // Get internal preview info.
        var previewInfo = previewParams.extras[EXTRA_KEY_INTERNAL_PREVIEW_INFO]
        if (previewInfo == null) {
            previewInfo = InternalPreviewInfo(previewParams)
            previewParams.extras[EXTRA_KEY_INTERNAL_PREVIEW_INFO] = previewInfo
        }

        // Save data.
        previewInfo.targetFrameCount = data.getInt("FrameCount", 1)

        previewInfo.exposureCompensationList = data.getIntArray("ExposureCompensationStepList")
                ?: OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION

        previewInfo.estimatedTotalExposureTime = data.getLong("EstimatedTotalExposureTime", 0L)

        // The estimate is only refreshed while no capture is running, so a capture in progress
        // keeps the exposure time it started with.
        if (captureState == Camera.CaptureState.READY) {
            estimatedExposureTime =
                    if (previewInfo.estimatedTotalExposureTime > 0)
                        // The HAL estimate arrives in nanoseconds and is stored in milliseconds;
                        // for example 1,500,000,000 ns rounds to 1500 ms.
                        Math.round(previewInfo.estimatedTotalExposureTime / 1000000.0)
                    else
                        0L
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called by Core.Camera.onCapture() thread, if Camera.capture() is called.
     *
     * @param params Capture parameters.
     * @param captureRequestBuilder Capture request template builder.
     * @param captureRequests Built capture requests, and list of each picture frame.
     * @return Building result,  OperationResult.FAILED to cancel capture.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, frameIndex: Int, totalFrameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // get capture info.
        val captureInfo = params.extras[EXTRA_KEY_CAPTURE_INFO]
        if (captureInfo == null) {
            Log.w(TAG, "onBuildCaptureRequests() - Empty CaptureInfo.")
            // if capture info is empty, capture will still happen, but will do nothing if non-reprocess HDR
            return OperationResult.NONE
        }

        Log.d(TAG, "onBuildCaptureRequests() - CaptureInfo isHdrRequired: " + captureInfo.isHdrRequired)

        // check HDR required or not, if not, just do nothing
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        // Check RAW capture configuratio if needed to reprocess
        val cameraOutputStreamInfo = captureInfo.requestOutputStreamInfo
        if (cameraOutputStreamInfo == null) {
            // A missing RAW stream only matters when a RAW frame must be reprocessed; plain HDR
            // and low-light HDR can still build their requests.
            if (captureInfo.isReprocessNeeded) {
                Log.e(TAG, "onBuildCaptureRequests() - No valid RAW stream.")
                return OperationResult.FAILED
            }
        }

        // The builder is saved here and restored after the loop, so the per-frame exposure
        // compensation and stream changes do not reach other handlers.
        captureRequestBuilder.save()

        Log.v(TAG, "onBuildCaptureRequest() - frameCount: $totalFrameCount")

        val rawCaptureDump = FEATURE_DUMP_RAW_PICTURE_FRAMES.isTrue

        for (i in 0 until totalFrameCount) {
            // Add RAW output stream if needed to reprocess
            if (cameraOutputStreamInfo != null) {
                // for reprocessing case, only add camera RAW stream to first picture request
                if (i == 0 || rawCaptureDump)
                    // When reprocessing, only the first request carries the RAW stream, so exactly
                    // one RAW frame is produced. Dump mode adds it to every request so that each
                    // frame can be written out.
                    captureRequestBuilder.streams.add(cameraOutputStreamInfo)
            }

            // set exposure compensation step
            captureRequestBuilder[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION] = captureInfo.exposureCompensationAt(i)

            // build
            val captureRequest = captureRequestBuilder.build()

            // add
            captureRequests.add(captureRequest)

            // Remove RAW output stream
            if (cameraOutputStreamInfo != null) {
                // for reprocessing case, only add camera RAW stream to first picture request
                if (i == 0 || rawCaptureDump)
                    // The stream has to be removed after each build, or it would leak into the
                    // later requests that share this builder.
                    captureRequestBuilder.streams.remove(cameraOutputStreamInfo)
            }
        }

        // restore
        captureRequestBuilder.restore()

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when a picture frame has been captured.
     * @param params Capture parameters.
     * @param frameIndex Index of picture frame.
     * @param localIndex Local index of picture frame.
     * @param captureRequest Capture request.
     * @param totalCaptureResult Total capture result.
     * @param frame Picture frame received.
     * @param flags Frame callback flags, including whether this is the last frame or not.
     * @return Picture frame capturing result.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, frameIndex: Int, localIndex: Int, captureRequest: CaptureRequest, totalCaptureResult: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        // get capture info.
        val captureInfo = params.extras[EXTRA_KEY_CAPTURE_INFO]
        if (captureInfo == null) {
            return OperationResult.NONE
        }
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }
        // add capture result
        captureInfo.totalCaptureResults.add(frameIndex, totalCaptureResult)

        val isLastFrame = flags and Camera2Core.FRAME_FLAG_LAST != 0
        // The postview can arrive before frame 0's capture result. In that case it is stashed in
        // onPostviewCaptured() and enqueued here, once a result exists.
        if (isAsyncAppPictureProcessingEnabled && frameIndex == 0)
            captureInfo.postiviewFrame?.let {
                core.enqueueCapturedPicture(params, captureRequest, totalCaptureResult, captureInfo.pictureId, it)
            }

        enqueueHdrFrame(params, frame)

        // check reprocess required or not, if not, do nothing
        if (isLastFrame && captureInfo.isReprocessNeeded) {
            // get output image, if not got, fail the capturing immediately
            val captureResult = captureInfo.totalCaptureResults.firstOrNull()
            if (captureResult == null) {
                Log.e(TAG, "onPictureFrameCaptured() - No able to reprocess. Failed to reprocess")
                captureInfo.captureActionHandle = captureInfo.captureActionHandle.close(CameraCore.FLAG_FAILED)
                return OperationResult.FAILED
            }

            captureResult.let {
                // Reprocessing only starts if the RAW frame has already arrived. Otherwise
                // onRawPictureCaptured() starts it when the frame comes in, so reprocessing is
                // triggered whichever side arrives last.
                dispatcher.post(DispatcherPriority.SEND) {
                    // RAW frame not received yet, reprocessing will start when it arrives
                    val rawFrame = captureInfo.rawFrames.firstOrNull() ?: return@post
                    if (!core.reprocessPicture(params, captureInfo.rawFrameProcessingId, rawFrame, it)) {
                        Log.e(TAG, "onPictureFrameCaptured() - Failed to reprocess")
                        captureInfo.captureActionHandle = captureInfo.captureActionHandle.close(CameraCore.FLAG_FAILED)
                    }
                }
            }
        }

        if (FEATURE_DUMP_RAW_PICTURE_FRAMES.isTrue) {
            dumpRawFrame(captureInfo, frameIndex)
        }

        return OperationResult.SUCCEEDED
    }

    /**
     * Called when picture frame capturing has been started.
     * @param params Capture parameters.
     * @param frameIndex Index of picture frame to receive.
     * @param localIndex Local index of picture frame to receive.
     * @param captureRequest Capture request.
     * @param timestamp Timestamp of capture start.
     * @param flags Flags.
     * @return Processing result.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, frameIndex: Int, localIndex: Int, captureRequest: CaptureRequest, timestamp: Long, flags: Int): OperationResult {
        if (super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, frameIndex, localIndex, captureRequest, timestamp, flags) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // get capture info.
        val captureInfo = params.extras[EXTRA_KEY_CAPTURE_INFO] ?: return OperationResult.NONE
        if (!captureInfo.isHdrRequired)
            return OperationResult.NONE

        // set final capture request
        if (localIndex == 0) {
            captureInfo.finalCaptureRequest = captureRequest
        }

        return OperationResult.NONE
    }

    /**
     * Called when a picture frame has been reprocessed.
     * @param captureParams Capture parameters.
     * @param captureRequest Capture request.
     * @param pictureId Picture ID.
     * @param picture Processed Picture.
     * @return Processing result.
     */
    @AccessOnDependencyThread
    override fun onPictureReprocessed(captureParams: Camera.CaptureParams, captureRequest: CaptureRequest, captureResult: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        // get capture info
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO]
        if (captureInfo == null) {
            return OperationResult.NONE
        }

        //Check Hdr required or not, If not required, return
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        if (captureInfo.isPictureProcessed) {
            Log.w(TAG, "onPictureReprocessed() - picture is already processed.")
            return OperationResult.NONE
        }

        // Only the reprocess started with rawFrameProcessingId is accepted, and isPictureProcessed
        // guards against a second delivery being enqueued twice.
        if (captureInfo.rawFrameProcessingId != pictureId) {
            Log.w(TAG, "onPictureReprocessed() - inconsistent picture id.")
            return OperationResult.NONE
        }

        Log.d(TAG, "onPictureReprocessed() - pictureId: $pictureId, rawPictureId: ${captureInfo.rawFrameProcessingId}")


        captureInfo.isPictureProcessed = true
        captureInfo.isProcessedPictureReceived = true

        // add capture result
        captureInfo.totalCaptureResults.add(captureResult)

        // The reprocessed picture counts as one HDR frame, which is why
        // onSelectPictureFrameCount() asks for targetFrameCount - 1 YUV frames when reprocessing.
        enqueueHdrFrame(captureParams, picture)
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when a postview frame has been captured.
     * @param params Capture parameters.
     * @param index Index of postview frame.
     * @param captureRequest Capture request.
     * @param postviewId ID of postview frame.
     * @param postview Postview frame captured.
     * @return Processing result.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, captureRequest: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        if (super<CaptureHandler>.onPostviewCaptured(params, index, captureRequest, postviewId, postview) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // get capture info.
        val captureInfo = params.extras[EXTRA_KEY_CAPTURE_INFO] ?: return OperationResult.NONE
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        // If a capture result already exists for frame 0, the postview is enqueued now. Otherwise
        // the first postview is kept, with shared ownership, for onPictureFrameCaptured() and
        // released in onReleaseCaptureResources().
        if (captureInfo.totalCaptureResults.isNotEmpty() && index == 0) {
            val captureResult = captureInfo.totalCaptureResults[index]
            if (isAsyncAppPictureProcessingEnabled)
                core.enqueueCapturedPicture(params, captureRequest, captureResult, captureInfo.pictureId, postview)
        } else if (captureInfo.postiviewFrame == null) {
            captureInfo.postiviewFrame = postview.shareOwnership()
        }

        return OperationResult.NONE
    }

    /**
     * Called before capturing pictures.
     *
     * @param handle Handle of action.
     * @param device Camera device.
     * @param previewParams Parameters for preview request.
     * @param captureParams Parameters for capture request.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, captureParams: Camera.CaptureParams): OperationResult {

        // check enabling state
        if (enablingState.isDisabled || mode == HdrCamera.Mode.OFF)
            return OperationResult.NONE

        // HDR frames are merged by app-side picture processing, so the capture proceeds without
        // app-side HDR when that processing is unavailable.
        if (!isAppPictureProcessingEnabled) {
            Log.w(TAG, "onPrepareCapturing() - App picture processing is disabled")
            return OperationResult.NONE
        }

        // check multi picture shot or not, if so, disabling HDR
        val mode = if (captureParams.isMultiPictureShot) HdrCamera.Mode.OFF else this.mode

        val previewInfo = previewParams.extras[EXTRA_KEY_INTERNAL_PREVIEW_INFO]
        val captureInfo: InternalCaptureInfo
        if (previewInfo != null) {
            captureInfo = InternalCaptureInfo(captureParams, previewInfo)

            // With a decision result present, HDR runs only if the decision camera also asks for
            // it. Low-light HDR is taken from the decision even when the mode is OFF, but
            // isHdrRequired gates all later use of it.
            captureInfo.isHdrRequired = mode != HdrCamera.Mode.OFF && hdrCaptureDecisionCamera[OPHdrCaptureDecisionCamera.PROP_IS_HDR_CAPTURE_REQUIRED]
            captureInfo.isLowLightHdr = hdrCaptureDecisionCamera[OPHdrCaptureDecisionCamera.PROP_IS_LOW_LIGHT_HDR_CAPTURE_REQUIRED]
            captureInfo.estimatedTotalExposureTime = previewInfo.estimatedTotalExposureTime
        } else {
            // check default EV.
            val defaultEv = previewParams.extras[EXTRA_KEY_DEFAULT_HDR_EXPOSURE_COMPENSATION_STEP] ?: 0f
            // With no decision data, a near-zero default EV step means the HAL sees no need for
            // HDR, so the capture proceeds without it.
            if (defaultEv.isCloseTo(0f, 0.01f)) {
                // decision empty and HAL also reports no need of HDR
                Log.w(TAG, "onPrepareCapturing() - Decision info empty, HAL also report no need hdr.")
                return OperationResult.NONE
            }
            // The fallback uses three frames: about two thirds of the default EV, 0, and the full
            // default EV. For example, a default of -3 gives [-2, 0, -3].
            val exposureCompensations = intArrayOf((defaultEv * 0.667f).roundToInt(), 0, defaultEv.roundToInt())
            Log.w(TAG, "onPrepareCapturing() - Decision info empty, use default exposure compensation list: ${Arrays.toString(exposureCompensations)}")

            val defaultPreviewInfo = InternalPreviewInfo(previewParams)
            defaultPreviewInfo.exposureCompensationList = exposureCompensations
            defaultPreviewInfo.targetFrameCount = 3

            captureInfo = InternalCaptureInfo(captureParams, defaultPreviewInfo)
            captureInfo.isHdrRequired = mode != HdrCamera.Mode.OFF
        }

        if (!captureInfo.isHdrRequired) {
            Log.d(TAG, "onPrepareCapturing() - Hdr is not required")
            return OperationResult.NONE
        }

        captureInfo.mode = mode


        if (captureInfo.targetFrameCount <= 1) {
            Log.w(TAG, "onPrepareCapturing() - Cannot take HDR")
        } else if (captureInfo.isLowLightHdr)
            Log.v(TAG, "onPrepareCapturing() - Take LLHDR with ${captureInfo.targetFrameCount} frames, exposure compensations: ${Arrays.toString(captureInfo.exposureCompensationList)}")
        else {
            Log.v(TAG, "onPrepareCapturing() - Take HDR with ${captureInfo.targetFrameCount} frames, exposure compensations: ${Arrays.toString(captureInfo.exposureCompensationList)}")
        }

        // make internal capture action
        captureInfo.captureActionHandle = core.performCaptureAction("Capture HDR frames")
        if (FEATURE_DUMP_RAW_PICTURE_FRAMES.isTrue) {
            // make extra internal capture action if needed
            captureInfo.dumpRawFramesActionHandle = core.performCaptureAction("Capture and dump HDR RAW frames")
        }

        // add capture info to parameters
        captureParams.extras[EXTRA_KEY_CAPTURE_INFO] = captureInfo

        // activate RAW output if needed
        if (captureInfo.isReprocessNeeded) {
            val outputStreamInfoRef = SimpleRef<OutputStreamInfo>()
            val rawControlCamera = this.rawControlCamera
            if (rawControlCamera == null) {
                Log.e(TAG, "onPrepareCapturing() - Not able to activate RAW output.")
                return OperationResult.FAILED
            }
            // The RAW output is tied to this capture. onRawPictureCaptured() receives the single
            // RAW frame used for reprocessing.
            val handle = rawControlCamera.activateRawOutput(requestRawOutputHandle, captureParams, outputStreamInfoRef, this::onRawPictureCaptured)
            if (handle == null) {
                Log.e(TAG, "onPrepareCapturing() - Not able to activate RAW output.")
                return OperationResult.FAILED
            }
            // A valid handle is returned only when a RAW stream was actually provided; otherwise
            // requestOutputStreamInfo stays null and request building fails later if reprocessing
            // is needed.
            if (handle.isValid) {
                // get capture info.
                val info = captureParams.extras[EXTRA_KEY_CAPTURE_INFO]

                info?.requestOutputStreamInfo = outputStreamInfoRef.get()
            }
        }

        // disable capture start callback estimation for custom shutter state control
        if (captureInfo.isLowLightHdr && useCustomShutterStateControl) {

            // disabling estimation
            if (estimatedExposureTime <= 0) {
                captureInfo.disableCaptureStartEstimationHandle = core.disableCaptureStartCallbackEstimation()
            } else if (exposureControlCamera?.isLongExposureDetected == true || isFrontCamera){

                // disabling shutter state change notification from camera core
                captureParams.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE] = core.disableAutoShutterStateChangeWhenCapturing()

                // animation
                capturePreviewAnimationCamera.isEnabled = true
            }

        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called before initiating picture processing.
     *
     * @param captureParams Capture parameters.
     * @param frameIndex Index of picture frame.
     * @param pictureId Picture ID.
     * @param frame Picture frame to process.
     * @param arguments Arguments for picture processing.
     * @param processingUnit Processing unit.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, frameIndex: Int, pictureId: String, frame: Image, arguments: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO] ?: return OperationResult.NONE
        // Frames are routed to the LowLightHDR or HDR unit. Super portrait is added only for
        // front-camera low-light HDR.
        if (captureInfo.isHdrRequired) {
            if (captureInfo.isLowLightHdr) {
                processingUnit.add("LowLightHDR")
                if (captureInfo.isSuperPortraitNeeded && isFrontCamera)
                    processingUnit.add("SuperPortrait")
            } else
                processingUnit.add("HDR")
            arguments.putIntArray("ExposureCompensationStepList", captureInfo.exposureCompensationList)
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when processed picture has been received or failed for receiving.
     * Notice, callback from worker thread.
     *
     * @param captureParams Capture parameters.
     * @param processingId Picture ID of processed picture.
     * @param processedPicture Processed picture received.
     * @param resultData Result data.
     * @return OperationResult.FAILED to abort processing.
     */
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, processedPicture: Image?, resultData: Bundle): OperationResult {
        if (super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, processedPicture, resultData) == OperationResult.FAILED)
            return OperationResult.FAILED

        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO] ?: return OperationResult.NONE
        Log.v(TAG, "onProcessedPictureReceived() - Processing ID: $processingId, picture ID: ${captureInfo.pictureId}")

        // check HDR picture or not
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        // check processing ID
        if (processingId != captureInfo.pictureId) {
            return OperationResult.NONE
        }

        // check picture
        if (processedPicture == null) {
            return OperationResult.FAILED
        }

        // enqueue captured picture
        if (!core.enqueueCapturedPicture(captureParams, captureInfo.finalCaptureRequest ?: return OperationResult.FAILED, captureInfo.totalCaptureResults.firstOrNull()
                        ?: return OperationResult.FAILED, processingId, processedPicture)) {
            Log.e(TAG, "onProcessedPictureReceived() - Failed to enqueue captured picture")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called before building capture request for reprocessing picture.
     *
     * @param device Camera device.
     * @param params Capture parameters.
     * @param captureRequestBuilder Capture request builder.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
            return OperationResult.FAILED

        // get capture info.
        val captureInfo = params.extras[EXTRA_KEY_CAPTURE_INFO] ?: return OperationResult.NONE

        if (captureInfo.isReprocessNeeded) {
            Log.d(TAG, "onPrepareReprocessCaptureRequest() - HDR reprocessing.")
            captureRequestBuilder[KEY_IS_HDR_REPROCESSING] = 1
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Called when releasing resources for capturing.
     *
     * @param captureParams Parameters for capture request.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(captureParams: Camera.CaptureParams) {
        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO]
        captureInfo?.let {
            it.pictureFrames.releaseAllAndClear()
            it.rawFrames.releaseAllAndClear()
            it.postiviewFrame?.release()

            it.disableCaptureStartEstimationHandle.close()

            // stop capture preview animation after low light shot with custom shutter state control
            capturePreviewAnimationCamera.isEnabled = false
        }

        // The estimate is cleared after every capture, even one without HDR info, so the next
        // capture does not reuse a stale shutter duration.
        estimatedExposureTime = 0L

        // This restores automatic shutter-state notifications that were disabled for the capture
        // in onPrepareCapturing().
        captureParams.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE]?.close()

        // call super.
        super<CaptureHandler>.onReleaseCaptureResources(captureParams)
    }

    /**
     * Called when released resources for previewing.
     *
     * @param previewParams Parameters used for previewing.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(previewParams: Camera.PreviewParams) {
        // reset property
        setReadOnly(HdrCamera.PROP_IS_HDR_REQUIRED, false)
        // call super
        super<PreviewCaptureHandler>.onReleasePreviewResources(previewParams)
    }

    /**
     * Called to determine frame count to capture.
     *
     * @param device Camera device.
     * @param params Capture parameters.
     * @param availableFrameCount Index of capture.
     * @param frameCount Reference for setting frame count.
     * @return Processing result, OperationResult.FAILED to cancel preparing capturing.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, availableFrameCount: Int, frameCount: Ref<Int>): OperationResult {
        if (super<CaptureHandler>.onSelectPictureFrameCount(device, params, availableFrameCount, frameCount) == OperationResult.FAILED)
            return OperationResult.FAILED

        // get capture info.
        val captureInfo = params.extras[EXTRA_KEY_CAPTURE_INFO] ?: return OperationResult.NONE
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        Log.v(TAG, "onSelectPictureFrameCount() - Desired frames: ${captureInfo.targetFrameCount}")

        if (captureInfo.isReprocessNeeded)
            // One frame slot is taken by the reprocessed RAW picture, so the camera captures one
            // fewer YUV frame; for example, a target of 5 captures 4 YUV frames.
            frameCount.set(captureInfo.targetFrameCount - 1)
        else
            frameCount.set(captureInfo.targetFrameCount)
        return OperationResult.SUCCEEDED
    }

    /**
     * Verify processed picture and check weather it can be enqueued or not.
     *
     * @param captureParams Capture parameters.
     * @param processingId ID of processed picture.
     * @param processedPicture Picture to verify.
     * @param resultData Result data.
     * @return OperationResult.SUCCEEDED if it can be enqueued.
     *         Notice it will be closed if OperationResult.SUCCEEDED is returned.
     */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, processedPicture: Image?, resultData: Bundle): OperationResult {
        if (super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, processedPicture, resultData) == OperationResult.FAILED)
            return OperationResult.FAILED

        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO] ?: return OperationResult.NONE

        // check HDR required or not
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        // not enqueue result if asynchronous picture enqueuing is enabled
        if (isAsyncAppPictureProcessingEnabled) {
            return OperationResult.NONE
        }

        // check processing ID.
        if (processingId != captureInfo.pictureId) {
            return OperationResult.NONE
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    @Suppress("UNCHECKED_CAST")
    override fun <TValue> get(key: PropertyKey<TValue>): TValue = when {
        key == HdrCamera.PROP_MODE -> mode as TValue
        else -> super.get(key) // Any other properties.
    }

    /**
     * Make capture request to activate typical RAW output.
     */
    @AccessOnDependencyThread
    private fun requestRawInputOutput() {
        // check preview state
        if (isPreviewActive) {
            Log.w(TAG, "requestRawInputOutput() - Preview is active")
            return
        }
        // check bound or not
        if (!isBound) {
            Log.w(TAG, "requestRawInputOutput() - Camera is not bound yet")
            return
        }
        // check enabling state
        if (enablingState == EnablingState.DISABLED) {
            // release handle
            requestRawInputHandle = requestRawInputHandle.close()
            requestRawOutputHandle = requestRawOutputHandle.close()
        } else if (requestRawInputHandle.isInvalid || requestRawOutputHandle.isInvalid) {
            // get RAW size
            if (rawPictureSizes.isEmpty()) {
                val singleNightRawSizes = characteristics.get(KEY_SINGLE_LENS_PICTURE_SIZES, IntArray(0))
                for (i in 0 until singleNightRawSizes.size / 2) {
                    val size = Size(singleNightRawSizes[i shl 1], singleNightRawSizes[(i shl 1) + 1])

                    if (FEATURE_ENABLE_SET_SINGLE_NIGHT_RAW_SIZE.getBoolean()) {
                        val customSingleNightRawSize = Size.parseSize(FEATURE_USE_SINGLE_NIGHT_RAW_SIZE.getString())

                        rawPictureSizes.add(customSingleNightRawSize)
                    } else {
                        rawPictureSizes.add(size)
                    }
                }

            }

            val rawPictureSize = rawPictureSizes.firstOrNull()
            if (rawPictureSize == null) {
                Log.e(TAG, "requestRawInputOutput() - No RAW picture sizes")
                return
            }
            // make requests
            val rawControlCamera = this.rawControlCamera ?: return
            if (requestRawInputHandle.isInvalid) {
                val handle = rawControlCamera.requestRawInput(rawPictureSize.width, rawPictureSize.height) ?: Handle.INVALID
                if (handle.isInvalid) {
                    Log.w(TAG, "requestRawInputOutput() - Invalid handle. Request RAW input handle failed")
                }
                // An invalid handle is still stored, so the next call retries the request.
                requestRawInputHandle = handle
            }

            if (requestRawOutputHandle.isInvalid) {
                val handle = rawControlCamera.requestRawOutput(rawPictureSize.width, rawPictureSize.height) ?: Handle.INVALID
                if (handle.isInvalid) {
                    Log.w(TAG, "requestRawInputOutput() - Invalid handle. Request RAW output handle failed")
                }
                requestRawOutputHandle = handle
            }
        }
    }

    /**
     * Called after camera bound to this wrapper.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onBind(wrappedCamera)

        isBound = true

        requestRawInputOutput()
    }

    /**
     * Called when processing frames.
     *
     * @param captureParams Capture parameters.
     * @param frameIndex Index of picture frame.
     * @param pictureId ID of picture.
     * @param arguments Arguments for picture processing.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, frameIndex: Int, pictureId: String, arguments: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, frameIndex, pictureId, arguments)
    }

    /**
     * Called when estimating memory usage of picture processing.
     *
     * @param captureParams Capture parameters.
     * @param inputStreamInfo Information of input streams.
     * Input frame index can be used for indexing input stream.
     * Application can create custom stream configuration and make input streams by copyFrom().
     * Application can also overwrite these stream configuration in the method.
     * @param estimatedBytesRef Reference for setting estimated memory usage, <b>in bytes</b>.
     * @return Picture processing action for processing captured picture.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(captureParams: Camera.CaptureParams, inputStreamInfo: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO]
        if (captureInfo == null) {
            return OperationResult.NONE
        }

        if (captureInfo.isHdrRequired) {
            estimatedBytesRef.set((core as OPCameraCore).estimatePictureProcessingMemoryUsage(captureInfo.targetFrameCount))
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Called to select camera picture output streams.
     *
     * @param device Camera device.
     * @param params Capture parameters.
     * @param availableStreams Available output streams list.
     * @param selectedStreams Selected streams.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // call super
        return super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Called when preview frame captured.
     *
     * @param params Preview parameters.
     * @param captureRequest Capture request which produced preview frame.
     * @param captureResult Capture result.
     * @param state Preview state.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, captureRequest: CaptureRequest, captureResult: TotalCaptureResult, state: Camera.Extras) {
        super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, captureRequest, captureResult, state)
    }

    /**
     * Called when querying preview buffer size.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param size Preview buffer size.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: Camera.PreviewParams, size: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, size)
    }

    /**
     * Called when preparing preview request.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param previewRequestBuilder Builder of preview request.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, previewRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<PreviewCaptureHandler>.onPreparePreviewCaptureRequest(device, params, previewRequestBuilder)
    }

    /**
     * Called when selecting input and output stream for previewing.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param inputStreamInfo Information of selected input stream.
     * @param availableOutputStreamInfo Available information of output streams.
     * @return Result of selection.
     */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamInfo: Ref<InputStreamInfo>, availableOutputStreamInfo: MutableList<OutputStreamInfo>): OperationResult {
        return super<StreamConfigSelector>.onPrepareStreams(device, params, inputStreamInfo, availableOutputStreamInfo)
    }

    /**
     * Called to select type of camera capture session.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param sessionType Session type.
     * @return Callback result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionType: Ref<Int>): OperationResult {
        return super<StreamConfigSelector>.onSelectCaptureSessionType(device, params, sessionType)
    }

    /**
     * Called to build and add camera capture streams for reprocessing.
     *
     * @param device Camera device.
     * @param params Capture parameters.
     * @param availableStreams Available output streams list.
     * @param selectedStreams Selected streams.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // call super
        return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Called to query picture stream of Camera2 stack.
     *
     * @param outputStreams Information of available output streams.
     * @param activePictureSize Desired output picture size.
     * @return Query result.
     */
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult {
        return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
    }

    /**
     * Called to select output stream format.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param streamFormat Stream format.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, streamFormat: Ref<Int>): OperationResult {
        return super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, streamFormat)
    }

    /**
     * Called before capturing preview.
     *
     * @param handle Preview handle.
     * @param device Camera device.
     * @param params Capture parameters.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // call super
        return super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)
    }

    @AccessOnDependencyThread
    override fun onPreviewStateChanged(oldState: OperationState, newState: OperationState) {
        super<PreviewStateReceiver>.onPreviewStateChanged(oldState, newState)

        if (!this.isPreviewActive)
            this@OPHdrV4CameraImpl.requestRawInputOutput()
    }

    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        return super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)
    }

    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, session: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturing(handle, device, session, params)
    }

    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)
    }

    /**
     * Called when sending preview capture request.
     *
     * @param device Camera device.
     * @param captureSession Capture session.
     * @param params Preview parameters.
     * @param previewRequestBuilder Builder of preview request.
     * @param requests Preview requests to be sent.
     * @param repeating Whether sending preview request as repeating request or not.
     * @return Preparation result.
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(
            device: CameraDevice,
            captureSession: CameraCaptureSession,
            params: Camera.PreviewParams,
            previewRequestBuilder: CaptureRequestBuilder,
            requests: MutableList<CaptureRequest>,
            callback: CameraCaptureSession.CaptureCallback,
            repeating: Boolean
    ): OperationResult {
        return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, previewRequestBuilder, requests, callback, repeating)
    }

    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        super<PreviewCaptureHandler>.onStoppingPreview(params)
    }

    override fun onBuildPreviewCaptureRequests(device: CameraDevice, session: CameraCaptureSession, params: Camera.PreviewParams, previewRequestBuilder: CaptureRequestBuilder, previewRequests: MutableList<CaptureRequest>): OperationResult {
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, session, params, previewRequestBuilder, previewRequests)
    }

    /**
     * Called when selecting and adding camera output streams for previewing.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param availableOutputStreamInfo Available information of output streams.
     * @param selectedOutputStreamInfo Information of selected output streams.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableOutputStreamInfo: MutableList<OutputStreamInfo>, selectedOutputStreamInfo: MutableList<OutputStreamInfo>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableOutputStreamInfo, selectedOutputStreamInfo)
    }

    override fun onPrepareCaptureRequest(device: CameraDevice, captureParams: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<CaptureHandler>.onPrepareCaptureRequest(device, captureParams, captureRequestBuilder)
    }

    override fun onBuildReprocessCaptureRequest(device: CameraDevice, captureParams: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, reprocessRequestRef: Ref<CaptureRequest>): OperationResult {
        return super<CaptureHandler>.onBuildReprocessCaptureRequest(device, captureParams, captureRequestBuilder, reprocessRequestRef)
    }

    override fun onCaptureCompleted(captureParams: Camera.CaptureParams, processingOperationResult: OperationResult) {
        super<CaptureHandler>.onCaptureCompleted(captureParams, processingOperationResult)
    }

    /**
     * Select camera preview request template.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param template Recommended preview request template.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, template: Ref<Int>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, template)
    }

    /**
     * Called when selecting camera preview callback size.
     *
     * @param device Camera device.
     * @param params Preview parameters.
     * @param size Preview callback size.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, size: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, size)
    }

    /**
     * Callback when receiving postview frame.
     * @param params Capture parameters.
     * @param index Index of postview frame.
     * @param captureRequest Capture request which captured frame.
     * @param frame Captured frame.
     * @return Processing result.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, captureRequest: CaptureRequest, frame: Image): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptured(params, index, captureRequest, frame)
    }

    /**
     * Called when preparing capture summary.
     * @param captureParams Parameters of Camera core.
     * @param summaryBuilder Builder of capture summary.
     * @param captureRequest Capture request.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, captureParams: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super<CaptureHandler>.onPrepareCaptureSummary(device, captureParams, captureRequest, summaryBuilder)
    }

    /**
     * Called when capture session parameters are prepared(after StreamConfig selected).
     * This callback is only for SessionConfiguration mode.
     * @param device Camera device.
     * @param params Preview parameters.
     * @param inputStreamInfo Selected input stream.
     * @param availableOutputStreamInfo Output streams.
     * @param paramsBuilder Builder of session parameters.
     * @return Processing result.
     */
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStreamInfo: InputStreamInfo?, availableOutputStreamInfo: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        return super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, inputStreamInfo, availableOutputStreamInfo, paramsBuilder)
    }

    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        return super<CaptureDecisionHandler>.onPrepareCaptureDecisionProcessing(previewParams, previewCaptureResult, processingParams, selectedUnit)
    }

    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, preparationData: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, preparationData, tag)
    }

    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }

    /**
     * Set property of camera.
     *
     * @param key Key of property.
     * @param newValue New value of property.
     * @return Whether property has been changed or not.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, newValue: TValue): Boolean = when {
        key == HdrCamera.PROP_MODE -> {
            if (supportedModes.contains(newValue as HdrCamera.Mode)) {
                val oldMode = this.mode

                this.requestedMode = newValue

                // initialize HDR capture decision camera
                if (requestedMode != HdrCamera.Mode.OFF)
                    hdrCaptureDecisionCamera

                // Any pending deferred update is dropped, and the mode is applied synchronously,
                // with fromProperty set so that flash priority does not override an explicit
                // request.
                updateModeOperation.cancel()
                this.updateMode(true)

                // The required flag reports only an explicit ON; AUTO leaves it false.
                this.setReadOnly(HdrCamera.PROP_IS_HDR_REQUIRED, newValue == HdrCamera.Mode.ON)
                this.mode != oldMode
            } else
                false
        }   // Mode

        // Any other properties.
        else -> super.set(key, newValue)
    }

    /**
     * Set value of readonly property.
     *
     * @param key Key of property to set.
     * @param newValue New value.
     * @return Whether property has been changed or not.
     */
    @AccessOnDependencyThread
    public override fun <TValue : Any> setReadOnly(key: PropertyKey<TValue>, newValue: TValue): Boolean =
            if (super.setReadOnly(key, newValue)) {
                // Enabling-state changes can add or drop the RAW stream requests, so they are
                // re-evaluated here.
                if (key == HdrCamera.PROP_ENABLING_STATE) {
                    this.requestRawInputOutput()
                }
                true
            } else
                false

    /**
     * Update mode.
     * @param fromProperty Whether updating is triggered by setting property or not.
     */
    @AccessOnDependencyThread
    private fun updateMode(fromProperty: Boolean) {
        // get old mode
        val oldMode = this.mode
        // check mode change required or not
        var newMode: HdrCamera.Mode
        val flashHdrPriority = FlashCamera.FEATURE_FLASH_HDR_PRIORITY.getString("flash")
        // A preemptible disable does not block a mode set directly by the user, but it does block
        // deferred updates.
        if (!enablingState.isEnabled && !(enablingState.isPreemptible && fromProperty))
            newMode = HdrCamera.Mode.OFF   // disabled
        else {
            newMode = this.requestedMode
            // When flash has priority, automatic updates yield to flash: flash AUTO downgrades HDR
            // ON to AUTO, and flash ON or TORCH turns HDR off. Explicit property sets are not
            // downgraded.
            if(flashHdrPriority == "flash"){
                val flashCamera = this.flashCamera
                if(flashCamera != null){
                    when(flashCamera.mode){
                        FlashCamera.Mode.AUTO ->
                            if (!fromProperty && newMode == HdrCamera.Mode.ON)
                                newMode = HdrCamera.Mode.AUTO
                        FlashCamera.Mode.ON,
                        FlashCamera.Mode.TORCH -> if(!fromProperty)
                            newMode = HdrCamera.Mode.OFF
                        else -> {}
                    }
                }
            }   // flash
        }
        if (oldMode == newMode)
            return
        // check enabling state
        if (enablingState == EnablingState.PREEMPTIBLE_DISABLED && newMode != HdrCamera.Mode.OFF) {
            Log.w(TAG, "updateMode() - Enable HDR directly")
            for (handle in disablingHandles)
                handle.complete()
            this.disablingHandles.clear()
            // A listener can change the enabling state back during the set, and in that case the
            // mode update is abandoned.
            if (!this.setReadOnlyAndCheckFinalValue(HdrCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)) {
                Log.w(TAG, "updateMode() - Interrupted")
                return
            }
        }
        // disable or enable flash according to mode
        if (newMode == HdrCamera.Mode.ON) {
            // disable flash
            if (flashDisablingHandle.isInvalid && flashHdrPriority != "none")
                flashDisablingHandle = flashCamera?.disable(1) ?: Handle.INVALID
        } else
            // enable flash
            flashDisablingHandle = flashDisablingHandle.close()
        // apply mode
        this.mode = newMode
        // post preview request update
        if (!isAppPictureProcessingEnabled)
            core.requestSendPreviewRequest(this)
        // raise event
        notifyPropertyChanged(HdrCamera.PROP_MODE, oldMode, newMode)
    }

    /**
     * Enable HDR feature.
     * @param handle Disabling handle.
     */
    @AccessOnDependencyThread
    private fun enable(handle: DisablingHandle) {
        this.verifyAccess()
        // A handle not in the set was already completed or closed, so closing it twice has no
        // effect.
        if (!this.disablingHandles.remove(handle))
            return
        // HDR is re-enabled only after the last handle is closed. If all remaining handles are
        // preemptible, the state is relaxed from DISABLED to PREEMPTIBLE_DISABLED.
        if (this.disablingHandles.isEmpty()) {
            if (this.setReadOnlyAndCheckFinalValue(HdrCamera.PROP_ENABLING_STATE, EnablingState.ENABLED))
                updateModeOperation.schedule(DispatcherPriority.SEND)
        } else if (this.enablingState == EnablingState.DISABLED) {
            var isPreemptible = true
            for (h in disablingHandles) {
                if (!h.isPreemptible) {
                    isPreemptible = false
                    break
                }
            }
            if (isPreemptible)
                setReadOnly(HdrCamera.PROP_ENABLING_STATE, EnablingState.PREEMPTIBLE_DISABLED)
        }
    }

    /**
     * Disable HDR feature.
     * @param flags Disabling flags. Flags should be consistent for disabling and enabling same feature.
     * @return Disabling handle for enabling this feature.
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle? {
        this.verifyAccess()
        if (this.isReleased)
            return null
        val handle = DisablingHandle(flags)
        this.disablingHandles.add(handle)
        when (enablingState) {
            EnablingState.DISABLED -> {
            }
            // A non-preemptible handle hardens an existing preemptible disable. It is already
            // DISABLED only when some handle is non-preemptible.
            EnablingState.PREEMPTIBLE_DISABLED -> if (!handle.isPreemptible)
                this.setReadOnly(HdrCamera.PROP_ENABLING_STATE, EnablingState.DISABLED)
            else -> {
                this.setReadOnly(HdrCamera.PROP_ENABLING_STATE, if (handle.isPreemptible) EnablingState.PREEMPTIBLE_DISABLED else EnablingState.DISABLED)
                if (this.enablingState.isDisabled)
                    // The mode is turned off synchronously as soon as HDR becomes disabled, rather
                    // than waiting for a deferred update.
                    updateModeOperation.invoke()
            }
        }
        return handle
    }


    /**
     * Called when Image (RAW) received.
     * @param captureParams Capture parameters.
     * @param frame RAW frame.
     */
    @AccessOnWorkerThread
    private fun onRawPictureCaptured(captureParams: Camera.CaptureParams, frame: Image) {
        if (!this.isDependencyThread) {
            Log.w(TAG, "onRawPictureCaptured() - Not dependency thread, post to dispatcher")
            // RAW frames can arrive on a worker thread, so they are marshalled to the dependency
            // thread, where all capture info is accessed.
            dispatcher.invoke(DispatcherPriority.SEND) { this.onRawPictureCaptured(captureParams, frame) }
            return
        }

        // Ignore if this is not current capture request
        if (!core.isCurrentCaptureParams(captureParams)) {
            Log.w(TAG, "onRawPictureCaptured() - Capture params is inconsistent")
            return
        }

        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO] ?: return
        if (!captureInfo.isReprocessNeeded)
            return
        // Outside dump mode, only the first RAW frame is kept. Later frames are dropped, because
        // only one is reprocessed.
        if (!captureInfo.rawFrames.isEmpty() && FEATURE_DUMP_RAW_PICTURE_FRAMES.isFalse) {
            Log.w(TAG, "onRawPictureCaptured() - RAW frame is already received, skip")
            return
        }

        // Get index of data
        val frameIndex = captureInfo.rawFrames.size

        Log.d(TAG, "onRawPictureCaptured() - RAW frame [$frameIndex] received")

        if (FEATURE_DUMP_RAW_PICTURE_FRAMES.isFalse)
            captureInfo.rawFrames.add(frame.shareOwnership())
        else
            captureInfo.rawFrames.add(AnonymousNativeImage(frame))
        // check frame count
        if (captureInfo.rawFrames.size == 1) {
            // If all YUV frames (target - 1) are already in, reprocessing starts now. Otherwise
            // the last-frame path in onPictureFrameCaptured() starts it.
            if (captureInfo.pictureFrames.size == captureInfo.targetFrameCount - 1) {
                // get capture info
                val captureResult = captureInfo.totalCaptureResults.firstOrNull()
                if (captureResult == null) {
                    // close data immediately
                    Log.e(TAG, "onRawPictureCaptured() - No capture result. Failed to reprocess")
                    captureInfo.captureActionHandle = captureInfo.captureActionHandle.close(CameraCore.FLAG_FAILED)
                } else {
                    // start reprocessing immediately because no extra YUV frames (last frame) has taken
                    val outputImage = captureInfo.rawFrames[0]
                    Log.w(TAG, "onRawPictureCaptured() - Last frame, has RAW info, start to reprocess, ${captureInfo.rawFrameProcessingId}")
                    if (!core.reprocessPicture(captureParams, captureInfo.rawFrameProcessingId, outputImage, captureResult)) {
                        // finish action
                        Log.e(TAG, "onRawPictureCaptured() - Failed to reprocess")
                        captureInfo.captureActionHandle = captureInfo.captureActionHandle.close(CameraCore.FLAG_FAILED)
                    }
                }
            } else {
                Log.w(TAG, "onRawPictureCaptured() - Waiting for YUV frames")

            }
        }
        if (FEATURE_DUMP_RAW_PICTURE_FRAMES.isTrue)
            dumpRawFrame(captureInfo, frameIndex)
    }

    /**
     * Enqueue HDR frame into internal list.
     * @param captureParams Capture parameters.
     * @param frame HDR frame.
     */
    @AccessOnDependencyThread
    private fun enqueueHdrFrame(captureParams: Camera.CaptureParams, frame: Image) {
        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO]
        if (captureInfo != null) {

            // Each frame is wrapped as an anonymous native image that can share ownership, so it
            // outlives the caller's buffer. The list releases the frames in
            // onReleaseCaptureResources().
            captureInfo.pictureFrames.add(AnonymousNativeImage(frame).makeOwnershipShareable())

            // check count
            if (captureInfo.pictureFrames.size == captureInfo.targetFrameCount)
                processHdrFrames(captureParams)
        } else
            Log.e(TAG, "enqueueHdrFrame() - No capture info")
    }

    /**
     * Process HDR frames.
     * @param captureParams Capture parameters.
     */
    @AccessOnDependencyThread
    private fun processHdrFrames(captureParams: Camera.CaptureParams) {
        // get capture info.
        val captureInfo = captureParams.extras[EXTRA_KEY_CAPTURE_INFO] ?: return

        if (captureInfo.pictureFrames.isEmpty()) {
            Log.w(TAG, "processHdrFrames() - No picture frames for process.")
            return
        }
        if (captureInfo.pictureFrames.size < captureInfo.targetFrameCount) {
            Log.w(TAG, "processHdrFrames() - Insufficient picture frames to process.")
            return
        }

        Log.v(TAG, "processHdrFrames()")

        // get picture ID and processing arguments
        val pictureId = captureInfo.pictureId
        val processingArgs = Bundle()
        if (!(core as OPCameraCore).preparePictureProcessingParams(captureParams, 0, pictureId, captureInfo.pictureFrames.first(), processingArgs))
            Log.e(TAG, "processHdrFrames() - Failed to prepare picture processing parameters")

        // create death notifier
        val deathNotifier = Binder()
        captureInfo.deathNotifiers.add(deathNotifier)
        processingArgs.putBinder("DeathNotifier", deathNotifier)

        // get picture frames to process
        val pictureImages = Array(captureInfo.pictureFrames.size) {
            captureInfo.pictureFrames[it].shareOwnership()
        }

        // define processing action
        val processingAction: () -> Unit = action@{
            var copiedCaptureResult: NativeCameraMetadata? = null

            // define cancel handler
            fun cancelProcessing() {
                copiedCaptureResult?.release()
                pictureImages.forEach { it.release() }
                Log.e(TAG, "processHdrFrames() - Cancel processing due to failure, process ID: $pictureId")
                pictureProcessingService?.cancelProcessing(pictureId)
            }

            try {
                // create processing
                try {
                    Log.d(TAG, "processHdrFrames() - Create processing [${processingArgs.hashCode()}]")
                    if (pictureProcessingService?.createProcessing(pictureId, processingArgs) != true) {
                        Log.w(TAG, "processHdrFrames() - Failed to create picture processing [$pictureId]")
                        cancelProcessing()
                        return@action
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "processHdrFrames() - Failed to create picture processing [$pictureId]", e)
                    cancelProcessing()
                    return@action
                }

                // add frames
                for (frameIndex in pictureImages.indices) {
                    val frame = pictureImages[frameIndex]

                    // clone capture result
                    try {
                        copiedCaptureResult?.release()
                        copiedCaptureResult = null
                        // Frames beyond the collected capture results are added without metadata.
                        copiedCaptureResult = if (frameIndex < captureInfo.totalCaptureResults.size) {
                            val captureResult = captureInfo.totalCaptureResults[frameIndex]
                            captureResult.copyNativeCameraMetadata()
                        } else
                            null

                    } catch (ex: Throwable) {
                        Log.e(TAG, "processHdrFrames() - Failed to copy capture result buffer. ex: $ex")
                        cancelProcessing()
                        return@action
                    }

                    // add frame
                    try {
                        // setup parameters
                        val params = Bundle()
                        params.putParcelable("CaptureResult", copiedCaptureResult)
                        // initialize input frame
                        val inputFrame: IONImage
                        // check conversion to NV21.
                        if (OPCamera2CoreImpl.FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && frame.format == ImageFormat.YUV_420_888) {
                            inputFrame = IONImage(ImageFormat.NV21, frame.width, frame.height, frame.timestamp)
                            Log.v(TAG, "processHdrFrames() - Convert sub-frame [$frameIndex] to NV21 for bundle")
                            if (!frame.tryConvertToNV21(inputFrame)) {
                                inputFrame.release()
                                cancelProcessing()
                                return@action
                            }
                        } else
                            inputFrame = IONImage(frame) // YUV_420_888
                        // add frame
                        val isFrameAdded = try {
                            pictureProcessingService?.addIONInputFrame(pictureId, inputFrame, params) == true
                        } catch (ex: Throwable) {
                            inputFrame.release()
                            throw ex
                        }
                        if (!isFrameAdded) {
                            Log.e(TAG, "processHdrFrames() - Failed to add sub-frame [$frameIndex] for bundle")
                            inputFrame.release()
                            cancelProcessing()
                            return@action
                        }
                        // The input frame is released once it has been added; it is released on
                        // every other path as well.
                        inputFrame.release()
                    } catch (ex: Throwable) {
                        Log.e(TAG, "processHdrFrames() - Failed to add sub-frame [$frameIndex] for bundle. ex: $ex")
                        cancelProcessing()
                        return@action
                    }
                }

                // start processing
                try {
                    Log.w(TAG, "processHdrFrames() - Processing frames")
                    if (pictureProcessingService?.processInputFrames(pictureId, Bundle.EMPTY) != true) {
                        Log.e(TAG, "processHdrFrames() - Failed to start processing frames")
                        cancelProcessing()
                        return@action
                    }
                } catch (ex: Throwable) {
                    Log.e(TAG, "processHdrFrames() - Failed to start processing frames", ex)
                    cancelProcessing()
                    return@action
                }
                copiedCaptureResult?.release()
                pictureImages.forEach { it.release() }
            } catch (e: Throwable) {
                Log.e(TAG, "processHdrFrames() - Error: $e")
                cancelProcessing()
            }
        }

        // post processing action
        if (pictureProcessingServiceThread.dispatcher.post(processingAction) == 0L) {
            // failed to post processing action
            Log.e(TAG, "processHdrFrames() - Failed to post picture processing action")
            captureInfo.pictureFrames.releaseAllAndClear()
            captureInfo.captureActionHandle = captureInfo.captureActionHandle.close(CameraCore.FLAG_FAILED)
        } else {
            Log.d(TAG, "processHdrFrames() - Picture processing action posted")
            captureInfo.captureActionHandle = captureInfo.captureActionHandle.close()
        }
    }

    /**
     * Dump RAW frame for debugging.
     * @param captureInfo Capture info.
     * @param frameIndex Index of frame.
     */
    @ThreadSafe
    private fun dumpRawFrame(captureInfo: InternalCaptureInfo, frameIndex: Int) {
        // switch to next thread of Camera device
        if (this.isDependencyThread) {
            // File writing is moved off the dependency thread onto the camera device thread.
            CameraDeviceThread.current().dispatcher.post(captureInfo, frameIndex, this::dumpRawFrame)
            return
        }
        // check frame availability
        if (captureInfo.rawFrames.size <= frameIndex) {
            Log.w(TAG, "dumpRawFrame() - Waiting for RAW frame [$frameIndex]")
            return
        }
        if (captureInfo.totalCaptureResults.size <= frameIndex) {
            Log.w(TAG, "dumpRawFrame() - Waiting for capture result [$frameIndex]")

            return
        }
        // write file
        val fileName = "Dump_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(captureInfo.captureTime)}_${frameIndex}.dng"
        Log.w(TAG, "dumpRawFrame() - Dump RAW frame [$frameIndex] to Documents/HDRv4/$fileName [start]")
        try {
            val image = captureInfo.rawFrames[frameIndex]
            val captureResult = captureInfo.totalCaptureResults[frameIndex]
            ContentResolverOutputStream(context.contentResolver, "Documents/HDRv4/", fileName).use {
                val dngCreator = DngCreator(core.characteristics, captureResult)
                val orientationAngle = captureResult.get(CaptureResult.JPEG_ORIENTATION, 0)
                dngCreator.setOrientation(when (orientationAngle) {
                    90 -> ExifInterface.ORIENTATION_ROTATE_90
                    180-> ExifInterface.ORIENTATION_ROTATE_180
                    270-> ExifInterface.ORIENTATION_ROTATE_270
                    else -> ExifInterface.ORIENTATION_NORMAL
                })

                dngCreator.writeByteBuffer(it, Size(image.width, image.height), (image.planes[0] as ImagePlane).buffer, 0)
            }
            Log.w(TAG, "dumpRawFrame() - Dump RAW frame [$frameIndex] to Documents/HDRv4/$fileName [end]")
        } catch (ex: Throwable) {
            Log.e(TAG, "dumpRawFrame() - Failed to dump RAW frame [$frameIndex] to Documents/HDRv4/$fileName", ex)
        }
        // check completion
        if (frameIndex >= captureInfo.targetFrameCount - 2) {
            Log.w(TAG, "dumpRawFrame() - Last RAW frame dumped")
            val dumpRawFramesActionHandle = captureInfo.dumpRawFramesActionHandle
            dispatcher.post(0) { flags: Int -> dumpRawFramesActionHandle.close(flags) }
        }
    }

    /** Check use custom shutter state control or not.  */
    private val useCustomShutterStateControl: Boolean
        @ThreadSafe
        get() = if (isBackCamera) {
            FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_BACK.isTrue
        } else FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_FRONT.isTrue
}   // OPHdrV4CameraImpl
