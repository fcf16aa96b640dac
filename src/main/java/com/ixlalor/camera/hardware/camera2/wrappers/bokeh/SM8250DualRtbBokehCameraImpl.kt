/*
 * Wraps a camera as a two-lens bokeh camera that fills its picture sizes from one combined
 * per-lens size list, split in half at construction. When preview starts it creates two YUV image
 * readers: the primary one from the requested picture size, the secondary one from the secondary
 * list at the index given by findPictureIndexByZoom. The readers are published as picture streams
 * and chosen for any capture whose extras carry EXTRA_CAPTURE_INFO. Their listeners route frames
 * to the core or to enqueueCapturedSubPictureFrame. Readers live from onPrepareStartingPreview
 * until onReleasePreviewResources, and listeners from onPrepareCapturing until
 * onReleaseCaptureResources.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.Ref
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.removePictureStreams
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader

/**
 * SM8250 Dual camera implementation of RTB functionality.
 */
open class SM8250DualRtbBokehCameraImpl(camera: com.ixlalor.camera.next.hardware.camera2.Camera2) : SM8250BokehCamera(camera, 2), PictureSizesSelector<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<SM8250BokehCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<SM8250BokehCamera>.onBind(wrappedCamera)
    }


    // Private fields
    private val pictureReaders = arrayOfNulls<ImageReader>(2)
    /**
     * Picture sizes of all lenses.
     */
    private val lensPictureSizes = arrayOf(mutableListOf<Size>(), mutableListOf<Size>())

    /**
     * The combined list holds the primary lens sizes followed by the same number of secondary lens
     * sizes. For example, six entries give count 3: entries 0 to 2 go to the primary lens and 3 to
     * 5 to the secondary. A list of odd length is only logged, so both per-lens lists stay empty.
     */
    init {
        // show OnePlus characteristic tags
        val characteristics = core.characteristics
        // The characteristics dump is done only when this feature flag is set, and it changes no
        // state.
        if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) {
            characteristics.dump(rawId, OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES);
        }

        // The cast requires the core to be an OPCameraCore; any other core type throws
        // ClassCastException here.
        val multiPictureSizeList = (core as OPCameraCore).specificPictureSizes
        if (multiPictureSizeList.isEmpty()) {
            Log.w(TAG, "No multi-picture size list")
        } else if (multiPictureSizeList.size < 2 || (multiPictureSizeList.size % 2) != 0) {
            Log.e(TAG, "Invalid size of multi-picture size list: " + multiPictureSizeList.size)
        } else {
            val count = multiPictureSizeList.size / 2
            this.lensPictureSizes[0].addAll(multiPictureSizeList.subList(0, count))
            this.lensPictureSizes[1].addAll(multiPictureSizeList.subList(count, count * 2))
            Log.d(TAG, "Primary picture sizes: ${this.lensPictureSizes[0]}")
            Log.d(TAG, "Secondary picture sizes: ${this.lensPictureSizes[1]}")
        }
    }

    /**
     * Only the presence of capture info is checked here. Without it the result is NONE, and the
     * frame is left to other handling. With it, the frame is queued as sub-picture 0.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        // check capture information
        val captureInfo = params.extras[SM8250BokehCamera.EXTRA_CAPTURE_INFO] as SM8250BokehCamera.CaptureInfo?
                ?: return OperationResult.NONE

        // enqueue frame
        this.enqueueCapturedSubPictureFrame(params, 0, frame);
        return OperationResult.SUCCEEDED
    }

    /**
     * The base result is mapped so that NONE passes through and any result other than SUCCEEDED
     * becomes FAILED. The readers are touched only after the base succeeds.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: com.ixlalor.base.Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check estate
        when (super.onPrepareCapturing(handle, device, previewParams, params)) {
            OperationResult.NONE -> return OperationResult.NONE
            OperationResult.SUCCEEDED -> Unit
            else -> return OperationResult.FAILED
        }

        // setup primary picture reader
        val pictureReaders = this.pictureReaders
        // The readers exist only if onPrepareStartingPreview succeeded with bokeh and app picture
        // processing enabled, so a null here fails the capture.
        val reader0 = pictureReaders[0]
        if (reader0 == null) {
            Log.e(TAG, "onPrepareCapturing() - No primary picture reader")
            return OperationResult.FAILED
        }
        // Images left in the reader are dropped before the new listener is attached, and the
        // listener is bound to this capture's params.
        reader0.dropImages()
        reader0.setListener({ reader ->
            core.enqueueCapturedPictureFrame(params, reader)
        }, core.imageHandlerThread.dispatcher)

        // setup secondary picture reader
        val reader1 = pictureReaders[1]
        if (reader1 == null) {
            Log.e(TAG, "onPrepareCapturing() - No secondary picture reader")
            return OperationResult.FAILED
        }
        reader1.dropImages()
        // The secondary frame is released in finally even if queuing throws. This matters because
        // the reader was created with a maximum of two images, and unreleased images would stall
        // it.
        reader1.setListener({ reader ->
            val image = reader.tryAcquireNextImage()
            if (image != null) {
                try {
                    enqueueCapturedSubPictureFrame(params, 1, image)
                } finally {
                    image.release()
                }
            }
        }, core.imageHandlerThread.dispatcher)

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Only a base FAILED aborts here. The checks that follow return NONE without creating readers,
     * which later makes onPrepareStreams return NONE as well.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: com.ixlalor.base.Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // prepare camera
        if (super.onPrepareStartingPreview(handle, device, params) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // check any active bokeh camera control
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // check the flag
        if (!this.isAppPictureProcessingEnabled ) {
            return OperationResult.NONE
        }

        // get primary picture size
        val primarySize = this.get(com.ixlalor.camera.next.hardware.Camera.PROP_REQUESTED_PICTURE_SIZE) ?: run {
            Log.e(TAG, "onPrepareStartingPreview() - No primary picture size")
            return OperationResult.FAILED
        }

        // find picture index
        val pictureIndex = this.findPictureIndexByZoom()
        if (pictureIndex < 0) {
            Log.e(TAG, "onPrepareStartingPreview() - Unsupported picture index: $pictureIndex")
            return OperationResult.FAILED
        }

        // check picture size
        if (!this.lensPictureSizes[0].contains(primarySize)) {
            Log.e(TAG, "onPrepareStartingPreview() - Unsupported primary picture size: $primarySize")
            return OperationResult.FAILED
        }

        // get secondary picture size
        val secondarySize = this.lensPictureSizes[1][pictureIndex]

        // create picture readers
        val pictureReaders = this.pictureReaders
        // Both readers use YUV_420_888 and hold at most two images each. Any earlier readers are
        // overwritten without being released here.
        pictureReaders[0] = ImageReader(primarySize.width, primarySize.height, ImageFormat.YUV_420_888, 2)
        pictureReaders[1] = ImageReader(secondarySize.width, secondarySize.height, ImageFormat.YUV_420_888, 2)

        // complete
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check picture readers
        val pictureReaders = this.pictureReaders
        // Without both readers the stream list is left unchanged and NONE is returned.
        val primaryPictureReader = pictureReaders[0] ?: return OperationResult.NONE
        val secondaryPictureReader = pictureReaders[1] ?: return OperationResult.NONE

        // replace previous picture image reader
        outputStreams.removePictureStreams()
        outputStreams.add(OutputStreamInfo(primaryPictureReader.surface, primaryPictureReader.size, primaryPictureReader.format, OutputStreamUsage.PICTURE))
        outputStreams.add(OutputStreamInfo(secondaryPictureReader.surface, secondaryPictureReader.size, secondaryPictureReader.format, OutputStreamUsage.PICTURE))
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // clear picture reader listeners
        val pictureReaders = this.pictureReaders
        // Only the listeners are cleared here. The readers themselves remain until preview
        // resources are released.
        pictureReaders[0]?.setListener(null, null)
        pictureReaders[1]?.setListener(null, null)

        // call super
        super.onReleaseCaptureResources(params)
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // release picture readers
        val pictureReaders = this.pictureReaders
        // Each reader is released and then set to null, so later calls see no readers and return
        // NONE or FAILED.
        pictureReaders[0]?.release()
        pictureReaders[0] = null
        pictureReaders[1]?.release()
        pictureReaders[1] = null

        // call super
        super.onReleasePreviewResources(params)
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check capture information
        if (!params.extras.contains(SM8250BokehCamera.EXTRA_CAPTURE_INFO)) {
            return OperationResult.NONE
        }

        // check picture readers
        val pictureReaders = this.pictureReaders
        val primarySurface = pictureReaders[0]?.surface
        if (primarySurface == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No primary picture reader")
            return OperationResult.FAILED
        }
        val secondarySurface = pictureReaders[1]?.surface
        if (secondarySurface == null) {
            Log.e(TAG, "onSelectCaptureStreams() - No secondary picture reader")
            return OperationResult.FAILED
        }

        // find picture streams
        selectedStreams.removePictureStreams()
        // Streams are matched by surface identity with the two readers, and both must be present,
        // or the capture fails. Picture streams already in the selection are removed first.
        var primaryFound = false
        var secondaryFound = false
        availableStreams.forEach {
            if (it.surface === primarySurface) {
                selectedStreams.add(it);
                primaryFound = true
            } else if (it.surface === secondarySurface) {
                selectedStreams.add(it);
                secondaryFound = true
            }
        }
        if (!primaryFound) {
            Log.e(TAG, "onSelectCaptureStreams() - No primary picture stream")
            return OperationResult.FAILED
        }
        if (!secondaryFound) {
            Log.e(TAG, "onSelectCaptureStreams() - No secondary picture stream")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Select picture sizes for current zoom factor.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        // check whether bokeh is enabled
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // find index
        val zoom = this.zoom
        // The index stays 0 when no discrete zoom factors are known. Otherwise the first factor
        // within 0.0001 of the zoom is used, and reaching the last factor without a match fails.
        // For example, with factors [1, 2] and a zoom of 2.0, the index is 1.
        var index = 0
        val supportedZoomFactors = this.supportedDiscreteZoomFactors
        if (supportedZoomFactors.isNotEmpty()) {
            for ((i, factor) in supportedZoomFactors.withIndex()) {
                if (factor.toFloat().isCloseTo(zoom, 0.0001f)) {
                    index = i
                    break
                } else if (i == supportedZoomFactors.size - 1) {
                    Log.e(TAG, "onSelectPictureSizes() - Unsupported zoom: $zoom, supported zoom: $supportedZoomFactors")
                    return OperationResult.FAILED
                }
            }
        }
        Log.d(TAG, "onSelectPictureSizes() - Zoom: $zoom, index: $index")

        // select size
        val sizes = this.lensPictureSizes[0] // always use primary lens
        // The primary list must have an entry at the zoom index. For example, index 1 needs at
        // least two primary sizes.
        if (sizes.size <= index) {
            Log.e(TAG, "onSelectPictureSizes() - Zoom index out of bound, supported zoom: ${this.supportedDiscreteZoomFactors}")
            return OperationResult.FAILED
        }
        // The set is cleared so that exactly one size, the primary lens size for this zoom, is
        // selected.
        selectedSizes.clear()
        selectedSizes.add(sizes[index])
        return OperationResult.SUCCEEDED
    }
}
