/*
 * Adds a bokeh capture path to a Camera2 camera by hooking the core's stream, session, request,
 * capture-decision and picture callbacks. Preview requests carry the face-beauty level, a crop
 * region derived from zoom and a rotation value, and each preview result refreshes the published
 * bokeh state. In RTB mode with app picture processing enabled, onPrepareStreams creates a primary
 * and a secondary YUV reader paired by size index, and onPrepareCapturing stores a ProcessingInfo
 * in the capture extras and attaches listeners to both readers. Captured frames are queued,
 * matched into pairs in arrival order, and handed to the picture processing service on its own
 * thread. The capture decision supplies the per-frame exposure compensation and frame count that
 * drive request building.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Binder
import android.os.Bundle
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.hardware.camera2.OPCamera2CoreImpl
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.hardware.camera2.SatControlCamera
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.OPCamera2Wrapper
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.util.SizeUtils
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashMap
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.isBokehActive
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.copyNativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.calculateScalerCropRegion
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.removePictureStreams

/**
 * Wrapper for bokeh capturing to enable OEM feature set.
 */
class OPBokehCameraImpl(private val camera: Camera2, private val operationMode: OPBokehCameraImpl.OperationMode) : OPCamera2Wrapper(camera), AppPictureProcessingCaptureHandler, BokehCamera, CaptureDecisionHandler, CaptureHandler, PictureSizesSelector<Camera2>, PreviewCaptureHandler, StreamConfigSelector {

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
     * Bokeh operation mode.
     */
    enum class OperationMode {
        /**
         * SAT obtains a SatControlCamera interface and allows discrete zoom changes while preview
         * runs; RTB sets up two picture readers and picks picture sizes by zoom index, so zoom
         * changes only invalidate picture sizes.
         */
        SAT,
        RTB
    }

    @ThreadSafe override val defaultStrength: Int
    @ThreadSafe override val defaultFaceBeautyStep: BokehCamera.BeautyLevel
    @ThreadSafe override val maxStrength: Int
    @ThreadSafe override val maxFaceBeautyStep: BokehCamera.BeautyLevel
    @ThreadSafe override val supportedModes: Set<BokehCamera.Mode>
    /**
     * HDR is reported as OFF only, and setModeProp disables any HdrCamera when bokeh is switched
     * on.
     */
    @ThreadSafe override val supportedHdrModes: Set<HdrCamera.Mode> = setOf(HdrCamera.Mode.OFF)
    @ThreadSafe override val supportedDiscreteZoomFactors: List<Float>
    /**
     * Only SAT mode may change zoom during preview; setZoomProp refuses the change in RTB mode
     * while isPreviewActive is true.
     */
    @ThreadSafe override val canSetDiscreteZoomWhenPreviewActive: Boolean
        get()  { return operationMode == OperationMode.SAT }

    /**
     * Holds the state of one bokeh capture and travels with its CaptureParams under
     * EXTRA_PROCESSING_INFO. It is filled from two sides: the primary request, result and frame
     * queues grow together in onPictureFrameCaptured, and the secondary queue grows in
     * onSecondaryFrameCaptured, so the three primary queues stay the same length while the
     * secondary queue may run ahead or behind.
     */
    private inner class ProcessingInfo(params: Camera.CaptureParams, captureDecision: OPInternalCaptureDecision) : OPInternalCaptureInfo(params, captureDecision) {

        /**
         * Passed to the processing service as "DeathNotifier" when the processing is created,
         * tying that processing to this object.
         */
        val deathNotifier: Binder = Binder()
        /**
         * Generated once per capture; the same id names the processing, every added frame, the
         * processInputFrames call and the captured picture queued on the first pair.
         */
        val pictureId: String = this@OPBokehCameraImpl.generatePictureId()
        /**
         * Kept in step with primaryFrameQueue so each paired primary frame is matched with the
         * request and result it was captured with.
         */
        val primaryCaptureRequestQueue: ArrayDeque<CaptureRequest> = ArrayDeque()
        val primaryCaptureResultQueue: ArrayDeque<TotalCaptureResult> = ArrayDeque()
        val primaryFrameQueue: ArrayDeque<Image> = ArrayDeque()
        /**
         * Secondary frames arrive from their own reader on the camera thread and are paired with
         * primary frames strictly by queue order.
         */
        val secondaryFrameQueue: ArrayDeque<Image> = ArrayDeque()
        var isBlurlessNeeded: Boolean = false
        var isHdrNeeded: Boolean = false
        /**
         * Incremented for each pair taken in consumePictureFramePairs; onPictureFramePairCaptured
         * compares it against targetFrameCount to spot the first and last pair.
         */
        var nextFramePairIndex: Int = 0
        var nextSecondaryFrameIndex: Int = 0
        /**
         * Stays INVALID until onPrepareCapturing calls performCaptureAction; it is closed normally
         * after the last pair, or with FLAG_FAILED from any failed processing step.
         */
        var captureOperationHandle: Handle = Handle.INVALID
    }

    /**
     * Raw HAL state from the latest preview result; it stays null until the first preview result
     * arrives, and onPrepareCaptureRequest then sends 0.
     */
    private var latestBokehState: Byte? = null
    /**
     * Holds the handles returned when other features were disabled as bokeh was turned on; closing
     * it on mode OFF releases all of them together.
     */
    private var disableCameraHandles: Handle = Handle.INVALID
    /**
     * Filled by onPrepareStreams in RTB mode only and emptied by onReleasePreviewResources; in SAT
     * mode it stays empty.
     */
    private val rtbPictureReaders: MutableMap<CameraInfo.Role, ImageReader> = HashMap()
    /**
     * Set once in init from camera characteristics; entries at the same index in the PRIMARY and
     * SECONDARY lists form one size pair.
     */
    private val rtbPictureSizes: MutableMap<CameraInfo.Role, List<Size>> = HashMap()
    /**
     * Resolved lazily on first use; outside SAT mode it is always null, so setModeProp skips
     * disabling satellite control.
     */
    private val satControlCamera: SatControlCamera? by lazy {
        when (operationMode) {
            OperationMode.SAT -> (this as Camera).asInterface(SatControlCamera::class.java)
            else -> null
        }
    }
    /**
     * Rotation feeds KEY_BOKEH_ROTATION in preview requests, so a change must trigger a new
     * preview request.
     */
    private val captureRotationChangedCB: PropertyChangedCallback<Rotation> = PropertyChangedCallback { _, _, args -> onCaptureRotationChanged(args.newValue) }

    /**
     * Initialize new OPBokehCameraImpl instance.
     */
    init {
        Log.d(TAG, "Operation mode: $operationMode")
        // Only RTB mode reads the multi-picture size list; SAT mode leaves rtbPictureSizes empty.
        if (operationMode == OperationMode.RTB) {
            Log.d(TAG, "RTB mode")
            if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) characteristics.dump(rawId, KEY_MULTIPLE_PICTURE_SIZES)
            // A missing characteristic yields an empty byte array, which parses to an empty list
            // and takes the warning branch below.
            val picSizeStringBytes = characteristics.get(KEY_MULTIPLE_PICTURE_SIZES, ByteArray(0))
            val picSizeStringList = SizeUtils.stringToSizeList(String(picSizeStringBytes))
            if (picSizeStringList.isEmpty()) {
                Log.w(TAG, "No multi-picture size list")
            } else if (picSizeStringList.size < 2 || picSizeStringList.size % 2 != 0) {
                Log.e(TAG, "Invalid size of multi-picture size list: " + picSizeStringList.size)
            } else {
                // first half for primary camera, second half for secondary camera
                val partCount = picSizeStringList.size / 2
                // With 4 parsed sizes, partCount is 2: sizes 0 and 1 become the primary list and
                // sizes 2 and 3 the secondary list, pairing size 0 with size 2 and size 1 with
                // size 3.
                rtbPictureSizes[CameraInfo.Role.PRIMARY] = picSizeStringList.subList(0, partCount)
                rtbPictureSizes[CameraInfo.Role.SECONDARY] = picSizeStringList.subList(partCount, partCount * 2)
                Log.d(TAG, "Primary picture sizes: " + rtbPictureSizes[CameraInfo.Role.PRIMARY])
                Log.d(TAG, "Secondary picture sizes: " + rtbPictureSizes[CameraInfo.Role.SECONDARY])
            }
        }

        // A missing maximum reads as 0, which limits setFaceBeautyStepProp to level 0.
        this.maxFaceBeautyStep = BokehCamera.BeautyLevel(characteristics.get(KEY_BOKEH_FACE_BEAUTY_MAX_VALUE, 0))

        // default face beauty level falls back to half of its max value when max value is greater than 1
        val calculateDefaultLevel = if (this.maxFaceBeautyStep.level > 1) this.maxFaceBeautyStep.level / 2 else this.maxFaceBeautyStep.level
        // Without a characteristics default, a maximum of 10 gives a default of 5, a maximum of 1
        // gives 1 and a maximum of 0 gives 0.
        this.defaultFaceBeautyStep = BokehCamera.BeautyLevel(characteristics.get(KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL, calculateDefaultLevel))

        // Strength is fixed at 1 with no range to choose from.
        this.defaultStrength = 1
        this.maxStrength = 1
        this.supportedModes = setOf(BokehCamera.Mode.ON, BokehCamera.Mode.OFF)
        // The factor list index doubles as the size index in onSelectPictureSizes for RTB mode.
        this.supportedDiscreteZoomFactors = when (operationMode) {
            OperationMode.SAT -> when {
                HardwarePlatform.current >= HardwarePlatform.SM8250 -> listOf(1f, 2f)
                else -> listOf(1f, 2.3f)
            }
            OperationMode.RTB -> {
                // RTB offers the two factors 1 and 2 only when exactly two primary sizes were
                // parsed; otherwise the list is empty and onSelectPictureSizes falls back to size
                // index 0.
                val sizeCount = rtbPictureSizes[CameraInfo.Role.PRIMARY]?.size ?: 0
                if (sizeCount == 2) listOf(1f, 2f) else emptyList()
            }
        }

        // add callback
        addCallback(Camera.PROP_CAPTURE_ROTATION, this.captureRotationChangedCB)

        // enable logs
        enablePropertyLogs(BokehCamera.PROP_STATE, 1)
        enablePropertyLogs(BokehCamera.PROP_ZOOM, 1)
    }

    // Consume picture frame pairs received.
    @AccessOnDependencyThread
    private fun consumePictureFramePairs(processingInfo: ProcessingInfo) {
        // Drains as many complete pairs as are queued; leftover frames on one side wait until the
        // other side's frame arrives and triggers this method again.
        while (true) {
            if (processingInfo.primaryFrameQueue.isEmpty() || processingInfo.secondaryFrameQueue.isEmpty()) {
                break
            }
            // The emptiness check above makes these two polls non-null; the request and result
            // polls rely on those queues having been filled together with primaryFrameQueue.
            val primaryFrame = processingInfo.primaryFrameQueue.pollFirst() ?: break
            val secondaryFrame = processingInfo.secondaryFrameQueue.pollFirst() ?: break
            val primaryCaptureRequest = processingInfo.primaryCaptureRequestQueue.pollFirst() ?: break
            val primaryCaptureResult = processingInfo.primaryCaptureResultQueue.pollFirst() ?: break
            // The pair index is taken before posting, so pairs keep their arrival order even
            // though handling is deferred.
            val framePairIndex = processingInfo.nextFramePairIndex++
            dispatcher.post(DispatcherPriority.SEND) {
                // Frames for a capture that is no longer current are dropped without processing,
                // but they are still released below.
                if (core.isCurrentCaptureParams(processingInfo.params)) {
                    onPictureFramePairCaptured(processingInfo.params, framePairIndex, primaryCaptureRequest, primaryCaptureResult, primaryFrame, secondaryFrame)
                }
                // Releases the references taken by shareOwnership when the frames were queued;
                // onPictureFramePairCaptured makes its own SharedMemoryImage copies before this
                // point.
                primaryFrame.release()
                secondaryFrame.release()
            }
        }
    }

    /**
     * Called to build [CaptureRequest] for capturing.
     * @param device Camera device.
     * @param params [Camera.CaptureParams].
     * @param index Capture index.
     * @param frameCount Number of frames to be captured.
     * @param captureRequestBuilder Builder to build [CaptureRequest].
     * @param captureRequests List of [CaptureRequest] to be added.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // Only captures set up by onPrepareCapturing carry ProcessingInfo; other captures return
        // NONE and keep the default request building.
        val processingInfo = params.extras[EXTRA_PROCESSING_INFO]
        if (processingInfo != null) {
            // Save and restore keep the per-frame exposure values from leaking into the builder
            // state that other requests use.
            captureRequestBuilder.save()
            for (i in 0 until frameCount) {
                // Builds one request per frame, each with its own exposure step; with frameCount 3
                // and a step list of -2, 0, 2, three requests are added with those compensations.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, processingInfo.exposureCompensationAt(i))
                captureRequests.add(captureRequestBuilder.build())
            }
            captureRequestBuilder.restore()
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Called when capture decision completed.
     * @param previewParams [Camera.PreviewParams].
     * @param result Operation result.
     * @param data Result data got from callbacks in [CaptureDecisionHandler].
     * @param tag Tag.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // The decision object exists only if onPrepareCaptureDecisionProcessing ran for these
        // preview params.
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION]
        if (captureDecision != null) {
            // A missing step list falls back to the shared empty array and a missing frame count
            // to 1, so a bare result still yields a single-frame capture.
            captureDecision.exposureCompensationList = data.getIntArray("ExposureCompensationStepList") ?: OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
            captureDecision.targetFrameCount = data.getInt("FrameCount", 1)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Called when capture rotation changed.
     */
    @AccessOnDependencyThread
    private fun onCaptureRotationChanged(rotation: Rotation) {
        // Asks for a new preview request so the next one carries the rotation recalculated from
        // the new value.
        core.requestSendPreviewRequest(this)
        Log.d(TAG, "onCaptureRotationChanged() - Rotation : $rotation")
    }

    /**
     * Called to estimate memory usage of picture processing based on stream configuration.
     * @param params [Camera.CaptureParams].
     * @param availableStreams Available output streams.
     * @param estimatedBytesRef Estimated memory usage in bytes.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // Readers exist only after RTB onPrepareStreams; while enabled without them, such as in
        // SAT mode, this reports FAILED.
        if (!isEnabled)
            return OperationResult.NONE
        val primaryPictureReader = rtbPictureReaders[CameraInfo.Role.PRIMARY]
        if (primaryPictureReader != null) {
            // When the core converts YUV_420_888 to NV21 for picture processing, the estimate uses
            // the NV21 size instead of the reader's own format.
            var bufferFormat = if (OPCamera2CoreImpl.FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && primaryPictureReader.format == ImageFormat.YUV_420_888)
                ImageFormat.NV21
            else
                primaryPictureReader.format
            // Sized for one frame per stream, so the total covers one primary and one secondary
            // frame.
            val primaryMemory: Long = Image.getEstimatedImageBytes(primaryPictureReader.width, primaryPictureReader.height, bufferFormat, 1)

            val secondaryPictureReader = rtbPictureReaders[CameraInfo.Role.SECONDARY]
            if (secondaryPictureReader != null) {
                bufferFormat = if (OPCamera2CoreImpl.FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && secondaryPictureReader.format == ImageFormat.YUV_420_888)
                    ImageFormat.NV21
                else
                    secondaryPictureReader.format
                val secondaryMemory: Long = Image.getEstimatedImageBytes(secondaryPictureReader.width, secondaryPictureReader.height, bufferFormat, 1)
                // The estimate is the sum of one primary and one secondary frame; it is reported
                // only when both readers exist.
                estimatedBytesRef.set(primaryMemory + secondaryMemory)
                return OperationResult.SUCCEEDED
            } else {
                Log.e(TAG, "onEstimatePictureProcessingMemoryUsage() - Estimate secondary memory failed")
                return OperationResult.FAILED
            }
        } else {
            Log.e(TAG, "onEstimatePictureProcessingMemoryUsage() - Estimate primary memory failed")
            return OperationResult.FAILED
        }
    }

    /**
     * Called when a frame has been captured.
     * @param params [Camera.CaptureParams].
     * @param index Capture request index.
     * @param localIndex Frame index in the capture request.
     * @param request [CaptureRequest].
     * @param result [TotalCaptureResult].
     * @param frame Frame data.
     * @param flags Flags.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        // Receives primary frames only; secondary frames come in through onSecondaryFrameCaptured.
        val processingInfo = params.extras[EXTRA_PROCESSING_INFO]
        if (processingInfo != null) {
            Log.v(TAG, "onPictureFrameCaptured() - Primary frame [$localIndex] received")
            processingInfo.primaryCaptureRequestQueue.addLast(request)
            processingInfo.primaryCaptureResultQueue.addLast(result)
            // The queued handle from shareOwnership keeps the frame usable after the caller
            // releases its own reference.
            processingInfo.primaryFrameQueue.addLast(frame.shareOwnership())
            // A pair can form only once both sides are queued, so this may post nothing when the
            // secondary frame has not arrived yet.
            this.consumePictureFramePairs(processingInfo)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    // Called when picture frame pair received.
    @AccessOnDependencyThread
    private fun onPictureFramePairCaptured(params: Camera.CaptureParams, pairIndex: Int, primaryCaptureRequest: CaptureRequest, primaryCaptureResult: TotalCaptureResult, primaryFrame: Image, secondaryFrame: Image) {
        // Runs on the dependency thread after the isCurrentCaptureParams check; the caller
        // releases both frames as soon as this returns, so everything kept must be copied here.
        val processingInfo = params.extras[EXTRA_PROCESSING_INFO]
        if (processingInfo != null) {
            // Extra pairs beyond the decided frame count are logged and ignored.
            if (pairIndex >= processingInfo.targetFrameCount) {
                Log.w(TAG, "onPictureFramePairCaptured() - Unexpected pair [$pairIndex]")
                return
            }
            // With targetFrameCount 3, pair 0 creates the processing, pairs 0 to 2 each add two
            // frames, and pair 2 starts processing and closes the capture handle; with a count of
            // 1, pair 0 does all of these.
            val isFirstPair = pairIndex == 0
            val isLastPair = pairIndex == processingInfo.targetFrameCount - 1
            Log.v(TAG, "onPictureFramePairCaptured() - Pair [$pairIndex] captured")

            // Only the first primary frame is handed to the core as the captured picture, under
            // the same pictureId as the processing.
            if (isFirstPair) {
                core.enqueueCapturedPicture(params, primaryCaptureRequest, primaryCaptureResult, processingInfo.pictureId, primaryFrame)
            }

            val pictureId = processingInfo.pictureId

            // obtain parameter and create picture processing if this is the first pair
            val processingParams: Bundle?
            if (isFirstPair) {
                // Bokeh is always listed first; Blurless takes priority over HDR, so at most one
                // of the two is added.
                val processingUnitList = ArrayList<String>()
                processingUnitList.add("Bokeh")
                if (processingInfo.isBlurlessNeeded) {
                    processingUnitList.add("Blurless")
                } else if (processingInfo.isHdrNeeded) {
                    processingUnitList.add("HDR")
                }

                processingParams = Bundle()
                // The processing is linked to the capture decision processing when its id is
                // known; if not, creation still goes ahead without the parent link.
                val parentProcessingId = captureDecisionProcessingId
                if (parentProcessingId != null) {
                    processingParams.putString("ParentPictureProcessing", parentProcessingId)
                } else {
                    Log.e(TAG, "onPictureFramePairCaptured() - No capture decision processing")
                }
                processingParams.putBoolean("AutoComplete", true)
                processingParams.putIntArray("ExposureCompensationStepList", processingInfo.exposureCompensationList)
                // The binder is passed to the processing service so the processing can be tied to
                // this capture's ProcessingInfo.
                processingParams.putBinder("DeathNotifier", processingInfo.deathNotifier)
                processingParams.putParcelable("InputFrameSize", MutableSize(primaryFrame.width, primaryFrame.height))
                processingParams.putStringArrayList("PictureProcessingUnitList", processingUnitList)
                processingParams.putParcelable("SecondaryInputFrameSize", MutableSize(secondaryFrame.width, secondaryFrame.height))
                processingParams.putInt("InputFormat", ImageFormat.YUV_420_888)
                processingParams.putInt("OutputFormat", ImageFormat.JPEG)
            } else {
                processingParams = null
            }

            // convert image to sharable memory image
            val sharedPrimaryFrame = SharedMemoryImage(primaryFrame)
            // Both frames are wrapped in shared memory before posting, because the posted action
            // runs after the original frames are released.
            val sharedSecondaryFrame = SharedMemoryImage(secondaryFrame)

            // post to picture processing thread
            val processingAction: () -> Unit = action@{
                // Copied inside the action so the metadata travels with the frames; it is released
                // on both the success and the failure paths.
                var captureResult: NativeCameraMetadata? = null

                // fail action
                fun fail() { // Release intermediate objects.
                    captureResult?.release()
                    sharedPrimaryFrame.release()
                    sharedSecondaryFrame.release()

                    // notify
                    val captureOperationHandle = processingInfo.captureOperationHandle
                    // The handle is closed on the dependency thread with FLAG_FAILED, ending the
                    // capture operation as failed from the processing thread.
                    dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED) { flags: Int -> captureOperationHandle.close(flags) }
                }

                // Every step follows the same pattern: a false or null result from the service, or
                // a thrown exception, calls fail and stops the action, so later steps never run
                // for a broken processing.
                try {
                    // create processing if needed
                    if (processingParams != null) {
                        try {
                            Log.d(TAG, "onPictureFramePairCaptured() - Create processing [$pictureId]")
                            // A null pictureProcessingService counts as failure, because the
                            // null-safe call result is not true.
                            if (pictureProcessingService?.createProcessing(pictureId, processingParams) != true) {
                                Log.e(TAG, "onPictureFramePairCaptured() - Failed to create picture processing [$pictureId]")
                                fail()
                                return@action
                            }
                        } catch (ex: Throwable) {
                            Log.e(TAG, "onPictureFramePairCaptured() - Failed to create picture processing [$pictureId]", ex)
                            fail()
                            return@action
                        }
                    }

                    // copy capture result
                    try {
                        // The secondary frame reuses the primary capture result, since only
                        // primary results are queued.
                        captureResult = primaryCaptureResult.copyNativeCameraMetadata()
                    } catch (ex: Throwable) {
                        Log.e(TAG, "onPictureFramePairCaptured() - Failed to copy capture result buffer")
                        fail()
                        return@action
                    }

                    // add primary frame
                    try {
                        Log.d(TAG, "onPictureFramePairCaptured() - Add primary frame [$pairIndex]")
                        val frameParams = Bundle()
                        frameParams.putParcelable("CaptureResult", captureResult)
                        if (pictureProcessingService?.addInputFrame(pictureId, sharedPrimaryFrame, frameParams) != true) {
                            Log.e(TAG, "onPictureFramePairCaptured() - Failed to add primary frame")
                            fail()
                            return@action
                        }
                    } catch (ex: Throwable) {
                        Log.e(TAG, "onPictureFramePairCaptured() - Failed to add primary frame", ex)
                        fail()
                        return@action
                    }

                    // add secondary frame
                    try {
                        Log.d(TAG, "onPictureFramePairCaptured() - Add secondary frame [$pairIndex]")
                        val frameParams = Bundle()
                        frameParams.putParcelable("CaptureResult", captureResult)
                        // Role 1 marks the frame as the secondary input; the primary frame is
                        // added without a Role entry.
                        frameParams.putInt("Role", 1)
                        if (pictureProcessingService?.addInputFrame(pictureId, sharedSecondaryFrame, frameParams) != true) {
                            Log.e(TAG, "onPictureFramePairCaptured() - Failed to add secondary frame")
                            fail()
                            return@action
                        }
                    } catch (ex: Throwable) {
                        Log.e(TAG, "onPictureFramePairCaptured() - Failed to add secondary frame", ex)
                        fail()
                        return@action
                    }

                    // start processing if needed
                    if (isLastPair) {
                        try {
                            Log.w(TAG, "onPictureFramePairCaptured() - Processing frames")
                            // Processing starts only after the last pair's frames have been added,
                            // so all pairs reach the processing before it runs.
                            if (pictureProcessingService?.processInputFrames(pictureId, Bundle.EMPTY) != true) {
                                Log.e(TAG, "onPictureFramePairCaptured() - Failed to start processing frames")
                                fail()
                                return@action
                            }
                        } catch (ex: Throwable) {
                            Log.e(TAG, "onPictureFramePairCaptured() - Failed to start processing frames", ex)
                            fail()
                            return@action
                        }
                    }

                    // release intermediate objects
                    captureResult?.release()
                    // These shared copies are released once the service has taken the frames; the
                    // action holds no frame references after it finishes.
                    sharedPrimaryFrame.release()
                    sharedSecondaryFrame.release()
                } catch (ex: Throwable) {
                    // Any failure not caught by a single step still releases resources and fails
                    // the handle before the exception is rethrown.
                    fail()
                    throw ex
                }
            }
            // A post that returns 0 is treated as rejected: the shared copies are released here,
            // and the capture handle is closed as failed at once.
            if (pictureProcessingServiceThread.dispatcher.post(processingAction) == 0L) {
                Log.e(TAG, "onPictureFramePairCaptured() - Failed to post picture processing action")
                sharedPrimaryFrame.release()
                sharedSecondaryFrame.release()
                processingInfo.captureOperationHandle.close(CameraCore.FLAG_FAILED)
                return
            }
            Log.d(TAG, "onPictureFramePairCaptured() - Picture processing action posted")

            // stop capturing
            if (isLastPair) {
                Log.w(TAG, "onPictureFramePairCaptured() - Last pair")
                // Closing the handle after the last pair is posted ends the capture operation
                // while picture processing continues on its own thread.
                processingInfo.captureOperationHandle.close()
            }
        }
    }

    /**
     * Called to dispatch capture result to capture decision processing unit for processing.
     * @param previewParams [Camera.PreviewParams].
     * @param previewResult Preview capture result.
     * @param processingParams Picture processing parameters.
     * @param selectedUnit Processing unit selected for capture decision processing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // Called only while enabled, this enters bokeh into the capture decision and prepares the
        // decision object that onCaptureDecisionCompleted fills.
        if (!isEnabled)
            return OperationResult.NONE

        // Only RTB asks the decision processing for multi-camera mode; SAT sends just the capture
        // mode.
        if (operationMode == OperationMode.RTB) {
            processingParams.putInt("MultiCameraMode", 1)
        }
        processingParams.putString("CaptureMode", "Bokeh")

        selectedUnit.add("Bokeh")

        // A new decision object is attached to each preview request, replacing any earlier one;
        // onPrepareCapturing later reads it to build ProcessingInfo.
        previewParams.extras.set(EXTRA_CAPTURE_DECISION, OPInternalCaptureDecision(previewParams))

        return OperationResult.SUCCEEDED
    }

    /**
     * Called when building capture request.
     * @param device [CameraDevice]
     * @param params [Camera.CaptureParams].
     * @param captureRequestBuilder [CaptureRequestBuilder]
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // With app picture processing on, this class adds nothing to the capture request; the
        // bokeh tags below are set only when that processing is off.
        if (!isEnabled)
            return OperationResult.NONE
        if (isAppPictureProcessingEnabled)
            return super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)

        // Sends the latest bokeh state from the preview results with the capture, or 0 if no
        // preview result has been seen yet.
        captureRequestBuilder.set(KEY_CAPTURING_BOKEH_STATE, latestBokehState ?: 0.toByte())
        captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, faceBeautyStep.level)

        // The crop region follows the current zoom, matching the one used in preview requests.
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
                calculateScalerCropRegion(activeSensorSize, zoom))
        captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL)

        // The rotation tag is set only when a capture rotation is known, and is otherwise left out
        // of the request.
        val rotation = get(Camera.PROP_CAPTURE_ROTATION)
        if (rotation != null) {
            captureRequestBuilder.set(KEY_BOKEH_ROTATION, calculateOrientationDiff(rotation))
        }

        // Records whether bokeh was active for this capture; onPrepareCaptureSummary copies it
        // into the capture summary.
        params.extras.set(EXTRA_IS_ACTIVE, isBokehActive)

        Log.d(TAG, "onPrepareCaptureRequest() - Face beauty step : $faceBeautyStep, Bokeh state : $latestBokehState, Active state : $isBokehActive")
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to prepare for capturing.
     * @param handle Handle to the capture action.
     * @param device [CameraDevice].
     * @param previewParams Preview parameters.
     * @param params Capture parameters.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        if (isEnabled && isAppPictureProcessingEnabled) {
            // check parameters
            if (params.isMultiPictureShot) {
                // Burst and other multi-picture captures are refused, because the pairing logic
                // handles exactly one picture per capture.
                Log.e(TAG, "onPrepareCapturing() - Cannot take burst shot in Bokeh mode")
                return OperationResult.FAILED
            }

            // check capture decision
            val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION]
            // A capture without a prior capture decision fails, because the frame count and
            // exposure steps come from that decision.
            if (captureDecision != null) {
                // In SAT mode the ProcessingInfo is built but not stored, so the rest of the
                // capture path leaves that capture alone.
                val processingInfo = ProcessingInfo(params, captureDecision)
                return when (operationMode) {
                    OperationMode.RTB -> {
                        // Stored before the readers are checked; request building, frame counting
                        // and the frame callbacks all look it up through this key.
                        params.extras.set(EXTRA_PROCESSING_INFO, processingInfo)
                        // surface availability
                        val primaryPictureReader = rtbPictureReaders[CameraInfo.Role.PRIMARY]
                        if (primaryPictureReader != null) {
                            // Old images are dropped first so frames left from earlier captures
                            // cannot be paired into this one.
                            primaryPictureReader.dropImages()
                            // Primary frames go through the core on the image handler thread,
                            // which is how they reach onPictureFrameCaptured with their request
                            // and result.
                            primaryPictureReader.setListener({ imageReader -> core.enqueueCapturedPictureFrame(params, imageReader) }, core.imageHandlerThread.dispatcher)
                        } else {
                            Log.e(TAG, "onPrepareCapturing() - No primary picture reader")
                            return OperationResult.FAILED
                        }
                        // The secondary listener runs on this wrapper's dispatcher and releases
                        // the acquired image in finally, after onSecondaryFrameCaptured has queued
                        // its own shared reference.
                        val secondaryPictureReader = rtbPictureReaders[CameraInfo.Role.SECONDARY]
                        if (secondaryPictureReader != null) {
                            secondaryPictureReader.dropImages()
                            secondaryPictureReader.setListener({ imageReader -> val image = imageReader.tryAcquireNextImage()
                                if (image != null) {
                                    try {
                                        // Secondary frames are numbered by arrival on the camera
                                        // thread because they carry no request index of
                                        // their own.
                                        val frameIndex = processingInfo.nextSecondaryFrameIndex
                                        processingInfo.nextSecondaryFrameIndex = frameIndex + 1
                                        onSecondaryFrameCaptured(params, frameIndex, image)
                                    } finally {
                                        image.release()
                                    }
                                } }, dispatcher)
                        } else {
                            Log.e(TAG, "onPrepareCapturing() - No secondary picture reader")
                            return OperationResult.FAILED
                        }

                        // create handle
                        processingInfo.captureOperationHandle = (core as Camera2Core).performCaptureAction("Capture Bokeh frames")
                        OperationResult.SUCCEEDED
                    }
                    else -> OperationResult.NONE
                }
            } else {
                // Reports FAILED instead of NONE, so the capture stops here rather than running
                // without bokeh handling.
                Log.e(TAG, "onPrepareCapturing() - No capture decision")
                return OperationResult.FAILED
            }
        }
        return OperationResult.NONE
    }

    /**
     * Called to prepare capture summary.
     * @param device Opened camera device.
     * @param params Capture parameters.
     * @param captureRequest [CaptureRequest].
     * @param summaryBuilder Builder to build [CaptureSummary].
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // The base summary is built first; the active flag is added only for captures that went
        // through onPrepareCaptureRequest's bokeh branch.
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
        val isActive = params.extras[EXTRA_IS_ACTIVE]
        if (isActive != null) {
            summaryBuilder.set(BokehCamera.SUMMARY_IS_ACTIVE, isActive)
        }
    }

    /**
     * Called to prepare [CaptureRequest] for preview.
     * @param device [CameraDevice].
     * @param params [Camera.PreviewParams].
     * @param captureRequestBuilder [CaptureRequestBuilder] for [CaptureRequest].
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // Preview requests always get the bokeh tags while enabled, whether or not app picture
        // processing is on.
        if (!isEnabled)
            return OperationResult.NONE

        // Reads faceBeautyStep each time, so a changed level appears once a new preview request is
        // sent.
        captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, faceBeautyStep.level)

        // The crop follows zoom, so in SAT mode a zoom change takes effect in preview after
        // setZoomProp requests a new preview request.
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
                calculateScalerCropRegion(activeSensorSize, zoom))
        captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL)

        // Rotation is optional; without it the rotation tag is left out of the request.
        val rotation = get(Camera.PROP_CAPTURE_ROTATION)

        if (rotation != null)
            captureRequestBuilder.set(KEY_BOKEH_ROTATION, calculateOrientationDiff(rotation))

        Log.d(TAG, "onPreparePreviewCaptureRequest() - Face beauty step : $faceBeautyStep")

        return OperationResult.SUCCEEDED
    }

    /**
     * Called to prepare output streams for preview.
     * @param device [CameraDevice].
     * @param params [Camera.PreviewParams].
     * @param inputStreamRef Reference for [InputStreamInfo].
     * @param outputStreams List of available output stream.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (isEnabled && isAppPictureProcessingEnabled) {
            // check picture size
            val primaryPictureSize = get(Camera.PROP_REQUESTED_PICTURE_SIZE)
            // A missing requested picture size fails stream setup whenever app picture processing
            // is in use, in either mode.
            if (primaryPictureSize != null) {
                when (operationMode) {
                    OperationMode.RTB -> {
                        // remove picture streams
                        outputStreams.removePictureStreams()

                        // select size
                        val primarySizeList = rtbPictureSizes[CameraInfo.Role.PRIMARY]
                        // The default picture streams are already removed at this point; failing
                        // here leaves the stream list without any picture stream.
                        if (primarySizeList == null) {
                            Log.e(TAG, "onPrepareStreams() - No primary picture size list")
                            return OperationResult.FAILED
                        }
                        // The requested size must be an exact member of the primary list, because
                        // its index picks the secondary size.
                        val sizeIndex = primarySizeList.indexOf(primaryPictureSize)
                        if (sizeIndex < 0) {
                            Log.e(TAG, "onPrepareStreams() - Unknown primary picture size: $primaryPictureSize")
                            return OperationResult.FAILED
                        }
                        // With primary sizes A and B, secondary sizes C and D and a request for B,
                        // the index is 1 and the secondary size is D.
                        val secondaryPictureSize = rtbPictureSizes[CameraInfo.Role.SECONDARY]?.get(sizeIndex)
                        if (secondaryPictureSize != null) {
                            Log.v(TAG, "onPrepareStreams() - Primary size: $primaryPictureSize, secondary size: $secondaryPictureSize")
                        } else {
                            Log.e(TAG, "onPrepareStreams() - No secondary picture size list")
                            return OperationResult.FAILED
                        }

                        // create picture readers
                        val primaryPictureReader = ImageReader(primaryPictureSize.getWidth(), primaryPictureSize.getHeight(), ImageFormat.YUV_420_888, 2)
                        // Each call replaces the stored readers; onReleasePreviewResources
                        // releases the readers that the map currently holds.
                        this.rtbPictureReaders[CameraInfo.Role.PRIMARY] = primaryPictureReader
                        // Both readers use YUV_420_888 with room for 2 images each.
                        val secondaryPictureReader = ImageReader(secondaryPictureSize.getWidth(), secondaryPictureSize.getHeight(), ImageFormat.YUV_420_888, 2)
                        this.rtbPictureReaders[CameraInfo.Role.SECONDARY] = secondaryPictureReader

                        // setup streams
                        outputStreams.add(OutputStreamInfo(primaryPictureReader.surface, primaryPictureSize, primaryPictureReader.format, OutputStreamUsage.PICTURE))
                        // Both streams are marked as picture streams, so onSelectCaptureStreams
                        // can find them again by surface.
                        outputStreams.add(OutputStreamInfo(secondaryPictureReader.surface, secondaryPictureSize, secondaryPictureReader.format, OutputStreamUsage.PICTURE))
                        return OperationResult.SUCCEEDED
                    }
                    else -> return OperationResult.NONE
                }
            } else {
                Log.e(TAG, "onPrepareStreams() - No primary picture size")
                return OperationResult.FAILED
            }
        }
        return OperationResult.NONE
    }

    /**
     * Called when preview capture completed.
     * @param params Preview parameters.
     * @param request [CaptureRequest].
     * @param result [TotalCaptureResult].
     * @param state [Camera.Extras] to update current state of camera.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // While disabled the published state and the cached raw state stay as they were.
        if (!this.isEnabled)
            return
        // A result without the bokeh key counts as state 0, which maps to NO_DEPTH_EFFECT.
        val bokehState = result.get(KEY_BOKEH_STATE, 0.toByte())
        this.latestBokehState = bokehState
        // Published as read-only, so callers can observe the state but not set it through set.
        this.setReadOnly(BokehCamera.PROP_STATE, mapToBokehState(bokehState.toInt()))
    }

    /**
     * Called when capturing completed to release resources related to capturing.
     * @param params [Camera.CaptureParams].
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // disable picture frame listeners
        for (pictureReader in this.rtbPictureReaders.values) {
            // Clearing the listeners stops frames that arrive late from reaching a capture whose
            // resources are gone.
            pictureReader.setListener(null, null)
        }
    }

    /**
     * Called when preview resources released.
     * @param params Preview parameters.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // release picture readers
        for (pictureReader in this.rtbPictureReaders.values) {
            // The readers belong to this class and are released here; the map is then emptied so
            // later estimates and stream selection see no readers.
            pictureReader.release()
        }
        this.rtbPictureReaders.clear()
    }

    /**
     * Called when a secondary frame has been captured.
     * @param params [Camera.CaptureParams].
     * @param localIndex Frame index in the capture request.
     * @param frame Frame data.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    private fun onSecondaryFrameCaptured(params: Camera.CaptureParams, localIndex: Int, frame: Image): OperationResult {
        // Each secondary frame adds itself to the queue and then tries to complete pairs, just as
        // primary frames do.
        val processingInfo = params.extras[EXTRA_PROCESSING_INFO]
        if (processingInfo != null) {
            Log.v(TAG, "onSecondaryFrameCaptured() - Secondary frame [$localIndex] received")
            // The shared reference taken here outlives the image that the listener releases in
            // finally.
            processingInfo.secondaryFrameQueue.addLast(frame.shareOwnership())
            this.consumePictureFramePairs(processingInfo)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Called to select session type for Camera2 output streams session.
     * @param device [CameraDevice].
     * @param params [Camera.PreviewParams].
     * @param sessionTypeRef Reference of session type. Current selected type can be got via [Ref.get],
     * and method body can set proper value to this reference to override previous value.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if (!this.isEnabled)
            // While disabled, the session type chosen by other handlers is left untouched.
            return OperationResult.NONE

        // select session type
        val sessionType = sessionTypeRef.get()
        // Another handler's choice is accepted only if it is already the bokeh type; any other
        // type ends in FAILED instead of being overwritten.
        if (sessionType != null) {
            // The numeric value differs by hardware platform and is fixed in the companion object.
            if (sessionType == STREAM_CONFIG_MODE_BOKEH) {
                return OperationResult.SUCCEEDED
            } else {
                Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $sessionType")
                return OperationResult.FAILED
            }
        }

        // No type chosen yet, so the bokeh session type is set here.
        sessionTypeRef.set(STREAM_CONFIG_MODE_BOKEH)
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when selecting output stream for capturing.
     * @param device [CameraDevice].
     * @param params [Camera.CaptureParams].
     * @param availableStreams List of available stream.
     * @param selectedStreams List of selected stream.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (isEnabled && isAppPictureProcessingEnabled) {
            when (operationMode) {
                OperationMode.RTB -> {
                    val primaryPictureReader = rtbPictureReaders[CameraInfo.Role.PRIMARY]
                    if (primaryPictureReader != null) {
                        // Both surfaces are checked before the selected list is changed, so a
                        // missing surface returns FAILED with the selection untouched.
                        val primaryPictureSurface = primaryPictureReader.surface
                        if (primaryPictureSurface != null) {
                            val secondaryPictureReader = rtbPictureReaders[CameraInfo.Role.SECONDARY]
                            if (secondaryPictureReader != null) {
                                val secondaryPictureSurface = secondaryPictureReader.surface
                                if (secondaryPictureSurface != null) {
                                    // remove picture streams
                                    selectedStreams.removePictureStreams()

                                    // select primary and secondary picture streams
                                    var isPrimarySelected = false
                                    var isSecondarySelected = false
                                    for (outputStream in availableStreams) {
                                        // Streams are matched by surface identity, not by size or
                                        // format, so only the two streams this class created can
                                        // be selected.
                                        if (outputStream.surface === primaryPictureSurface) {
                                            selectedStreams.add(outputStream)
                                            isPrimarySelected = true
                                        } else if (outputStream.surface === secondaryPictureSurface) {
                                            selectedStreams.add(outputStream)
                                            isSecondarySelected = true
                                        }
                                    }
                                    // Both the primary and the secondary stream must be found;
                                    // either one missing fails the capture.
                                    if (!isPrimarySelected) {
                                        Log.e(TAG, "onSelectCaptureStreams() - No primary picture stream")
                                        return OperationResult.FAILED
                                    }
                                    if (!isSecondarySelected) {
                                        Log.e(TAG, "onSelectCaptureStreams() - No secondary picture stream")
                                        return OperationResult.FAILED
                                    } else {
                                        return OperationResult.SUCCEEDED
                                    }
                                } else {
                                    Log.e(TAG, "onSelectCaptureStreams() - No secondary picture reader")
                                    return OperationResult.FAILED
                                }
                            } else {
                                Log.e(TAG, "onSelectCaptureStreams() - No secondary picture reader")
                                return OperationResult.FAILED
                            }
                        } else {
                            Log.e(TAG, "onSelectCaptureStreams() - No primary picture reader")
                            return OperationResult.FAILED
                        }
                    } else {
                        Log.e(TAG, "onSelectCaptureStreams() - No primary picture reader")
                        return OperationResult.FAILED
                    }
                }
                else -> return OperationResult.NONE
            }
        } else {
            return OperationResult.NONE
        }
    }

    /**
     * Called to select number of frames to be captured.
     * @param device Camera device.
     * @param params [Camera.CaptureParams].
     * @param index Capture index.
     * @param frameCountRef Reference of target frame count.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        val processingInfo = params.extras[EXTRA_PROCESSING_INFO]
        if (processingInfo != null) {
            // The frame count comes from the capture decision that is stored in ProcessingInfo.
            frameCountRef.set(processingInfo.targetFrameCount)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Called when selecting primary picture sizes for capturing.
     * @param selectedSizes Selected picture sizes.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        if (!isEnabled)
            return OperationResult.NONE
        when (operationMode) {
            // The chosen primary size sits at the same index as the current zoom factor, so zoom
            // decides which size pair is used.
            OperationMode.RTB -> {
                // find picture size index from zoom
                val zoom = this.zoom
                // With no discrete zoom factors, index 0 is used, taking the first primary size.
                var zoomIndex = 0
                if (!supportedDiscreteZoomFactors.isEmpty()) {
                    zoomIndex = -1
                    for (i in supportedDiscreteZoomFactors.indices) {
                        // Factors 1 and 2 with a zoom of 2.0 give index 1, which selects the
                        // second primary size.
                        if (supportedDiscreteZoomFactors[i].isCloseTo(zoom, THRESHOLD_SAME_ZOOM)) {
                            zoomIndex = i
                            break
                        }
                    }
                    // A zoom that matches no supported factor within the threshold fails the size
                    // selection.
                    if (zoomIndex < 0) {
                        Log.e(TAG, "onSelectPictureSizes() - Unsupported zoom: $zoom, supported zoom: $supportedDiscreteZoomFactors")
                        return OperationResult.FAILED
                    }
                }
                Log.d(TAG, "onSelectPictureSizes() - Zoom: $zoom, index: $zoomIndex")

                // select primary picture size
                val primarySizeList = this.rtbPictureSizes[CameraInfo.Role.PRIMARY]
                if (primarySizeList != null) {
                    // The selection is replaced by that single size, so only the size paired with
                    // this zoom is offered.
                    if (primarySizeList.size > zoomIndex) {
                        selectedSizes.clear()
                        selectedSizes.add(primarySizeList[zoomIndex])
                        return OperationResult.SUCCEEDED
                    } else {
                        Log.e(TAG, "onSelectPictureSizes() - Zoom index out of bound, supported zoom: " + this.supportedDiscreteZoomFactors)
                        return OperationResult.FAILED
                    }
                } else {
                    Log.e(TAG, "onSelectPictureSizes() - No primary picture sizes")
                    return OperationResult.FAILED
                }
            }
            else -> return OperationResult.NONE
        }
    }

    /**
     * Set value to property.
     * @param key Property key.
     * @param value New value.
     * @return Whether the new value is accepted or not.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Three keys are checked before storing; setZoomProp may also snap the zoom value to the
        // nearest supported factor within the threshold.
        if (key == BokehCamera.PROP_FACE_BEAUTY_STEP) {
            return this.setFaceBeautyStepProp(value as BokehCamera.BeautyLevel)
        } else if (key == BokehCamera.PROP_MODE) {
            return this.setModeProp(value as BokehCamera.Mode)
        } else if (key == BokehCamera.PROP_ZOOM) {
            return this.setZoomProp(value as Float)
        } else {
            // Any other key is stored by the base wrapper without extra checks.
            return super<OPCamera2Wrapper>.set(key, value)
        }
    }

    /**
     * Set bokeh face beauty step.
     * @param faceBeautyStep Bokeh face beauty step.
     */
    @AccessOnDependencyThread
    private fun setFaceBeautyStepProp(faceBeautyStep: BokehCamera.BeautyLevel): Boolean {
        // check thread
        verifyAccess()

        // check step
        if (faceBeautyStep.level > maxFaceBeautyStep.level || faceBeautyStep.level < 0) {
            Log.e(TAG, "setFaceBeautyStepProp() - Face beauty step out of range, step : $faceBeautyStep, max : $maxFaceBeautyStep")
            return false
        }

        // Asks for a new preview request, whose builder reads faceBeautyStep in
        // onPreparePreviewCaptureRequest.
        core.requestSendPreviewRequest(this)

        // Only levels from 0 to maxFaceBeautyStep get here; with a maximum of 0, only 0 is
        // accepted.
        return super<OPCamera2Wrapper>.set(BokehCamera.PROP_FACE_BEAUTY_STEP, faceBeautyStep)
    }

    // Set mode.
    @AccessOnDependencyThread
    private fun setModeProp(mode: BokehCamera.Mode): Boolean {
        // check thread
        verifyAccess()

        // check state
        if (this.isPreviewActive) {
            // Changing the mode needs new streams and a new session type, so it is refused with an
            // exception while preview is active.
            throw IllegalStateException("Invalid preview state to set bokeh mode")
        }

        // check existing mode
        if (this.mode == mode)
            // Setting the current mode again returns false and does nothing, which keeps the
            // disable handles from being closed or duplicated.
            return false

        // disable other features
        if (mode == BokehCamera.Mode.OFF) {
            // Closing the set releases every feature disabled when bokeh was turned on.
            this.disableCameraHandles.close()
        } else {
            // Turning bokeh on disables multi-picture capture plus flash, HDR and zoom when the
            // camera offers them, and gathers each handle into one set.
            val disableCameraHandles = HandleSet()
            disableCameraHandles.addHandle((this.core as Camera2Core).disableMultiPictureCapture())
            this.camera.asInterface(FlashCamera::class.java)?.disable()?.let { disableCameraHandles.addHandle(it) }
            this.camera.asInterface(HdrCamera::class.java)?.disable()?.let { disableCameraHandles.addHandle(it) }
            this.camera.asInterface(ZoomCamera::class.java)?.disable()?.let { disableCameraHandles.addHandle(it) }
            // Satellite control is disabled only on platforms below the threshold, and only in SAT
            // mode, where satControlCamera is not null.
            if (HardwarePlatform.current < HardwarePlatform.SM8250) {
                this.satControlCamera?.let { it.disable()?.let { disableCameraHandles.addHandle(it) }}
            }
            // The handle set is kept until mode OFF closes it.
            this.disableCameraHandles = disableCameraHandles
        }

        // set value
        return if (super<OPCamera2Wrapper>.set(BokehCamera.PROP_MODE, mode)) {
            // update picture sizes
            this.core.invalidatePictureSizes()
            // Picture sizes are invalidated after a successful mode change because
            // onSelectPictureSizes returns different results when enabled.
            true
        } else false
    }

    /**
     * Set discrete zoom factor.
     * @param zoom Discrete zoom factor.
     */
    @AccessOnDependencyThread
    private fun setZoomProp(zoom: Float): Boolean {
        // check thread
        verifyAccess()

        // check current value
        if (this.zoom == zoom)
            // The exact-equality check happens before snapping, so a value that is close but not
            // equal still goes through validation.
            return false

        // check state
        if (!this.canSetDiscreteZoomWhenPreviewActive && this.isPreviewActive) {
            // Only RTB gets here, since canSetDiscreteZoomWhenPreviewActive is true in SAT mode.
            Log.e(TAG, "setZoomProp() - Cannot change zoom when preview is active")
            return false
        }

        // check value
        val zoomFactor = this.supportedDiscreteZoomFactors.firstOrNull { it.isCloseTo(zoom, THRESHOLD_SAME_ZOOM) }
        // The stored value is the supported factor itself, so with factors 1 and 2, an input of
        // 2.00005 is stored as 2.
        if (zoomFactor == null) {
            Log.e(TAG, "setZoomProp() - Unsupported zoom: " + zoom + ", supported zoom: " + this.supportedDiscreteZoomFactors)
            return false
        }

        // set value
        if (super<OPCamera2Wrapper>.set(BokehCamera.PROP_ZOOM, zoomFactor)) {
            // update values
            when (this.operationMode) {
                // SAT applies zoom through the preview crop region, so a new preview request is
                // requested.
                OperationMode.SAT -> this.core.requestSendPreviewRequest(this)
                // RTB applies zoom by choosing a picture size pair, so picture sizes are selected
                // again.
                OperationMode.RTB -> this.core.invalidatePictureSizes()
            }
            return true
        } else
            return false
    }

    /**
     * Holds the vendor metadata keys, stream config value, extra keys and the state mapping,
     * several of which depend on the hardware platform.
     */
    companion object {

        // Threshold to determine same zoom.
        private const val THRESHOLD_SAME_ZOOM = 0.0001f

        private val EMPTY_EXPOSURE_COMP_LIST: IntArray = IntArray(0)
        /**
         * The characteristics and request keys are built from the camera metadata prefixes; the
         * get calls in init supply defaults for these nullable keys.
         */
        private val KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "BokehFaceBeautyLevel", Int::class.javaObjectType)
        private val KEY_BOKEH_FACE_BEAUTY_LEVEL: CaptureRequest.Key<Int>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "BokehFaceBeautyLevel", Int::class.javaObjectType)
        private val KEY_BOKEH_FACE_BEAUTY_MAX_VALUE: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MaxBokehFaceBeautyLevel", Int::class.javaObjectType)
        private val KEY_BOKEH_ROTATION: CaptureRequest.Key<Int>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "bokehRotation", Int::class.javaObjectType)
        /**
         * The key name prefix depends on the hardware platform: platforms at or above the
         * threshold use the capture request prefix, older ones a separate prefix.
         */
        private val KEY_BOKEH_STATE: CaptureResult.Key<Byte>? = newCaptureResultKey((if (HardwarePlatform.current >= HardwarePlatform.SM8250) OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST else "com.qti.chi.multicameraoutputmetadata.") + "OutputMetadataRtbMsg", Byte::class.javaObjectType)
        private val KEY_CAPTURING_BOKEH_STATE: CaptureRequest.Key<Byte>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "CapturingBokehState", Byte::class.javaObjectType)
        private val KEY_IS_MULTI_CAMERA_POSTVIEW_SUPPORTED: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "enable_MCpostview", Int::class.javaObjectType)
        private val KEY_MULTIPLE_PICTURE_SIZES: CameraCharacteristics.Key<ByteArray>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MultiJpegPicturesSizes", ByteArray::class.java)
        /**
         * The session type that onSelectCaptureSessionType asks for; the value depends on the
         * hardware platform.
         */
        private val STREAM_CONFIG_MODE_BOKEH: Int = if (HardwarePlatform.current >= HardwarePlatform.SM8250) 40970 else 32778
        private val FEATURE_BOKEH_PICTURE_SIZE_PRIMARY: Feature = Feature.create("OPBokehCamera.BokehPictureSize.Primary")
        private val FEATURE_BOKEH_PICTURE_SIZE_SECONDARY: Feature = Feature.create("OPBokehCamera.BokehPictureSize.Secondary")
        /**
         * Set in onPrepareCaptureDecisionProcessing, filled in onCaptureDecisionCompleted and read
         * in onPrepareCapturing.
         */
        private val EXTRA_CAPTURE_DECISION: Camera.ExtraKey<OPInternalCaptureDecision> = Camera.ExtraKey.create("OPBokehCamera.CaptureDecision", OPInternalCaptureDecision::class.java)
        private val EXTRA_IS_ACTIVE: Camera.ExtraKey<Boolean> = Camera.ExtraKey.create("OPBokehCameraImpl.IsActive", Boolean::class.javaObjectType)
        /**
         * Its presence in the capture extras is what makes the request, frame count and frame
         * callbacks handle a capture as a bokeh capture.
         */
        private val EXTRA_PROCESSING_INFO: Camera.ExtraKey<ProcessingInfo> = Camera.ExtraKey.create("OPBokehCameraImpl.ProcessingInfo", ProcessingInfo::class.java)

        // Map bokeh state reported by HAL.
        @ThreadSafe
        private fun mapToBokehState(halBokehState: Int): BokehCamera.State {
            // Maps each HAL value from 0 to 8 to one state; any other value, including a negative
            // one, becomes ERROR.
            when (halBokehState) {
                0 -> return BokehCamera.State.NO_DEPTH_EFFECT
                // Two HAL values, 1 and 6, both map to NORMAL.
                1,
                6 -> return BokehCamera.State.NORMAL
                2 -> return BokehCamera.State.DISTANCE_TOO_CLOSE
                3 -> return BokehCamera.State.DISTANCE_TOO_FAR
                4 -> return BokehCamera.State.LOW_LIGHT
                5 -> return BokehCamera.State.NO_SUBJECT
                7 -> return BokehCamera.State.CAMERA_COVERED
                8 -> return BokehCamera.State.CALIBRATION
                else -> return BokehCamera.State.ERROR
            }
        }
    }
}
