/*
 * Runs a two-lens mono capture mode on top of a Camera2 device. When preview starts it creates two
 * YUV image readers, sized from paired primary and secondary picture size lists, and publishes
 * them as the only picture output streams under a dedicated session type. Capture runs in phases
 * that share state through extras. onPrepareCaptureDecisionProcessing stores a decision in the
 * preview extras, and onCaptureDecisionCompleted fills in its exposure list and frame count.
 * onPrepareCapturing then turns it into a CaptureInfo in the capture extras, and the later hooks
 * read that CaptureInfo to build requests, pick streams and size bundles. The covered-lens state
 * taken from preview results switches the filter request keys and the Filter processing unit.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.RtbCamera
import com.ixlalor.camera.hardware.isCameraCovered
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.removePictureStreams
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * RTB mono camera implementation.
 */
class OPRtbMonoCameraImpl(camera: Camera2) : OPRtbMultiFrameCamera(camera, "RtbMono", 2, 2), MonoCamera, PictureSizesSelector<Camera2>, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call names OPRtbMultiFrameCamera explicitly among the several
        // supertypes this class has. Nothing else happens on unbind.
        super<OPRtbMultiFrameCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding does nothing beyond the OPRtbMultiFrameCamera implementation.
        super<OPRtbMultiFrameCamera>.onBind(wrappedCamera)
    }


    // Private constants.
    companion object {
        /**
         * Mono RTB mode.
         */
        private const val STREAM_CONFIG_MODE_RTB_MONO: Int = 40982
        /**
         * [Extra][Camera.Extra] used for holding [OPInternalCaptureDecision].
         */
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create<OPInternalCaptureDecision>("OPRtbMonoCameraImpl.CaptureDecision", OPInternalCaptureDecision::class.java)
        /**
         * [Extra][Camera.Extra] used for holding [CaptureInfo].
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create<CaptureInfo>("OPRtbMonoCameraImpl.CaptureInfo", CaptureInfo::class.java)
        /**
         * Key for [CaptureRequest].
         */
        private val KEY_FILTER_TYPE: CaptureRequest.Key<Int>? by lazy { newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "FilterType", Int::class.javaObjectType) }
        /**
         * Key for [CaptureRequest].
         */
        private val KEY_IS_FILTER_ENABLED: CaptureRequest.Key<Int>? by lazy { newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "EnableFilter", Int::class.javaObjectType) }
    }


    /**
     * Internal information of capturing sequence.
     */
    private class CaptureInfo(
            params: Camera.CaptureParams,
            captureDecision: OPInternalCaptureDecision,
            /**
             * Check whether camera is covered when capturing or not.
             */
            val isCameraCovered: Boolean) : OPInternalCaptureInfo(params, captureDecision)


    // Private fields.
    private val pictureReaders = arrayOfNulls<ImageReader>(2)
    /**
     * Index 0 holds primary-lens sizes and index 1 holds secondary-lens sizes. Entries at the same
     * position form a pair, which onPrepareStartingPreview relies on to size the second reader.
     */
    private val lensPictureSizes = arrayOf(ArrayList<Size>(), ArrayList<Size>())


    /**
     * Check whether capturing operation can be done when preview is active or not.
     */
    @ThreadSafe
    override var canEnableWhenPreviewActive = false
        /**
         * No code in this class assigns it and the setter is private, so it stays false.
         */
        private set


    // Constructor.
    init {
        // Get supported sizes
        val characteristics = core.characteristics
        // The characteristics dump only happens when the feature flag is on. It does not affect
        // the sizes read below.
        if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
            characteristics.dump(this.rawId, OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES)
        // The list is read as a flat sequence: the first half holds primary sizes and the second
        // half holds the matching secondary sizes.
        val multiPictureSizes = (core as OPCameraCore).specificPictureSizes
        // On an empty list both lens lists stay empty, so onSelectPictureSizes selects nothing and
        // onPrepareStartingPreview fails its lookup.
        if (multiPictureSizes.isEmpty()) {
            Log.w(TAG, "No multi-picture size list")
        }
        else if (multiPictureSizes.size < 2 || multiPictureSizes.size % 2 != 0) {
            // A single entry or an odd count cannot be split into pairs, so the lists are left
            // empty, as in the empty case.
            Log.e(TAG, "Invalid size of multi-picture size list: ${multiPictureSizes.size}")
        }
        else {
            // For example, 6 sizes give sizeCount 3: indices 0 to 2 become primary and 3 to 5
            // become secondary.
            val sizeCount = multiPictureSizes.size / 2
            this.lensPictureSizes[0].addAll(multiPictureSizes.subList(0, sizeCount))
            // Because the count is even here, sizeCount * 2 equals the list size, so the second
            // sublist runs to the end.
            this.lensPictureSizes[1].addAll(multiPictureSizes.subList(sizeCount, sizeCount * 2))
            Log.d(TAG, "Primary picture sizes: ${this.lensPictureSizes[0]}")
            Log.d(TAG, "Secondary picture sizes: ${this.lensPictureSizes[1]}")
        }
    }


    // Called to build capture requests.
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // get internal capture info
        val info = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        // get exposure compensation list
        val ecList = info.exposureCompensationList
        // build requests
        captureRequestBuilder.save()
        // One request is built per frame, and frame i takes the i-th exposure compensation step
        // from the decision.
        for (i in 0 until frameCount) {
            // get exposure compensation
            val ec: Int
            if (i < ecList.size) {
                ec = ecList[i]
                Log.d(TAG, "onBuildCaptureRequests() - Exposure compensation [$i] = $ec")
            }
            else {
                // Frames past the end of the list fall back to 0. For example, with frameCount 3
                // and list [-2, 0], the third frame gets 0.
                ec = 0
                Log.w(TAG, "onBuildCaptureRequests() - Exposure compensation [$i] = 0 (out of list)")
            }
            // apply exposure compensation
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ec)
            // build request
            captureRequests.add(captureRequestBuilder.build())
        }
        // Restoring the saved builder state keeps the last frame's exposure compensation from
        // leaking into requests built later with the same builder.
        captureRequestBuilder.restore()
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called when capture decision completed.
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // get internal capture decision
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION) ?: return OperationResult.NONE
        // copy decision
        captureDecision.exposureCompensationList = data.getIntArray("ExposureCompensationStepList") ?: OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
        // If the decision data lacks these keys, the exposure list becomes the empty constant and
        // the frame count defaults to 1. With an empty list, onBuildCaptureRequests gives every
        // frame 0.
        captureDecision.targetFrameCount = data.getInt("FrameCount", 1)
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called when enabling camera.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // disable other features while enabled
        val resources = this.enablingResources
        // Flash, zoom and multi-picture capture are disabled while this mode is enabled. The
        // returned values are collected into enablingResources, and each safe call yields null
        // when that interface is absent.
        resources += this.asInterface(FlashCamera::class.java)?.disable()
        resources += this.asInterface(ZoomCamera::class.java)?.disable()
        resources += (this.core as Camera2Core).disableMultiPictureCapture()
        // The base class finishes enabling after the other features have been turned off.
        return super.onEnabling()
    }


    // Estimate picture processing memory usage.
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // get internal capture info
        val info = params.extras.get(EXTRA_CAPTURE_INFO)
        // Unlike most hooks here, a missing CaptureInfo is treated as a failure rather than as not
        // participating.
        if (info == null) {
            return OperationResult.FAILED
        }
        // estimate memory usage of each output stream
        val memUseList = ArrayList<Long>()
        // Only picture streams count, and each is estimated for the decided number of frames.
        availableStreams.forEach {
            if (it.isPicture) {
                memUseList.add((this.core as OPCameraCore).estimatePictureProcessingMemoryUsage(it, info.targetFrameCount))
            }
        }
        // Both a primary and a secondary picture stream are required. With fewer, the estimate is
        // reset to 0 and the hook fails.
        if (memUseList.size < 2) {
            Log.e(TAG, "onEstimatePictureProcessingMemoryUsage() - Mono picture stream error, picture stream size: ${memUseList.size}")
            estimatedBytesRef.set(0L)
            return OperationResult.FAILED
        }
        // sum of the two largest usages
        memUseList.sortDescending()
        // Only the two largest usages are summed. For example, [30, 80, 50] sorts to [80, 50, 30],
        // giving 130.
        estimatedBytesRef.set(memUseList[0] + memUseList[1])
        return OperationResult.SUCCEEDED
    }


    // Called when new picture frame captured.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        // check internal capture info
        params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE
        // enqueue sub-picture frame
        this.enqueueCapturedSubPictureFrame(params, 0, frame)
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capture decision.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        // The base result is checked first. A failure propagates, and when this mode is disabled
        // the base result is returned unchanged.
        val result = super.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED
        if (this.isDisabled)
            return result
        // The filter type is requested only for decisions made while this mode is enabled.
        decisionParams.putString("FilterType", "Mono.Photo")
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capture decision processing.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // invoke super method
        if (super.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit) == OperationResult.NONE)
            // NONE from the base means this wrapper is not taking part, so no decision object is
            // stored.
            return OperationResult.NONE
        // setup internal info
        previewParams.extras.set(EXTRA_CAPTURE_DECISION, OPInternalCaptureDecision(previewParams))
        // The decision stored on the line above is filled by onCaptureDecisionCompleted and
        // required by onPrepareCapturing. The processing pipeline gets the fusion capture mode and
        // the Filter and MonoFusion units.
        processingParams.putString("CaptureMode", "MonoFusion")
        // add units
        selectedUnit.add("Filter")
        selectedUnit.add("MonoFusion")
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (this.isDisabled)
            // No filter keys are written while disabled, and the request is left as built.
            return OperationResult.NONE
        // get internal capture info
        val info = params.extras.get(EXTRA_CAPTURE_INFO)
                ?: return OperationResult.NONE
        // update capture parameter
        if (info.isCameraCovered) {
            // The covered flag comes from the CaptureInfo snapshot taken in onPrepareCapturing.
            // Every frame of one capture therefore gets the same filter setting, even if coverage
            // changes mid-sequence.
            captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 0)
            captureRequestBuilder.set(KEY_FILTER_TYPE, 0)
        }
        else {
            // When the lens is not covered, the filter is enabled with type value 24. When it is
            // covered, both keys are zeroed.
            captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 1)
            captureRequestBuilder.set(KEY_FILTER_TYPE, 24)
        }
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called when preparing for capturing.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult {
        // invoke super method
        when (super.onPrepareCapturing(handle, device, previewParams, params)) {
            // The base result is mapped to three outcomes: NONE passes through, SUCCEEDED
            // continues, and any other result becomes FAILED.
            OperationResult.NONE -> return OperationResult.NONE
            OperationResult.SUCCEEDED -> { }
            else -> return OperationResult.FAILED
        }
        // get capture decision
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        // The decision must have been stored in the preview extras by
        // onPrepareCaptureDecisionProcessing. Without it, no CaptureInfo can be built.
        if (captureDecision == null) {
            Log.e(TAG, "onPrepareCapturing() - No capture decision")
            return OperationResult.FAILED
        }
        // add internal capture info
        params.extras.set(EXTRA_CAPTURE_INFO, CaptureInfo(params, captureDecision, this.isCameraCovered()))
        // setup reader
        var imageReader = this.pictureReaders[0]
        // Readers exist only after onPrepareStartingPreview succeeded with this mode enabled and
        // app picture processing on.
        if (imageReader == null) {
            Log.e(TAG, "onPrepareCapturing() - No primary picture reader")
            return OperationResult.FAILED
        }
        // Stale images are dropped before the new listener is attached, so they are not delivered
        // to this capture.
        imageReader.dropImages()
        // Primary frames are handed to the core's picture pipeline on the image handler thread.
        // The lambda captures this capture's params.
        imageReader.setListener({ r -> this.core.enqueueCapturedPictureFrame(params, r)}, this.core.imageHandlerThread.dispatcher)
        imageReader = this.pictureReaders[1]
        if (imageReader == null) {
            Log.e(TAG, "onPrepareCapturing() - No secondary picture reader")
            return OperationResult.FAILED
        }
        // The secondary reader is cleared and rewired the same way, but its frames take the
        // sub-picture path.
        imageReader.dropImages()
        imageReader.setListener({ r ->
            val image = r.tryAcquireNextImage() ?: return@setListener
            // If no image is available the listener returns early. Otherwise the frame is queued
            // as sub-picture 1.
            try {
                this.enqueueCapturedSubPictureFrame(params, 1, image)
            }
            finally {
                // The finally block returns the image to the reader after enqueueing, even if
                // enqueueing throws. This matters because the reader holds at most two images.
                image?.release()
            }
        }, this.core.imageHandlerThread.dispatcher)
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to prepare picture processing.
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // The guard pattern is the same as in onPrepareCaptureDecision: base failure propagates
        // and a disabled state returns the base result.
        val result = super.onPreparePictureProcessing(captureParams, index, processingId, frame, processingParams, processingUnit)
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED
        if (this.isDisabled)
            return result
        // [FEATURE] Filter
        val info = captureParams.extras.get(EXTRA_CAPTURE_INFO)
        // The Filter unit is added only when a CaptureInfo exists and the lens was not covered,
        // but the filter type parameter is always set.
        if (info != null && !info.isCameraCovered) {
            processingUnit.add("Filter")
        }
        processingParams.putString("FilterType", "Mono.Photo")
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capture request of preview request.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (this.isDisabled)
            // Unlike onPrepareCaptureRequest, this reads the live covered state each time a
            // preview request is prepared.
            return OperationResult.NONE
        // update capture parameter
        if (this.isCameraCovered()) {
            captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 0)
            captureRequestBuilder.set(KEY_FILTER_TYPE, 0)
        }
        else {
            captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 1)
            captureRequestBuilder.set(KEY_FILTER_TYPE, 24)
        }
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to prepare for starting preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult {
        // invoke super method
        if (super.onPrepareStartingPreview(handle, device, params) == OperationResult.FAILED)
            // Only a base failure propagates. A disabled mode or app processing being off then
            // yields NONE, so no readers are created and onPrepareStreams returns NONE.
            return OperationResult.FAILED
        // check state
        if (!this.isEnabled || !this.isAppPictureProcessingEnabled)
            return OperationResult.NONE
        // get default picture size
        val defaultSize = this.get(Camera.PROP_REQUESTED_PICTURE_SIZE)
        // The requested picture size is required, because it determines both reader sizes.
        if (defaultSize == null) {
            Log.e(TAG, "onPrepareStartingPreview() - No primary picture size")
            return OperationResult.FAILED
        }
        // The position in the primary list selects the paired secondary size. For example, with
        // primary [A, B], secondary [C, D] and requested B, the index is 1 and the secondary
        // reader gets D.
        val defaultSizeIndex = this.lensPictureSizes[0].indexOf(defaultSize)
        if (defaultSizeIndex < 0) {
            Log.w(TAG, "onPrepareStartingPreview() - Default picture size $defaultSize not found in list")
            return OperationResult.FAILED
        }
        Log.v(TAG, "onPrepareStartingPreview() - Found default picture size $defaultSize at position $defaultSizeIndex")
        if (!this.lensPictureSizes[0].contains(defaultSize)) {
            Log.e(TAG, "onPrepareStartingPreview() - Unsupported primary picture size: $defaultSize")
            return OperationResult.FAILED
        }
        // The index fits the secondary list because init fills both lists with the same number of
        // entries.
        val pictureSizes = this.lensPictureSizes[1][defaultSizeIndex]
        // create readers
        val reader0 = ImageReader(defaultSize.width, defaultSize.height, ImageFormat.YUV_420_888, 2)
        // Both readers use YUV_420_888 and hold at most two images each.
        val reader1 = ImageReader(pictureSizes.width, pictureSizes.height, ImageFormat.YUV_420_888, 2)
        // The stored readers feed onPrepareStreams, onPrepareCapturing and onSelectCaptureStreams
        // until onReleasePreviewResources clears them.
        this.pictureReaders[0] = reader0
        this.pictureReaders[1] = reader1
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to prepare output streams.
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check readers
        val reader0 = this.pictureReaders[0] ?: return OperationResult.NONE
        // Without both readers the hook returns NONE and leaves the stream list untouched.
        val reader1 = this.pictureReaders[1] ?: return OperationResult.NONE
        // remove picture streams
        outputStreams.removePictureStreams()
        // add picture stream
        outputStreams.add(OutputStreamInfo(reader0.surface, reader0.size, reader0.format, OutputStreamUsage.PICTURE))
        // Any existing picture streams are replaced by the two reader surfaces, primary first.
        // onSelectCaptureStreams later matches them by surface.
        outputStreams.add(OutputStreamInfo(reader1.surface, reader1.size, reader1.format, OutputStreamUsage.PICTURE))
        return OperationResult.SUCCEEDED
    }


    // Called when preview capture completed.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // The base handling runs first. Then the RTB state value from the result decides the
        // covered state.
        super.onPreviewCaptureCompleted(params, request, result, state)
        // update state
        val rtbState = when (result[OPRtbMultiFrameCamera.KEY_RTB_STATE, 0].toInt()) {
            // Only value 7 maps to covered. Any other value, including the default 0 when the key
            // is absent, means normal.
            7 -> RtbCamera.State.CAMERA_COVERED
            else -> RtbCamera.State.NORMAL
        }
        // When setReadOnly reports true, a new preview request is asked for, so
        // onPreparePreviewCaptureRequest can apply the filter keys for the new state.
        if (this.setReadOnly(RtbCamera.PROP_STATE, rtbState))
            this.core.requestSendPreviewRequest(this)
    }


    // Called to release resources related to captured.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        // detach reader listeners
        this.pictureReaders[0]?.setListener(null, null)
        // Listeners are detached before the base release, so frames arriving late are no longer
        // queued against the finished capture's params.
        this.pictureReaders[1]?.setListener(null, null)
        // invoke super method
        super.onReleaseCaptureResources(params)
    }


    // Called to release preview resources.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams) {
        // release readers
        this.pictureReaders[0]?.release()
        // Nulling both slots makes later stream and capture hooks see no readers until the next
        // preview start creates new ones.
        this.pictureReaders[0] = null
        this.pictureReaders[1]?.release()
        this.pictureReaders[1] = null
        // invoke super method
        super.onReleasePreviewResources(params)
    }


    // Called to select capture session type.
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if (this.isDisabled)
            // The type is left alone while disabled.
            return OperationResult.NONE
        // check current type
        val type = sessionTypeRef.get()
        if (type != null) {
            // An already chosen type is accepted only if it is this mode's type. Any other value
            // set earlier makes the selection fail.
            if (type == STREAM_CONFIG_MODE_RTB_MONO)
                return OperationResult.SUCCEEDED
            Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $type")
            return OperationResult.FAILED
        }
        // select type
        sessionTypeRef.set(STREAM_CONFIG_MODE_RTB_MONO)
        // When no type is set yet, this mode claims the session with its own stream configuration
        // value.
        return OperationResult.SUCCEEDED

    }


    // Called to select streams to capture pictures.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check state
        if (!params.extras.contains(EXTRA_CAPTURE_INFO))
            // The hook takes part only in captures that onPrepareCapturing prepared.
            return OperationResult.NONE
        // select streams
        val surface0 = this.pictureReaders[0]?.surface
        if (surface0 == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No primary picture reader")
            return OperationResult.FAILED
        }
        val surface1 = this.pictureReaders[1]?.surface
        if (surface1 == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No secondary picture reader")
            return OperationResult.FAILED
        }
        var hasPrimarySurface = false
        var hasSecondarySurface = false
        // Picture streams are removed from the selection and replaced with the streams whose
        // surfaces match the two readers. Non-picture selections are kept.
        selectedStreams.removePictureStreams()
        availableStreams.forEach {
            // Streams are matched by surface equality, so only the outputs added in
            // onPrepareStreams qualify.
            if (it.surface == surface0) {
                selectedStreams.add(it)
                hasPrimarySurface = true
            }
            else if (it.surface == surface1) {
                selectedStreams.add(it)
                hasSecondarySurface = true
            }
        }
        // check result
        if (!hasPrimarySurface) {
            Log.e(TAG, "onSelectCaptureStreams() - No primary picture stream")
            return OperationResult.FAILED
        }
        if (!hasSecondarySurface) {
            Log.e(TAG, "onSelectCaptureStreams() - No secondary picture stream")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }


    // Called to select picture processing units.
    @AccessOnDependencyThread
    override fun onSelectPictureProcessingUnits(params: CaptureParams, selectedUnits: MutableSet<String>): OperationResult {
        // check state
        if (this.isDisabled)
            // While enabled, MonoFusion is always requested for picture processing.
            return OperationResult.NONE
        // add processing unit
        selectedUnits.add("MonoFusion")
        // Adding to a set keeps the unit from appearing twice if another hook also added it.
        return OperationResult.SUCCEEDED
    }


    // Called to select picture sizes.
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        // check state
        if (!this.isEnabled)
            // The hook does not take part while this mode is not enabled.
            return OperationResult.NONE
        // select primary sizes
        val availables = this.lensPictureSizes[0]
        // Sizes chosen by earlier selectors are discarded and replaced by the primary-lens list.
        // The result is empty when init found no valid list.
        selectedSizes.clear()
        selectedSizes.addAll(availables)
        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to check bundle count of sub-picture frame.
    @AccessOnDependencyThread
    override fun onSelectSubPictureFrameBundleCount(device: CameraDevice, params: CaptureParams, pictureIndex: Int, bundleCountRef: Ref<Int>): OperationResult {
        // get internal capture info
        val info = params.extras.get(EXTRA_CAPTURE_INFO)
        // Each sub-picture bundle holds as many frames as the decision's target frame count.
        // Without a CaptureInfo the hook fails.
        if (info != null) {
            bundleCountRef.set(info.targetFrameCount)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.FAILED
    }


    // Called to check supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean {
        // Support is reported unconditionally, regardless of the loaded size lists.
        return true
    }
}
