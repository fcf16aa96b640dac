/*
 * Runs a three-stream bokeh capture on top of a Camera2 wrapper, with one YUV picture reader each
 * for the default, wide and tele outputs. The constructor splits a flat list of picture sizes from
 * the core into three equal per-lens lists. onPrepareStartingPreview creates the readers from the
 * requested size and the zoom index, and onPrepareStreams adds their surfaces as picture outputs.
 * For bokeh captures, onSelectCaptureStreams picks those surfaces and onPrepareCapturing attaches
 * listeners that queue the frames. The release hooks detach the listeners first and later free the
 * readers, so the stream and capture hooks only work after preview preparation has filled
 * pictureReaders.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.isCloseTo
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
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader

/**
 * Bokeh camera implementation with physical wide-angle and tele lens.
 *
 * @param camera Associated camera.
 */
open class SM8250TripleRtbBokehCameraImpl(camera: Camera2): SM8250BokehCamera(camera, 3), PictureSizesSelector<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Delegates to the SM8250BokehCamera implementation only; this class keeps no extra state
        // to tear down on unbind.
        super<SM8250BokehCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Delegates to the SM8250BokehCamera implementation only; per-lens sizes are read in init,
        // not here.
        super<SM8250BokehCamera>.onBind(wrappedCamera)
    }


    // Private fields.
    private val pictureReaders = arrayOfNulls<ImageReader>(3)    // 0 => default, 1 => wide, 2 => tele
    /**
     * Per-lens picture sizes, indexed like pictureReaders, filled once in init. They stay empty if
     * the core list is empty or malformed. Empty lists make onPrepareStartingPreview fail its
     * contains check and make onSelectPictureSizes fail its bound check.
     */
    private val lensPictureSizes = arrayOf(ArrayList<Size>(), ArrayList(), ArrayList())

    /**
     * Initialize new SM8250TripleRtbBokehCameraImpl instance.
     */
    init {
        // dump multi lenses picture sizes
        val cameraId = this.rawId
        val characteristics = this.core.characteristics
        // The characteristics dump is diagnostic only and runs just when the feature flag is set.
        if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
            characteristics.dump(cameraId, OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES)

        // get default / wide / tele picture size list
        val multiPictureSizeList = (core as OPCameraCore).specificPictureSizes
        if (multiPictureSizeList.isEmpty()) {
            Log.w(TAG, "No multi-picture size list")
        } else if (multiPictureSizeList.size < 3 || multiPictureSizeList.size % 3 != 0) {
            // Reached for lengths such as 1, 2, 4 or 7; the error is logged and every per-lens
            // list stays empty.
            Log.e(TAG, "Invalid size of multi-picture size list: ${multiPictureSizeList.size}")
        } else {
            // The flat list is read as three equal blocks in default, wide, tele order; for 9
            // entries lensCount is 3, so default gets [0,3), wide [3,6) and tele [6,9), and entry
            // i of each block shares zoom index i.
            val lensCount = multiPictureSizeList.size / 3
            lensPictureSizes[0].addAll(multiPictureSizeList.subList(0, lensCount))
            lensPictureSizes[1].addAll(multiPictureSizeList.subList(lensCount, lensCount * 2))
            lensPictureSizes[2].addAll(multiPictureSizeList.subList(lensCount * 2, lensCount * 3))
            Log.d(TAG, "Default picture sizes: ${lensPictureSizes[0]}")
            Log.d(TAG, "Wide picture sizes: ${lensPictureSizes[1]}")
            Log.d(TAG, "Tele picture sizes: ${lensPictureSizes[2]}")
        }
    }

    // Called when picture frame captured.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int): OperationResult {
        // copy frame to queue if needed
        if (params.extras.get(SM8250BokehCamera.EXTRA_CAPTURE_INFO) != null) {
            // A bokeh capture's frame from the regular path is queued as sub-picture 0 and
            // reported as handled; other captures get NONE with the frame untouched.
            this.enqueueCapturedSubPictureFrame(params, 0, frame)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    // Called prepare for starting capturing.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // base logic
        when (super.onPrepareCapturing(handle, device, previewParams, params)) {
            // NONE from the base is passed through, SUCCEEDED continues, and any other result
            // becomes FAILED.
            OperationResult.NONE -> return OperationResult.NONE
            OperationResult.SUCCEEDED -> {}
            else -> return OperationResult.FAILED
        }

        // get image reader
        val defaultReader = this.pictureReaders[0]
        val wideReader = this.pictureReaders[1]
        val teleReader = this.pictureReaders[2]
        // The readers exist only after onPrepareStartingPreview returned SUCCEEDED; if it returned
        // NONE (wrapper disabled or app processing off), capture preparation fails at these
        // checks.
        if (defaultReader == null) {
            Log.e(TAG, "onPrepareCapturing() - No primary image reader")
            return OperationResult.FAILED
        }
        if (wideReader == null) {
            Log.e(TAG, "onPrepareCapturing() - No secondary image reader")
            return OperationResult.FAILED
        }
        if (teleReader == null) {
            Log.e(TAG, "onPrepareCapturing() - No tertiary image reader")
            return OperationResult.FAILED
        }

        // clear old images
        defaultReader.dropImages()
        wideReader.dropImages()
        teleReader.dropImages()

        // setup listeners
        defaultReader.setListener({
            this.core.enqueueCapturedPictureFrame(params, it)
        }, this.core.imageHandlerThread.dispatcher)
        wideReader.setListener({
            val image = it.tryAcquireNextImage()
            if (image != null) {
                try {
                    this.enqueueCapturedSubPictureFrame(params, 1, image)
                } finally {
                    image.release()
                }
            }
        }, this.core.imageHandlerThread.dispatcher)
        teleReader.setListener({
            val image = it.tryAcquireNextImage()
            if (image != null) {
                try {
                    this.enqueueCapturedSubPictureFrame(params, 2, image)
                } finally {
                    image.release()
                }
            }
        }, this.core.imageHandlerThread.dispatcher)

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called prepare for starting preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // base logic
        if (super.onPrepareStartingPreview(handle, device, params) == OperationResult.FAILED)
            // Only a base FAILED stops here; NONE and SUCCEEDED from the base both go on to set up
            // the readers.
            return OperationResult.FAILED

        // check state
        if (!this.isEnabled || !this.isAppPictureProcessingEnabled)
            // Returns NONE and leaves the readers null, so onPrepareStreams skips and bokeh
            // capture preparation fails.
            return OperationResult.NONE

        // picture size
        val defaultPictureSize = this.get(Camera.PROP_REQUESTED_PICTURE_SIZE) ?: run {
            Log.e(TAG, "onPrepareStartingPreview() - No primary picture size")
            return OperationResult.FAILED
        }
        // A negative index is rejected; the default size itself must also appear in the
        // default-lens list.
        val zoomIndex = this.findPictureIndexByZoom()
        if (zoomIndex < 0) {
            Log.e(TAG, "onPrepareStartingPreview() - Unsupported zoom index: $zoomIndex")
            return OperationResult.FAILED
        }
        if (!this.lensPictureSizes[0].contains(defaultPictureSize)) {
            Log.e(TAG, "onPrepareStartingPreview() - Unsupported primary picture size: $defaultPictureSize")
            return OperationResult.FAILED
        }
        // The wide and tele sizes are picked by zoom index, not by where the default size sits;
        // with three sizes per lens and zoom index 1, the second wide and second tele entries are
        // used.
        val widePictureSize = this.lensPictureSizes[1][zoomIndex]
        val telePictureSize = this.lensPictureSizes[2][zoomIndex]

        // setup output surface
        this.pictureReaders[0] = ImageReader(defaultPictureSize.width, defaultPictureSize.height, ImageFormat.YUV_420_888, 2)
        this.pictureReaders[1] = ImageReader(widePictureSize.width, widePictureSize.height, ImageFormat.YUV_420_888, 2)
        this.pictureReaders[2] = ImageReader(telePictureSize.width, telePictureSize.height, ImageFormat.YUV_420_888, 2)
        return OperationResult.SUCCEEDED
    }

    // Called prepare for preview streams.
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // ignore if not ready
        val defaultReader = this.pictureReaders[0] ?: return OperationResult.NONE
        val wideReader = this.pictureReaders[1] ?: return OperationResult.NONE
        val teleReader = this.pictureReaders[2] ?: return OperationResult.NONE

        // remove old streams
        outputStreams.removePictureStreams()

        // add picture stream
        outputStreams.add(OutputStreamInfo(defaultReader.surface, defaultReader.size, defaultReader.format, OutputStreamUsage.PICTURE))
        outputStreams.add(OutputStreamInfo(wideReader.surface, wideReader.size, wideReader.format, OutputStreamUsage.PICTURE))
        outputStreams.add(OutputStreamInfo(teleReader.surface, teleReader.size, teleReader.format, OutputStreamUsage.PICTURE))

        // complete
        return OperationResult.SUCCEEDED
    }

    // Called to release resources for capturing.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // The listeners are detached before base cleanup so no further frames reach the queue with
        // this capture's params; the readers stay open until onReleasePreviewResources.
        this.pictureReaders[0]?.setListener(null, null)
        this.pictureReaders[1]?.setListener(null, null)
        this.pictureReaders[2]?.setListener(null, null)
        super.onReleaseCaptureResources(params)
    }

    // Called to release resources for preview.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Each reader is released and nulled. Until preview is prepared again, onPrepareStreams
        // returns NONE and onPrepareCapturing and onSelectCaptureStreams fail.
        this.pictureReaders[0]?.release()
        this.pictureReaders[0] = null
        this.pictureReaders[1]?.release()
        this.pictureReaders[1] = null
        this.pictureReaders[2]?.release()
        this.pictureReaders[2] = null
        super.onReleasePreviewResources(params)
    }

    // Select streams for capturing.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check bokeh capture
        if (!params.extras.contains(SM8250BokehCamera.EXTRA_CAPTURE_INFO))
            // Only captures that carry EXTRA_CAPTURE_INFO use the three picture streams.
            return OperationResult.NONE

        // get reader
        val defaultReaderSurface = this.pictureReaders[0]?.surface ?: run {
            Log.e(TAG, "onSelectCaptureStreams() - No default picture reader")
            return OperationResult.FAILED
        }
        val wideReaderSurface = this.pictureReaders[1]?.surface ?: run {
            Log.e(TAG, "onSelectCaptureStreams() - No wide picture reader")
            return OperationResult.FAILED
        }
        val teleReaderSurface = this.pictureReaders[2]?.surface ?: run {
            Log.e(TAG, "onSelectCaptureStreams() - No tele picture reader")
            return OperationResult.FAILED
        }

        // remove old streams
        selectedStreams.removePictureStreams()

        // find stream
        var isDefautPictureStreamFound = false
        var isWidePictureStreamFound = false
        var isTelePictureStreamFound = false
        // Surfaces are matched by identity, so only the exact surfaces added in onPrepareStreams
        // qualify, and all three must be found for SUCCEEDED.
        for (stream in availableStreams) {
            if (stream.surface === defaultReaderSurface) {
                selectedStreams.add(stream)
                isDefautPictureStreamFound = true
            } else if (stream.surface === wideReaderSurface) {
                selectedStreams.add(stream)
                isWidePictureStreamFound = true
            } else if (stream.surface === teleReaderSurface) {
                selectedStreams.add(stream)
                isTelePictureStreamFound = true
            }
        }
        if (!isDefautPictureStreamFound) {
            Log.e(TAG, "onSelectCaptureStreams() - No default picture stream")
            return OperationResult.FAILED
        }
        if (!isWidePictureStreamFound) {
            Log.e(TAG, "onSelectCaptureStreams() - No wide picture stream")
            return OperationResult.FAILED
        }
        if (!isTelePictureStreamFound) {
            Log.e(TAG, "onSelectCaptureStreams() - No tele picture stream")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    // Called to select suitable picture sizes.
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        // find zoom index
        val zoom = this.zoom
        // Zoom index stays 0 when no discrete factors are reported. Otherwise it is the first
        // factor within 1e-4 of the zoom. With factors [1, 2], a zoom of 2.0 gives index 1. A zoom
        // of 1.5 matches nothing, so the last iteration logs and returns FAILED. The match test
        // runs before the last-index test, so a match on the last factor still breaks first.
        var zoomIndex = 0
        val supportedZoomFactors = this.supportedDiscreteZoomFactors
        if (supportedZoomFactors.isNotEmpty()) {
            for (i in supportedZoomFactors.indices) {
                if (supportedZoomFactors[i].toFloat().isCloseTo(zoom, 1e-4f)) {
                    zoomIndex = i
                    break
                }
                if (i == supportedZoomFactors.size - 1) {
                    Log.e(TAG, "onSelectPictureSizes() - Unsupported zoom: $zoom, supported zoom: $supportedZoomFactors")
                    return OperationResult.FAILED
                }
            }
        }
        Log.d(TAG, "onSelectPictureSizes() - Zoom: $zoom, index: $zoomIndex")

        // select picture sizes
        val pictureSizes = this.lensPictureSizes[0]
        if (pictureSizes.size <= zoomIndex) {
            Log.e(TAG, "onSelectPictureSizes() - Zoom index out of bound, supported zoom: ${this.supportedDiscreteZoomFactors}")
            return OperationResult.FAILED
        }
        selectedSizes.clear()
        selectedSizes.add(pictureSizes[zoomIndex])
        return OperationResult.SUCCEEDED
    }
}
