/*
 * Adds a JPEG burst path to a Camera2 camera that reports a nonzero vendor burst-JPEG
 * characteristic and is not in service mode. Before preview starts, a JPEG image reader is created
 * at the requested picture size. Stream preparation then inserts the reader's surface right after
 * the matching non-JPEG picture stream. For each multi-picture shot, the reader gets a listener
 * that enqueues every frame to the core on the image handler thread, the YUV picture stream is
 * swapped for the JPEG one, the zero-shutter-lag template is pinned, and the summary is marked as
 * having no offline processing. Releasing preview resources frees the reader.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.MultiPictureShotJpegCamera
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.util.MutableSize

/**
 * Feature wrapper built around one optional JPEG reader, m_PictureReader. The preview-setup
 * callbacks create the reader and add its stream, and the capture callbacks attach a listener to
 * it and pick its stream. The reader exists from a successful onPrepareStartingPreview until
 * onReleasePreviewResources; while it is null, the stream hook returns NONE and the capture hook
 * attaches no listener. Instances come only from Builder, because the constructor is private. Most
 * members only forward, and each explicit super<...> selects which inherited implementation of
 * that callback runs, since the class takes these callbacks from several supertypes.
 */
class OPMultiPictureShotJpegCameraImpl private constructor(camera: Camera2) : OPSimpleFeatureCamera(camera, "MultiPictureShotJpeg"), MultiPictureShotJpegCamera, CaptureHandler, PreviewCaptureHandler, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Unbinding adds nothing here; the reader is freed through onReleasePreviewResources, not
        // on unbind.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding keeps no state of its own; all work is done by OPSimpleFeatureCamera.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    // Builder
    class Builder : AbstractCameraInterfaceBuilder<OPMultiPictureShotJpegCameraImpl>(OPMultiPictureShotJpegCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        // Build interface.
        override fun build(camera: Camera) = if (camera is Camera2 && camera is OPCameraCore && !camera.onePlusCamera.isServiceMode)
            /**
             * An instance is made only when the camera is both Camera2 and OPCameraCore, is not in
             * service mode, and the vendor characteristic reads nonzero. The default of 0 means a
             * device that reports nothing gets null, like a device reporting 0; a value of 1
             * yields a new wrapper.
             */
            camera.characteristics.get(KEY_IS_BURST_JPEG_SUPPORTED, 0).run {
                if (this != 0)
                    OPMultiPictureShotJpegCameraImpl(camera)
                else
                    null
            }
        else
            null
    }


    // Constants
    companion object {
        /**
         * The key name is the vendor characteristics prefix followed by "BurstJpegSupported".
         * Int::class.javaObjectType gives java.lang.Integer, the boxed type Camera2 metadata keys
         * use for integer values.
         */
        private val KEY_IS_BURST_JPEG_SUPPORTED: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "BurstJpegSupported", Int::class.javaObjectType)
    }


    // Private fields.
    private var m_PictureReader: ImageReader? = null


    // Build capture requests.
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, count: Int, captureCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // Capture requests are built by the CaptureHandler default; this class shapes the shot
        // only through the stream, template and summary hooks further down.
        return super<CaptureHandler>.onBuildCaptureRequests(device, params, count, captureCount, captureRequestBuilder, captureRequests)
    }


    // Build preview capture requests.
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }


    // Build reprocess capture request.
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult {
        return super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)
    }


    // Called when capturing start.
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }


    // Called after capturing completed.
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // Completion does not touch the listener set in onPrepareCapturing; the next multi-picture
        // onPrepareCapturing calls setListener again with its own params.
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }


    // Called before closing capture session.
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        return super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)
    }


    // Estimate start delay of capturing first picture frame.
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult {
        return super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
    }


    // Called when picture captured.
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, captureCount: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        return super<CaptureHandler>.onPictureCaptured(params, captureCount, request, result, pictureId, picture, summary)
    }


    // Called when engine enqueued a capture callback for a picture frame processing completing.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, frameCount: Int, result: TotalCaptureResult, picturePendingCount: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, index, frameCount, result, picturePendingCount)
    }


    // Called when engine enqueued a capture callback for a picture frame capturing starting.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, frameCount: Int, request: CaptureRequest, frameNumber: Long, picturePendingCount: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, index, frameCount, request, frameNumber, picturePendingCount)
    }


    // Called when picture frame captured.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, frameCount: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, picturePendingCount: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptured(params, index, frameCount, request, result, frame, picturePendingCount)
    }


    // Called when picture offline processing completed.
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        return super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)
    }


    // Called when postview captured.
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, captureCount: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        return super<CaptureHandler>.onPostviewCaptured(params, captureCount, request, postviewId, postview)
    }


    // Called when engine enqueued a capture callback for a postview frame capturing starting.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, timestamp: Long): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)
    }


    // Called when postview frame captured.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptured(params, index, request, frame)
    }


    // Prepare CaptureRequest.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)
    }


    // Called before creating new CameraCaptureSession.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, info: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        // Session parameters stay at the StreamConfigSelector default; the burst stream reaches
        // the session through onPrepareStreams, not through these parameters.
        return super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)
    }


    // Called before creating new CaptureRequest.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<PreviewCaptureHandler>.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
    }


    // Called before reprocessing picture.
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)
    }


    // Called on preview request completed.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)
    }


    // Called before releasing resources for capturing.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // Per-shot cleanup leaves the reader in place, because the reader lives as long as the
        // preview resources and is released only in onReleasePreviewResources.
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }


    // Select active picture size.
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult {
        // The active picture size is not changed, so it is still decided by the default even
        // though a JPEG stream of the requested size was added.
        return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
    }


    // Called before creating new CameraCaptureSession.
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        return super<StreamConfigSelector>.onSelectCaptureSessionType(device, params, sessionTypeRef)
    }


    // Select number of picture frames for capturing.
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, captureCount: Int, frameCountRef: Ref<Int>): OperationResult {
        return super<CaptureHandler>.onSelectPictureFrameCount(device, params, captureCount, frameCountRef)
    }


    // Called before creating new CameraCaptureSession.
    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult {
        // The picture stream format is left to the default; JPEG is added as an extra stream in
        // onPrepareStreams rather than by changing the format here.
        return super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)
    }


    // Called before creating new CameraCaptureSession.
    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)
    }


    // Called before creating new CaptureRequest.
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }


    // Called before creating new CameraCaptureSession.
    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult {
        return super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)
    }


    // Select preview streams.
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }


    // Select reprocess streams for capturing.
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
    }


    // Send preview request to capture session.
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, earlyStartingStage: Boolean): OperationResult {
        return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, earlyStartingStage)
    }


    // Called before aborting all captures.
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)
    }


    // Called before aborting all captures when requesting to stop preview.
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)
    }


    // Called when stopping preview.
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        super<PreviewCaptureHandler>.onStoppingPreview(params)
    }


    // Override => CaptureHandler.onPrepareCapturing
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        if (this.isDisabled)
            // A disabled wrapper returns NONE before touching the reader, so the shot proceeds
            // without the JPEG listener.
            return OperationResult.NONE

        // setup listener
        if (params.isMultiPictureShot) {
            // The listener is attached only for multi-picture shots and only when
            // onPrepareStartingPreview has created a reader; single shots return SUCCEEDED without
            // changing it.
            val pictureReader = m_PictureReader
            if (pictureReader != null) {
                // dropImages is called before the new listener is set, so whatever it discards
                // from the reader never reaches this shot's listener.
                pictureReader.dropImages()
                // The lambda captures this shot's params, so every frame that arrives is enqueued
                // against the CaptureParams of the shot that set it. The listener runs on the
                // core's image handler thread dispatcher, not on the dependency thread.
                pictureReader.setListener({ reader ->
                    // enqueue image
                    core.enqueueCapturedPictureFrame(params, reader)
                }, core.imageHandlerThread.dispatcher) // call in image handler thread
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    // Override => PreviewCaptureHandler.onPrepareStartingPreview
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // call super
        if (super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params) == OperationResult.FAILED)
            // Only FAILED from the default preview preparation stops things here, before any
            // reader exists; NONE or SUCCEEDED from it falls through to this class's own setup.
            return OperationResult.FAILED

        // check state
        if (this.isDisabled)
            // When disabled, no reader is made, so onPrepareStreams and onPrepareCapturing later
            // find the field null and add no stream or listener.
            return OperationResult.NONE

        // prepare picture reader
        val pictureSize = get(Camera.PROP_REQUESTED_PICTURE_SIZE)
        if (pictureSize != null) {
            // The reader takes the requested width and height with JPEG format, which is the same
            // size onPrepareStreams matches against the existing picture stream. For example, a
            // 4000x3000 request gives a 4000x3000 JPEG reader.
            m_PictureReader = ImageReader(pictureSize.width, pictureSize.height, ImageFormat.JPEG, 1)
        } else {
            Log.w(TAG, "onPrepareStartingPreview() - No default picture size")
            // Without a requested picture size, no reader is created and NONE is returned rather
            // than FAILED.
            return OperationResult.NONE
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    // Override => PreviewCaptureHandler.onPrepareStreams
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // get picture reader
        val pictureReader = m_PictureReader ?: return OperationResult.NONE

        // get picture size
        val pictureSize = get(Camera.PROP_REQUESTED_PICTURE_SIZE)
        // The requested size is read again here and must equal an existing picture stream's size
        // exactly for the burst stream to be added.
        if (pictureSize == null) {
            Log.w(TAG, "onPrepareStreams() - No default picture size")
            return OperationResult.NONE
        }

        // check existing streams
        var pictureStreamIndex = -1
        // The scan goes in list order and stops at the first picture stream whose width and height
        // both equal the requested size; non-picture streams and other sizes are skipped.
        for (i in 0 until outputStreams.size) {
            // get stream
            val stream = outputStreams[i]
            if (!stream.isPicture || stream.width != pictureSize.width || stream.height != pictureSize.height)
                continue

            // check format
            if (stream.format == ImageFormat.JPEG) {
                // If that first same-size picture stream is already JPEG, nothing is inserted, so
                // the list never gets a second JPEG picture stream of that size from this method.
                return OperationResult.NONE
            } else {
                // A non-JPEG match, such as a YUV stream, is remembered so that the new stream can
                // go directly after it.
                pictureStreamIndex = i
                break
            }
        }
        // If no picture stream has the requested size, the reader's stream is not added, and NONE
        // is returned with a warning.
        if (pictureStreamIndex < 0) {
            Log.w(TAG, "onPrepareStreams() - Default picture stream not found")
            return OperationResult.NONE
        }

        // insert stream to output list
        Log.v(TAG, "onPrepareStreams() - Create $pictureSize stream for burst capture")
        // Inserting at index + 1 keeps the JPEG stream next to its YUV twin. For example, with
        // [preview, YUV 4000x3000 picture] and a 4000x3000 request, the index is 1, so the
        // reader's surface goes in at 2. The entry uses the reader's own surface, size and format,
        // with PICTURE usage.
        outputStreams.add(pictureStreamIndex + 1, OutputStreamInfo(pictureReader.surface, pictureReader.size, pictureReader.format, OutputStreamUsage.PICTURE))

        // complete
        return OperationResult.SUCCEEDED
    }


    // Override => PreviewCaptureHandler.onReleasePreviewResources
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // clear picture reader
        m_PictureReader?.release()
        // The field is cleared after release and before the default cleanup. While it is null, the
        // stream hook returns NONE and no listener is attached, until the next
        // onPrepareStartingPreview creates a new reader.
        m_PictureReader = null

        // call super
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }


    // Override => CaptureHandler.onSelectCaptureStreams
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check state
        if (this.isDisabled)
            // Stream selection is changed only when the wrapper is enabled and the shot is a
            // multi-picture shot; otherwise the selection made by others is kept and NONE is
            // returned.
            return OperationResult.NONE

        // only handle multi-picture shot
        if (!params.isMultiPictureShot)
            return OperationResult.NONE

        // check state
        val pictureReader = m_PictureReader
        // Images still held from earlier frames only produce a warning and a log of the in-use
        // images; selection continues anyway.
        if (pictureReader != null && pictureReader.numberOfUsingImages > 0) {
            Log.w(TAG, "onSelectCaptureStreams() - Not all images are released for $pictureReader")
            pictureReader.logUsingImages(5, true)
        }

        // check output streams
        val pictureStreams = selectedStreams.filter { it.isPicture && it.format == ImageFormat.JPEG }
        // If a JPEG picture stream is already selected, the list stays as it is and NONE is
        // returned.
        if (pictureStreams.isNotEmpty()) {
            Log.w(TAG, "onSelectCaptureStreams() - Jpeg stream already in streams")
            return OperationResult.NONE
        }

        // remove YUV picture stream from pending capture streams
        selectedStreams.removeIf { it.isPicture && it.format == ImageFormat.YUV_420_888 }

        // select jpeg picture stream from available capture streams
        for (stream in availableStreams) {
            // Every YUV_420_888 picture stream has just been removed from the selection, and only
            // the first JPEG picture stream in availableStreams is added. For example, selected
            // [preview, YUV] with available [preview, YUV, JPEG] ends as [preview, JPEG]. If no
            // JPEG picture stream is available, the YUV stream is still gone and SUCCEEDED is
            // returned.
            if (stream.isPicture && stream.format == ImageFormat.JPEG) {
                selectedStreams.add(stream)
                break
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    // Override => CaptureHandler.onSelectCaptureRequestTemplate
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
        // check state
        if (this.isDisabled)
            // The template is claimed only for enabled multi-picture shots; otherwise templateRef
            // is left as it is and NONE is returned.
            return OperationResult.NONE
        if (!params.isMultiPictureShot)
            return OperationResult.NONE

        // check template
        val templateId = templateRef.get()
        // A template already set by another handler is accepted only when it is
        // TEMPLATE_ZERO_SHUTTER_LAG. Any other value makes this selection FAILED and is logged as
        // occupied.
        if (templateId != null) {
            return if (templateId != CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG) {
                Log.e(TAG, "onSelectCaptureRequestTemplate() - Template is occupied by $templateId")
                OperationResult.FAILED
            } else
                OperationResult.SUCCEEDED
        } else {
            // If no template has been chosen yet, zero-shutter-lag is claimed for the burst.
            templateRef.set(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG)
            return OperationResult.SUCCEEDED
        }
    }


    // Override => CaptureHandler.onPrepareCaptureSummary
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // The summary is changed only for enabled multi-picture shots; other shots keep whatever
        // the builder already holds.
        if (this.isDisabled)
            return
        if (!params.isMultiPictureShot)
            return
        // Records in the summary that this shot has no offline processing; no other summary key is
        // set here.
        summaryBuilder.set(Camera.SUMMARY_HAS_OFFLINE_PROCESSING, false)
    }


    // Check support conditions.
    override fun onCheckSupportingState() = true
}
