/*
 * Adds RAW_SENSOR still capture to a Camera2 device that reports the RAW capability. It pairs each
 * RAW image with its TotalCaptureResult and raises EVENT_RAW_PICTURE_CAPTURED once it has both.
 * Before preview starts, an ImageReader is created at the selected RAW size, and its surface is
 * added as a picture output stream and then picked for each capture. During a capture, frames
 * arrive on the image handler thread and are stored in the capture params' extras under shared
 * ownership, while the capture result is stored by a separate callback. notifyRawPictureCaptured
 * runs after each arrival and proceeds only when both are present. A capture action handle is
 * opened when the capture request is issued and closed after notification or when capturing stops.
 */
package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * Camera2 implementation of [RawPictureCamera].
 */
open class RawPictureCameraImpl protected constructor(private val camera: Camera2) : AbstractSimpleFeatureCamera(camera, "RawPicture"), CaptureHandler, PreviewCaptureHandler, RawPictureCamera, StreamConfigSelector
{

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call picks AbstractSimpleFeatureCamera's implementation from among
        // the several supertypes this class has.
        super<AbstractSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Same qualified delegation as in onUnbind, so binding adds nothing beyond the base class.
        super<AbstractSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    // Companion objects.
    companion object
    {
        /** Extra key of capture action handle. */
        private val EXTRA_KEY_CAPTURE_ACTION_HANDLE = Camera.ExtraKey.create("RawPictureCameraImpl.CaptureActionHandle", Handle::class.java)
        /** Extra key of capture result. */
        private val EXTRA_KEY_CAPTURE_RESULT = Camera.ExtraKey.create("RawPictureCameraImpl.CaptureResult", TotalCaptureResult::class.java)
        /** Extra key of RAW frame. */
        private val EXTRA_KEY_RAW_FRAME = Camera.ExtraKey.create("RawPictureCameraImpl.RawFrame", Image::class.java)
    }


    // Private fields.
    private var rawImageReader: ImageReader? = null


    // Notify RawPictureCamera.Callback.onRawPictureCaptured().
    @AccessOnDependencyThread
    private fun notifyRawPictureCaptured(params: CaptureParams)
    {
        // check parameters
        val captureResult = params.extras.get(EXTRA_KEY_CAPTURE_RESULT) ?: return
        // Reached only once the capture result is stored. Removing the frame means at most one
        // call can consume it. For example, if the result arrives first there is no frame yet and
        // this returns; when the frame arrives later, its posted call finds both and goes on.
        val rawFrame = params.extras.remove(EXTRA_KEY_RAW_FRAME) ?: return
        // From here on the frame belongs to this method, so every path below, including the early
        // stale-params return, ends in the release in the finally block.
        try
        {
            // Params that are no longer current belong to an abandoned capture, so no event is
            // raised for them and the frame is only released.
            if (!this.core.isCurrentCaptureParams(params))
            {
                Log.w(TAG, "notifyRawPictureCaptured() - Invalid capture parameters")
                return
            }

            // notify
            val pictureId = camera.generatePictureId()
            Log.d(TAG,"notifyRawPictureCaptured()")
            // The summary carries the location when one is set, the capture result, the
            // orientation difference for PROP_CAPTURE_ROTATION (0 when that property is null), and
            // picture index 0.
            val summary = CaptureSummary.Builder(this).apply {
                params.location?.let { location -> set(Camera.SUMMARY_LOCATION, location) }
                set(Camera2.SUMMARY_CAPTURE_RESULT, captureResult)
                set(Camera.SUMMARY_ORIENTATION, this@RawPictureCameraImpl.get(Camera.PROP_CAPTURE_ROTATION)?.let { this@RawPictureCameraImpl.calculateOrientationDiff(it) } ?: 0)
                set(Camera.SUMMARY_PICTURE_INDEX, 0)
            }.build()
            // The event gets index 0 and the frame while it is still held; the action handle is
            // closed only after listeners have been notified.
            this.raise(RawPictureCamera.EVENT_RAW_PICTURE_CAPTURED, ImageCaptureEventArgs(0, captureResult, pictureId, rawFrame, summary))

            // complete capture action
            params.extras.get(EXTRA_KEY_CAPTURE_ACTION_HANDLE).close()
        }
        finally
        {
            // Drops this method's share of the frame; the reader's own image was already released
            // in the listener.
            rawFrame.release()
        }
    }


    // Called when capturing completed.
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult)
    {
        Log.d(TAG, "onCaptureCompleted()")
        // Releases a frame that was never paired with a capture result, so it does not outlive the
        // capture.
        params.extras.remove(EXTRA_KEY_RAW_FRAME)?.let { rawFrame ->
            rawFrame.release()
        }
    }


    // Called when capturing preparing action should be started.
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult
    {
        // start capture action
        if (this.isEnabled)
        {
            // The action is started on the dispatcher rather than on the camera device thread, and
            // its handle is kept in the extras so notification or onStopCapturing can close it.
            this.dispatcher.post(DispatcherPriority.SEND) {
                params.extras.set(EXTRA_KEY_CAPTURE_ACTION_HANDLE, this.core.performCaptureAction("Capture raw picture"))
            }
        }
        // The request lists and callback are left untouched; this only opens the capture action.
        return OperationResult.NONE
    }


    // Called when preparing enabling resources.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult
    {
        // call super
        if (super.onEnabling() != OperationResult.SUCCEEDED)
            // Any result from super other than SUCCEEDED, including NONE, counts as failure here.
            return OperationResult.FAILED

        // disable multi-picture capture
        this.enablingResources += this.core.disableMultiPictureCapture()
        // The value from disableMultiPictureCapture is collected in enablingResources, matching
        // the rejection of multi-picture shots in onPrepareCapturing.
        return OperationResult.SUCCEEDED
    }


    // Called when all capture results completed.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: CaptureParams, index: Int, localIndex: Int, result: TotalCaptureResult, frameFlags: Int): OperationResult
    {
        // check state
        if (!this.isEnabled)
            // When the feature is not enabled the result is not stored, so notification never
            // fires for this capture.
            return OperationResult.NONE

        // complete
        Log.d(TAG, "onPictureFrameCaptureCompleteEnqueued()")
        // The result is stored before the call so notifyRawPictureCaptured can pair it with a
        // frame that may already be waiting in the extras.
        params.extras.set(EXTRA_KEY_CAPTURE_RESULT, result)
        this.notifyRawPictureCaptured(params)

        // complete
        return OperationResult.NONE
    }


    // Prepare capture summary.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder)
    {
        // call super
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // mark RAW capture as active
        if (!this.isDisabled && !params.isMultiPictureShot)
            // The flag is set only for single-picture shots, since multi-picture shots are
            // rejected when capturing is prepared.
            summaryBuilder.set(RawPictureCamera.SUMMARY_IS_ACTIVE, true)
    }


    // Prepare picture capturing resources.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult
    {
        // check state
        if (!this.isEnabled)
            // With the feature not enabled, no listener is attached and frames reaching the reader
            // are not processed here.
            return OperationResult.NONE

        // check capture mode
        if (params.isMultiPictureShot)
        {
            // Only one RAW frame per capture is handled: the listener always passes local index 0.
            Log.e(TAG, "onPrepareCapturing() - Multi-picture shot is not supported")
            return OperationResult.FAILED
        }

        // start processing images
        this.rawImageReader?.setListener({ reader ->
            // drop image if capture params changed
            if (!this.core.isCurrentCaptureParams(params))
            {
                // Frames from an older capture are discarded so they cannot be paired with the
                // current params.
                reader.dropImages()
                return@setListener
            }

            // process image
            reader.tryAcquireNextImage()?.let { image ->
                try
                {
                    // onRawFrameCaptured takes its own share of the image, so the release below
                    // does not free the copy it stored.
                    this.onRawFrameCaptured(params, 0, image)
                }
                finally
                {
                    // Releases the listener's reference whether or not handling threw.
                    image.release()
                }
            }

        }, this.core.imageHandlerThread.dispatcher)
        // The listener runs on the image handler thread's dispatcher, not on the dependency thread
        // that installs it.
        return OperationResult.SUCCEEDED
    }


    // Called before starting preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult
    {
        // call super
        if (super.onPrepareStartingPreview(handle, device, params) == OperationResult.FAILED)
            // Unlike onEnabling, only FAILED from super stops here; NONE lets preparation
            // continue.
            return OperationResult.FAILED

        // check state
        if (this.isDisabled)
            // No reader is created while disabled, which later makes onPrepareStreams return NONE.
            return OperationResult.NONE

        // select picture size
        val pictureSize = SimpleRef<Size?>()
        // The size comes through an overridable hook; the default picks the active sensor size.
        if (this.onSelectRawPictureSize(params, pictureSize) != OperationResult.SUCCEEDED)
        {
            Log.e(TAG, "onPrepareStartingPreview() - Failed to select RAW picture size")
            return OperationResult.FAILED
        }

        // create image reader to read raw frame
        val rawFrameSize = pictureSize.get()
        // A missing size or one with a zero or negative side, such as 0x3000, is rejected before
        // any reader is allocated.
        if (rawFrameSize ==  null || rawFrameSize.width <= 0 || rawFrameSize.height <= 0)
        {
            Log.e(TAG, "onPrepareStartingPreview() - Invalid RAW picture size: $rawFrameSize")
            return OperationResult.FAILED
        }
        // The reader uses the chosen size, RAW_SENSOR format and a last argument of 1.
        this.rawImageReader = ImageReader(rawFrameSize.width, rawFrameSize.height, ImageFormat.RAW_SENSOR, 1)
        return OperationResult.SUCCEEDED
    }


    // Select and initialize preview, capture and metadata input/output streams.
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult
    {
        // check state
        val rawImageReader = this.rawImageReader
        // A missing reader means preview was prepared while disabled, or its resources were
        // already released.
        if (rawImageReader == null)
            return OperationResult.NONE

        // check existing stream
        for (streamInfo in outputStreams)
        {
            // Only one RAW_SENSOR stream is added; if another component has already added one,
            // this reader's surface is left out.
            if (streamInfo.format == ImageFormat.RAW_SENSOR)
            {
                Log.w(TAG, "onPrepareStreams() - Raw stream already exists")
                return OperationResult.NONE
            }
        }

        // add output stream
        outputStreams.add(OutputStreamInfo(rawImageReader.surface, rawImageReader.width, rawImageReader.height, rawImageReader.format, OutputStreamUsage.PICTURE))
        // The stream copies the reader's surface, size and format and is marked as a picture
        // stream.
        return OperationResult.SUCCEEDED
    }


    // Called when a raw frame captured.
    @AccessOnWorkerThread
    private fun onRawFrameCaptured(params: CaptureParams, localIndex: Int, frame: Image)
    {
        // Runs on the image handler thread, so the notification is posted back to the dispatcher
        // below.
        Log.d(TAG, "onRawFrameCaptured()")
        // shareOwnership keeps the frame alive after the listener releases its own reference;
        // whoever later removes it from the extras must release it.
        params.extras.set(EXTRA_KEY_RAW_FRAME, frame.shareOwnership())
        // The frame is stored before the post, so the posted notification can find it even if the
        // capture result was stored first.
        this.dispatcher.post {
            this.notifyRawPictureCaptured(params)
        }
    }


    // Release picture capturing resources.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams)
    {
        // release image reader
        this.rawImageReader?.setListener(null, null)
        // Detaches the listener before releasing any unconsumed frame, so a late frame does not
        // repopulate the extras for this capture.
        params.extras.remove(EXTRA_KEY_RAW_FRAME)?.release()
    }


    // Release preview resources.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams)
    {
        // release image reader
        this.rawImageReader?.release()
        // Clearing the field makes the stream and capture-stream selection steps treat RAW as
        // unavailable until preview is prepared again.
        this.rawImageReader = null
    }


    // Select capture streams.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult
    {
        // check state
        if (!this.isEnabled)
            // When the feature is not enabled, no RAW stream is added and the capture proceeds
            // without it.
            return OperationResult.NONE

        // check image reader
        val rawImageReader = this.rawImageReader
        if (rawImageReader == null)
        {
            Log.e(TAG, "onSelectCaptureStreams() - Raw image reader is empty")
            return OperationResult.FAILED
        }
        // Both a missing reader and a missing surface are treated as failures, because an enabled
        // capture needs the RAW output.
        val rawImageSurface = rawImageReader.surface
        if (rawImageSurface == null)
        {
            Log.e(TAG, "onSelectCaptureStreams() - Raw image reader is empty")
            return OperationResult.FAILED
        }

        // find raw picture stream
        if (availableStreams.find { it.surface === rawImageSurface } == null)
        {
            // The surface is matched by identity, so only the stream built from this reader in
            // onPrepareStreams qualifies.
            Log.e(TAG, "onSelectCaptureStreams() - Cannot find raw image surface in available streams")
            return OperationResult.FAILED
        }

        // select streams
        selectedStreams.add( availableStreams.find { it.surface === rawImageSurface }!! )
        // Safe to assert non-null because the same search succeeded just above.
        return OperationResult.SUCCEEDED
    }


    // Select raw picture size.
    @AccessOnDependencyThread
    protected open fun onSelectRawPictureSize(params: PreviewParams, selectedSize: Ref<Size?>): OperationResult
    {
        // Subclasses may override this to choose another size; any null or non-positive result is
        // rejected by the caller.
        selectedSize.set(activeSensorSize)
        return OperationResult.SUCCEEDED
    }


    // Called when capturing stops.
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams): OperationResult
    {
        // call super
        val result = super.onStopCapturing(handle, device, captureSession, params)

        // complete capture action
        params.extras.get(EXTRA_KEY_CAPTURE_ACTION_HANDLE)?.let { handle ->
            Log.w(TAG, "onStopCapturing() - Close raw picture capture action")
            // The handle is still in the extras when notification never reached its close, so it
            // is closed on the dispatcher with argument 0.
            this.dispatcher.post(DispatcherPriority.SEND) {
                handle.close(0)
            }
        }
        return result
    }


    // Query state of checking whether capture session is supporting or not.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true


    // Builder of CameraInterface of this device.
    class Builder : AbstractCameraInterfaceBuilder<RawPictureCameraImpl>(RawPictureCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW)
    {
        /**
         * An instance is created only for Camera2 devices; any other Camera yields null.
         */
        override fun build(camera: Camera): RawPictureCameraImpl? = when (camera)
        {
            is Camera2 -> {
                // When the characteristics have no capability list at all, the let is skipped and
                // the result is null.
                camera.characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.let {
                    // Only devices that advertise REQUEST_AVAILABLE_CAPABILITIES_RAW get this
                    // feature.
                    if (it.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW))
                        RawPictureCameraImpl(camera)
                    else
                        null
                }
            }
            else -> null
        }
    }
}
