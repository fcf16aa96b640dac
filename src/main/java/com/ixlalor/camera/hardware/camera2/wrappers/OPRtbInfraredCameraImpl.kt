/*
 * Runs an infrared fusion capture mode on top of the multi-frame RTB base by driving two YUV
 * picture streams at once: a primary one at the requested size and a secondary one at a size
 * paired with it. At construction it splits a combined size list from the core into primary and
 * secondary lists whose entries are paired by index. On preview start it creates one image reader
 * per lens, and onPrepareStreams puts their surfaces in place of the default picture streams. Each
 * capture runs in a fixed order. Decision processing stores a decision in the preview extras and
 * fills it. onPrepareCapturing turns that decision into capture info in the capture extras and
 * attaches listeners to the readers. Request building, stream selection, memory estimation and
 * frame enqueueing then read that capture info. The release methods detach the listeners and free
 * the readers, and each preview result updates the published RTB state.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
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
import com.ixlalor.base.emptyFloatArray
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.RtbCamera
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.removePictureStreams
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import java.util.ArrayList
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

class OPRtbInfraredCameraImpl(camera: Camera2) : OPRtbMultiFrameCamera(camera, "RtbInfrared", 2, 2), InfraredCamera, StreamConfigSelector, PictureSizesSelector<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPRtbMultiFrameCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPRtbMultiFrameCamera>.onBind(wrappedCamera)
    }


    // Public properties
    @ThreadSafe
    override val canEnableWhenPreviewActive: Boolean = false

    // Private members
    private var luxIndex: Float = Float.NaN
    /**
     * Slot 0 holds the primary reader and slot 1 the secondary one. They are created in
     * onPrepareStartingPreview and set back to null in onReleasePreviewResources. While either
     * slot is null, onPrepareStreams returns NONE, and onPrepareCapturing and
     * onSelectCaptureStreams fail.
     */
    private val pictureReaders = arrayOfNulls<ImageReader>(SUB_PICTURE_COUNT)
    /**
     * Entry 0 lists primary sizes and entry 1 lists secondary sizes. The same position in both
     * lists forms a pair, and onPrepareStartingPreview relies on that to find the secondary size
     * for a requested primary size.
     */
    private val lensPictureSizes = Array(SUB_PICTURE_COUNT) { ArrayList<Size>() }

    // Constructor
    init {
        val chars = core.characteristics

        // The size-list metadata is dumped to the log only when this feature flag is on; it has no
        // other effect.
        if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
            chars.dump(this.rawId, OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES)

        // get picture size list from core
        val listInt = (core as OPCameraCore).specificPictureSizes
        // The list must have a nonzero, even count, and on any other count both lists stay empty.
        // Then onSelectPictureSizes offers no sizes and onPrepareStartingPreview fails. For
        // example, 6 entries give pairCount 3: entries 0 to 2 become primary sizes and entries 3
        // to 5 become secondary sizes.
        if (listInt.isEmpty()) {
            Log.w(TAG, "No multi-picture size list")
        } else if (listInt.size < SUB_PICTURE_COUNT || (listInt.size % SUB_PICTURE_COUNT) != 0) {
            Log.e(TAG, "Invalid size of multi-picture size list: ${listInt.size}")
        } else {
            // first half holds primary sizes, second half holds secondary sizes
            val pairCount = listInt.size / SUB_PICTURE_COUNT
            this.lensPictureSizes[0].addAll(listInt.subList(0, pairCount))
            // pairCount * SUB_PICTURE_COUNT equals listInt.size here because the size was checked
            // to be a multiple of 2, so this sublist runs to the end of the list.
            this.lensPictureSizes[1].addAll(listInt.subList(pairCount, pairCount * SUB_PICTURE_COUNT))
            Log.d(TAG, "Primary picture sizes: ${this.lensPictureSizes[0]}")
            Log.d(TAG, "Secondary picture sizes: ${this.lensPictureSizes[1]}")
        }
    }

    // Called when building request to add some params.
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // check capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE
        // This is the per-frame exposure compensation list taken from the decision when the
        // capture info was created in onPrepareCapturing.
        val exposureCompensationList = captureInfo.exposureCompensationList

        // add requests for sub frames
        captureRequestBuilder.save()
        // One request is built for each frame. Frames past the end of the list get 0. For example,
        // a list [-6, 0, 6] with frameCount 4 gives requests with -6, 0, 6 and 0.
        for (i in 0 until frameCount) {
            val ec: Int
            if (i < exposureCompensationList.size) {
                ec = exposureCompensationList[i]
                Log.d(TAG, "onBuildCaptureRequests() - Exposure compensation [$i] = $ec")
            } else {
                Log.w(TAG, "onBuildCaptureRequests() - Exposure compensation [$i] = 0 (out of list)")
                ec = 0
            }
            // javaObjectType passes java.lang.Integer rather than the primitive int class,
            // matching the boxed value type of this request key.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Int::class.javaObjectType, ec)
            // Each built request is appended to the caller's captureRequests list. save() before
            // the loop and restore() after it bracket the per-frame changes made to the builder.
            captureRequests += captureRequestBuilder.build()
        }
        captureRequestBuilder.restore()

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called when capture decision processing completed.
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: PreviewParams, result: OperationResult, data: Bundle, tag: Bundle) = previewParams.extras[EXTRA_CAPTURE_DECISION]?.let { decision ->
        decision.exposureCompensationList = data.getIntArray("ExposureCompensationStepList") ?: OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
        // FrameCount falls back to 1 when the processing data lacks it. A missing step list
        // becomes the empty constant, and onBuildCaptureRequests then uses 0 for every frame. When
        // the preview extras hold no decision, the method returns NONE.
        decision.targetFrameCount = data.getInt("FrameCount", 1)
        OperationResult.SUCCEEDED
    } ?: OperationResult.NONE

    // Called when going to Disabled state.
    @AccessOnDependencyThread
    override fun onDisabled() {
        // The published state is set to DISABLED before the base class handles the transition.
        setReadOnly(RtbCamera.PROP_STATE, RtbCamera.State.DISABLED)
        super.onDisabled()
    }

    // Called to start enabling camera.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // disable FlashCamera
        this@OPRtbInfraredCameraImpl.enablingResources += this.asInterface(FlashCamera::class.java)?.disable()

        // disable ZoomCameras
        this@OPRtbInfraredCameraImpl.enablingResources += this.asInterface(ZoomCamera::class.java)?.disable()

        // disable multi-picture capture
        this@OPRtbInfraredCameraImpl.enablingResources += this.core.disableMultiPictureCapture()

        // call super
        return super.onEnabling()
    }

    // Called when estimating memory usage for picture processing.
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // check capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.FAILED

        // estimate usage for each picture stream
        val estimatedMemories = ArrayList<Long>()
        // Only picture streams are estimated, and each one is scaled by the decided target frame
        // count.
        for (stream in availableStreams) {
            if (stream.isPicture)
                estimatedMemories += (this.core as OPCameraCore).estimatePictureProcessingMemoryUsage(stream, captureInfo.targetFrameCount)
        }
        // Fusion needs at least two picture streams. With fewer, the estimate is set to 0 bytes
        // and the method fails.
        if (estimatedMemories.size < SUB_PICTURE_COUNT) {
            Log.e(TAG, "onEstimatePictureProcessingMemoryUsage() - Infrared picture stream error, picture stream size: ${estimatedMemories.size}")
            estimatedBytesRef.set(0L)
            return OperationResult.FAILED
        }

        // calculate total usage
        estimatedMemories.sortDescending()
        // Only the two largest estimates are summed. For example, estimates of 40, 90 and 60 MB
        // sort to 90, 60, 40, giving 150 MB.
        estimatedBytesRef.set(estimatedMemories[0] + estimatedMemories[1])
        return OperationResult.SUCCEEDED
    }

    // Called when picture stream frame captured.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        // check capture info
        if (params.extras[EXTRA_CAPTURE_INFO] == null)
            // NONE means this capture was not prepared by this mode. Frames delivered here are
            // enqueued as sub-picture 0, and sub-picture 1 arrives through the secondary reader
            // listener set in onPrepareCapturing.
            return OperationResult.NONE

        // enqueue
        this.enqueueCapturedSubPictureFrame(params, 0, frame)
        return OperationResult.SUCCEEDED
    }

    // Called to prepare processing decision making
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // Nothing is stored unless the base class takes part in decision processing. The decision
        // placed in the preview extras is later filled by onCaptureDecisionCompleted and read by
        // onPrepareCapturing.
        if (super.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit) == OperationResult.NONE)
            return OperationResult.NONE
        previewParams.extras[EXTRA_CAPTURE_DECISION] = OPInternalCaptureDecision(previewParams)
        // The processing request names the IrFusion capture mode and also selects the IrFusion
        // processing unit.
        processingParams.putString("CaptureMode", "IrFusion")
        selectedUnit += "IrFusion"
        return OperationResult.SUCCEEDED
    }

    // Called to prepare capturing
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult { return when (super.onPrepareCapturing(handle, device, previewParams, params)) {
        // A NONE from the base class is passed through, and any result other than NONE or
        // SUCCEEDED becomes FAILED.
        OperationResult.NONE -> OperationResult.NONE
        OperationResult.SUCCEEDED -> {
            // check decision
            val decision = previewParams.extras[EXTRA_CAPTURE_DECISION]
            // Without a decision from decision processing there is no frame count or exposure list
            // to build capture info from.
            if (decision == null) {
                Log.e(TAG, "onPrepareCapturing() - No capture decision")
                OperationResult.FAILED
            } else {
                // create capture info
                params.extras[EXTRA_CAPTURE_INFO] = OPInternalCaptureInfo(params, decision)

                // prepare picture readers
                val primaryReader = this@OPRtbInfraredCameraImpl.pictureReaders[0]
                // Pending images are dropped first. The primary listener then hands the whole
                // reader to the core's enqueue routine on the core's image handler thread.
                if (primaryReader != null) {
                    primaryReader.dropImages()
                    primaryReader.setListener({ reader ->
                        this@OPRtbInfraredCameraImpl.core.enqueueCapturedPictureFrame(params, reader)
                    }, this@OPRtbInfraredCameraImpl.core.imageHandlerThread.dispatcher)
                } else {
                    Log.e(TAG, "onPrepareCapturing() - No primary picture reader")
                    return OperationResult.FAILED
                }
                val secondaryReader = this@OPRtbInfraredCameraImpl.pictureReaders[1]
                if (secondaryReader != null) {
                    secondaryReader.dropImages()
                    secondaryReader.setListener({ reader ->
                        val image = reader.tryAcquireNextImage() ?: return@setListener
                        try {
                            // Secondary frames are enqueued as sub-picture 1, matching index 0
                            // used for primary frames in onPictureFrameCaptured.
                            this@OPRtbInfraredCameraImpl.enqueueCapturedSubPictureFrame(params, 1, image)
                        } finally {
                            // The finally block releases the image even when enqueueing throws, so
                            // the reader's two image slots are not held.
                            image.release()
                        }
                    }, this@OPRtbInfraredCameraImpl.core.imageHandlerThread.dispatcher)
                } else {
                    Log.e(TAG, "onPrepareCapturing() - No secondary picture reader")
                    return OperationResult.FAILED
                }
                // The method succeeds only after both readers have a listener attached to this
                // capture's params.
                OperationResult.SUCCEEDED
            }
        }
        else -> OperationResult.FAILED
    } }

    // Called when preview frame captured.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // get lux index
        this.luxIndex = result[KEY_LUX_INDEX, emptyFloatArray()].let { values -> if (values.isEmpty()) Float.NaN else values[0] }

        // get status
        val rtbStateValue = result[OPRtbMultiFrameCamera.KEY_RTB_STATE, 0.toByte()]
        // A lux value above 199, or a state byte of 4, gives LOW_LIGHT, and this check wins over
        // the value 7. For example, lux 250 with byte 7 gives LOW_LIGHT. A missing lux array gives
        // NaN, whose comparison is false, so NaN with byte 0 gives NORMAL.
        val rtbState = when {
            this.luxIndex > 199L || rtbStateValue.toInt() == 4 -> RtbCamera.State.LOW_LIGHT
            rtbStateValue.toInt() == 7 -> RtbCamera.State.CAMERA_COVERED
            else -> RtbCamera.State.NORMAL
        }
        // The state property is republished on every completed preview frame.
        this.setReadOnly(RtbCamera.PROP_STATE, rtbState)
    }

    // Called to prepare for starting preview after opening camera.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult {
        // Only a FAILED result from the base class stops this method; NONE and SUCCEEDED both
        // continue.
        super.onPrepareStartingPreview(handle, device, params).let { if (it == OperationResult.FAILED) return OperationResult.FAILED }
        // When this wrapper is disabled or app picture processing is off, the readers stay null,
        // so onPrepareStreams leaves the streams unchanged.
        if (!this.isEnabled || !this.isAppPictureProcessingEnabled)
            return OperationResult.NONE

        // get default primary picture size
        val defaultPicSize = this[Camera.PROP_REQUESTED_PICTURE_SIZE] ?: return OperationResult.FAILED.also { Log.e(TAG, "onPrepareStartingPreview() - No primary picture size") }

        // find position of default primary picture size
        val defaultPicIndex = this.lensPictureSizes[0].indexOf(defaultPicSize)
        // The position of the requested size in the primary list selects its paired secondary
        // size. For example, with primary [4000x3000, 3264x2448] and secondary [1920x1080,
        // 1280x720], a request for 3264x2448 gives index 1 and a secondary size of 1280x720.
        if (defaultPicIndex < 0) {
            Log.w(TAG, "onPrepareStartingPreview() - Default picture size $defaultPicSize not found in list")
            return OperationResult.FAILED
        }
        Log.v(TAG, "onPrepareStartingPreview() - Found default picture size $defaultPicSize at position $defaultPicIndex")

        // select picture sizes and prepare picture readers
        if (!this.lensPictureSizes[0].contains(defaultPicSize)) {
            Log.e(TAG, "onPrepareStartingPreview() - Unsupported primary picture size: $defaultPicSize")
            return OperationResult.FAILED
        }
        // This index is valid in the secondary list because both lists were filled with pairCount
        // entries.
        val secondaryPicSize = this.lensPictureSizes[1][defaultPicIndex]
        // Both readers use the YUV_420_888 format with room for 2 images each.
        this.pictureReaders[0] = ImageReader(defaultPicSize.width, defaultPicSize.height, ImageFormat.YUV_420_888, 2)
        this.pictureReaders[1] = ImageReader(secondaryPicSize.width, secondaryPicSize.height, ImageFormat.YUV_420_888, 2)

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to get extra input/output streams.
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check picture readers
        val primaryReader = this.pictureReaders[0] ?: return OperationResult.NONE
        // Both readers must exist. If either is missing, the stream list is left as the caller
        // built it.
        val secondaryReader = this.pictureReaders[1] ?: return OperationResult.NONE

        // update picture streams
        outputStreams.removePictureStreams()
        // Existing picture streams were removed first. The primary stream is then added before the
        // secondary one, each taking its surface, size and format from its reader.
        outputStreams += OutputStreamInfo(primaryReader.surface, primaryReader.size, primaryReader.format, OutputStreamUsage.PICTURE)
        outputStreams += OutputStreamInfo(secondaryReader.surface, secondaryReader.size, secondaryReader.format, OutputStreamUsage.PICTURE)
        return OperationResult.SUCCEEDED
    }

    // Called to release resources for capturing.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        // clear picture reader listeners
        this.pictureReaders[0]?.setListener(null, null)
        // Clearing both listeners stops either reader from enqueueing frames against the params of
        // a capture whose resources are being released.
        this.pictureReaders[1]?.setListener(null, null)

        // call super
        super.onReleaseCaptureResources(params)
    }

    // Called to release resources for preview.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams) {
        // release picture readers
        this.pictureReaders[0].let {
            // The reader is released and its slot set to null. A new reader is created on the next
            // onPrepareStartingPreview.
            if (it != null) {
                it.release()
                this.pictureReaders[0] = null
            } else {
                this.pictureReaders[0] = null
            }
        }
        this.pictureReaders[1].let {
            if (it != null) {
                it.release()
                this.pictureReaders[1] = null
            } else {
                this.pictureReaders[1] = null
            }
        }

        // call super
        super.onReleasePreviewResources(params)
    }

    // Called to select session type.
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if (this.isDisabled)
            // NONE leaves the session type for others to choose while this mode is disabled.
            return OperationResult.NONE

        val type = sessionTypeRef.get()
        // If the session type was already chosen, this mode accepts only its own value and fails
        // on any other. If no type was chosen yet, it claims its own.
        if (type != null) {
            return if (type == STREAM_CONFIG_MODE_RTB_INFRARED)
                OperationResult.SUCCEEDED
            else {
                Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $type")
                OperationResult.FAILED
            }
        }

        // set session type
        sessionTypeRef.set(STREAM_CONFIG_MODE_RTB_INFRARED)

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to select streams for capturing.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check capture info
        if (!params.extras.contains(EXTRA_CAPTURE_INFO))
            return OperationResult.NONE

        // check primary picture reader
        val primaryReader = this@OPRtbInfraredCameraImpl.pictureReaders[0]
        if (primaryReader == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No primary picture reader")
            return OperationResult.FAILED
        }
        val primarySurface = primaryReader.surface
        // Both a missing reader and a missing surface fail with the same message.
        if (primarySurface == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No primary picture reader")
            return OperationResult.FAILED
        }

        // check secondary picture reader
        val secondaryReader = this@OPRtbInfraredCameraImpl.pictureReaders[1]
        if (secondaryReader == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No secondary picture reader")
            return OperationResult.FAILED
        }
        val secondarySurface = secondaryReader.surface
        if (secondarySurface == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No secondary picture reader")
            return OperationResult.FAILED
        }

        // select streams
        var hasPrimaryPic = false
        var hasSecondaryPic = false
        // Picture streams already in selectedStreams are removed. Available streams are then
        // matched by identity against the two reader surfaces, so no other picture stream is
        // selected.
        selectedStreams.removePictureStreams()
        for (stream in availableStreams) {
            if (stream.surface === primarySurface) {
                selectedStreams += stream
                hasPrimaryPic = true
            } else if (stream.surface === secondarySurface) {
                selectedStreams += stream
                hasSecondaryPic = true
            }
        }

        // check selected streams
        if (!hasPrimaryPic) {
            // Capture needs both the primary and the secondary stream; a missing one fails the
            // selection.
            Log.e(TAG, "onSelectCaptureStreams() - No primary picture stream")
            return OperationResult.FAILED
        }
        if (!hasSecondaryPic) {
            Log.e(TAG, "onSelectCaptureStreams() - No secondary picture stream")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to select picture processing units.
    @AccessOnDependencyThread
    override fun onSelectPictureProcessingUnits(params: CaptureParams, selectedUnits: MutableSet<String>): OperationResult {
        // check state
        if (this.isDisabled)
            // While disabled, this mode adds no processing unit and leaves the selection to
            // others.
            return OperationResult.NONE

        // add unit
        selectedUnits += "IrFusion"
        return OperationResult.SUCCEEDED
    }

    // Called to get picture size list to select.
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        // select sizes
        selectedSizes.clear()
        selectedSizes += this.lensPictureSizes[0]
        return OperationResult.SUCCEEDED
    }

    // Called to return frame bundle count of specific picture.
    @AccessOnDependencyThread
    override fun onSelectSubPictureFrameBundleCount(device: CameraDevice, params: CaptureParams, pictureIndex: Int, bundleCountRef: Ref<Int>) = params.extras[EXTRA_CAPTURE_INFO]?.let { captureInfo ->
        bundleCountRef.set(captureInfo.targetFrameCount)
        // Every picture index gets the same bundle count, the decided target frame count. Without
        // capture info the method fails rather than returning NONE.
        OperationResult.SUCCEEDED
    } ?: OperationResult.FAILED

    // Called when checking supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true

    // Companion objects
    companion object {
        // Private constants
        private const val STREAM_CONFIG_MODE_RTB_INFRARED = 0xA016.toInt()
        /**
         * There are two sub-pictures, primary and secondary. This value sets both array sizes, the
         * size-list split and the minimum number of picture streams.
         */
        private const val SUB_PICTURE_COUNT = 2

        // Private keys for capture result
        private val KEY_LUX_INDEX = newCaptureResultKey("com.qti.chi.statsaec.AecLux", FloatArray::class.java)

        // Private extra keys
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPRtbInfraredCameraImpl.CaptureDecision", OPInternalCaptureDecision::class.java)
        /**
         * Together with the decision key above, this key passes per-capture state between
         * callbacks: the decision lives in the preview params' extras and the capture info in the
         * capture params' extras.
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPRtbInfraredCameraImpl.CaptureInfo", OPInternalCaptureInfo::class.java)
    }
}
