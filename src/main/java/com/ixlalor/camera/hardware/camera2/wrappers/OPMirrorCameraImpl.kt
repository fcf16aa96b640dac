/*
 * Mirrors captured pictures and postviews for Camera2 cameras that are not back-facing, and tags
 * every capture and preview request with a vendor mirror-enable key. When the feature is enabled,
 * it adds a "PictureMirror" unit to capture-decision and picture-processing selections. Each
 * incoming image is copied into a native buffer, flipped on the core's image handler thread, and
 * handed back to the core through enqueueCapturedPicture or enqueueCapturedPostview. Per-capture
 * bookkeeping lives in the CaptureParams extras, so state resets with each capture rather than
 * with this object: index sets for pictures and postviews, plus capture action handles. The
 * remaining handler callbacks simply forward to OPSimpleFeatureCamera.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size
import android.util.SparseArray

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.MirrorCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryFlipHorizontally
import com.ixlalor.camera.next.media.tryFlipVertically
import com.ixlalor.util.AnonymousNativeBufferPool
import com.ixlalor.util.Feature

import java.util.HashSet

/**
 * Implementation of OnePlus Mirror
 */
internal class OPMirrorCameraImpl private constructor(camera:Camera2):OPSimpleFeatureCamera(camera, "PictureMirror"), AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, PreviewCaptureHandler, MirrorCamera
{

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call selects OPSimpleFeatureCamera's implementation, since several
        // supertypes of this class are involved in the override.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding is forwarded in the same way as unbinding, with no mirror-specific setup.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    /**
     * Builder of OnePlus Mirror implementation. [Builder.build] returns null for back cameras and for non-Camera2 cameras.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPMirrorCameraImpl>(OPMirrorCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW)
    {
        // Build camera interface.
        override fun build(camera: Camera): OPMirrorCameraImpl? = when
        {
            // Only Camera2 cameras are wrapped, because the constructor takes a Camera2 and the
            // capture paths cast core to Camera2Core.
            camera !is Camera2 -> null
            // Back cameras get no instance, so mirroring is only ever attached to cameras whose
            // isBackCamera is false.
            camera.isBackCamera -> null
            else -> OPMirrorCameraImpl(camera)
        }
    }


    // Companion objects.
    companion object
    {
        // Constants.
        internal val FEATURE_SIMULATE_SLOW_MIRRORING_DELAY = Feature.create("Simulation.Delay.OPMirrorCamera.SlowMirroring")

        // Extra key.
        private val EXTRA_FLIPPED_PICTURE_INDICES = Camera.ExtraKey.create<HashSet<Int>>("${OPMirrorCameraImpl::class.java.simpleName}.FlippedPictureIndices", HashSet::class.java)
        // Holds the postview indices whose flipped copy has been enqueued. onPostviewCaptured uses
        // it to tell a finished flip from one still running.
        private val EXTRA_FLIPPED_POSTVIEW_INDICES = Camera.ExtraKey.create<HashSet<Int>>("${OPMirrorCameraImpl::class.java.simpleName}.FlippedPostviewIndices", HashSet::class.java)
        // Holds the postview indices whose flip has been started. A second call for such an index
        // never starts another flip.
        private val EXTRA_FLIPPING_POSTVIEW_INDICES = Camera.ExtraKey.create<HashSet<Int>>("${OPMirrorCameraImpl::class.java.simpleName}.FlippingPostviewIndices", HashSet::class.java)
        // Maps postview index to the capture action handle opened when its flip began. The handle
        // is closed when the flipped postview is seen or when posting fails.
        private val EXTRA_FLIPPING_POSTVIEW_CAPTURE_ACTION_HANDLES = Camera.ExtraKey.create<SparseArray<Handle>>("${OPMirrorCameraImpl::class.java.simpleName}.FlippingPostviewCaptureActionHandles", SparseArray::class.java)


        // Capture request keys.
        private val KEY_IS_PICTURE_MIRROR_ENABLED = newCaptureRequestKey<Int>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "enable_Mirror")
    }


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, count: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super.onBuildCaptureRequests(device, params, index, count, captureRequestBuilder, captureRequests)


    // Implementation of PreviewCaptureHandler.
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult = super.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)


    // Implementation of CaptureHandler.
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult = super.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) = super.onCaptureCompleted(params, result)


    // Implementation of CaptureDecisionHandler.
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult = super.onCaptureDecisionCompleted(previewParams, result, data, tag)


    // Implementation of PreviewCaptureHandler.
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult = super.onClosingCaptureSession(device, captureSession, params)


    // Implementation of CaptureHandler.
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult = super.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)


    // Implementation of AppPictureProcessingCaptureHandler.
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult = super.onEstimatePictureProcessingMemoryUsage(params, availableStreams, estimatedBytesRef)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, count: Int, result: TotalCaptureResult, frameIndex: Int): OperationResult = super.onPictureFrameCaptureCompleteEnqueued(params, index, count, result, frameIndex)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, count: Int, request: CaptureRequest, timestamp: Long, frameIndex: Int): OperationResult = super.onPictureFrameCaptureStartEnqueued(params, index, count, request, timestamp, frameIndex)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, count: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, frameIndex: Int): OperationResult = super.onPictureFrameCaptured(params, index, count, request, result, frame, frameIndex)


    // Implementation of AppPictureProcessingCaptureHandler.
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, index: Int, extras: Bundle): OperationResult = super.onPictureProcessingCompleted(captureParams, processingId, index, extras)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult = super.onPictureReprocessed(params, request, result, pictureId, picture)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, timestamp: Long): OperationResult = super.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult = super.onPostviewFrameCaptured(params, index, request, frame)


    // Implementation of CaptureDecisionHandler.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult = super.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) = super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult = super.onPrepareCapturing(handle, device, previewParams, params)


    // Implementation of AppPictureProcessingCaptureHandler.
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, index: Int, processingId: String, processingParams: Bundle): OperationResult = super.onPrepareProcessingInputFrames(captureParams, index, processingId, processingParams)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)


    // Implementation of PreviewCaptureHandler.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult = super.onPrepareStartingPreview(handle, device, params)


    // Implementation of PreviewCaptureHandler.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) = super.onPreviewCaptureCompleted(params, request, result, state)


    // Implementation of AppPictureProcessingCaptureHandler.
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super.onProcessedPictureReceived(captureParams, processingId, image, extras)


    // Implementation of CaptureDecisionHandler.
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) = super.onReleaseCaptureDecisionResources(previewParams)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) = super.onReleaseCaptureResources(params)


    // Implementation of PreviewCaptureHandler.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) = super.onReleasePreviewResources(params)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult = super.onSelectActivePictureSize(outputStreams, activePictureSize)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult = super.onSelectCaptureRequestTemplate(device, params, templateRef)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, captureRequestCount: Int, frameCountRef: Ref<Int>): OperationResult = super.onSelectPictureFrameCount(device, params, captureRequestCount, frameCountRef)


    // Implementation of PreviewCaptureHandler.
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult = super.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)


    // Implementation of PreviewCaptureHandler.
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)


    // Implementation of CaptureHandler.
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)


    // Implementation of PreviewCaptureHandler.
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, stopPrevious: Boolean): OperationResult = super.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, stopPrevious)


    // Implementation of CaptureHandler.
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult = super.onStopCapturing(handle, device, captureSession, params)


    // Implementation of CaptureHandler.
    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult = super.onStopCapturingForStoppingPreview(device, params)


    // Implementation of PreviewCaptureHandler.
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) = super.onStoppingPreview(params)


    // Implementation of AppPictureProcessingCaptureHandler.
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super.onVerifyProcessedPicture(captureParams, processingId, image, extras)


    /**
     * Called when picture captured.
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult
    {
        // check state
        if (this.isDisabled || !this.isAsyncAppPictureProcessingEnabled)
            // Nothing is flipped while the feature is disabled or asynchronous app picture
            // processing is off. NONE is returned here, as on every other path that leaves the
            // picture untouched.
            return OperationResult.NONE

        // CPU flip for rotated result
        if (this.sensorOrientation % 180 == 0)
        {
            // Pictures are only flipped when the sensor orientation is not a multiple of 180. For
            // example, 90 % 180 = 90 proceeds, while 0 or 180 logs this error and returns NONE
            // with the picture as it was.
            Log.e(TAG, "onPictureCaptured() - No implementation for horizontal flipping")
            return OperationResult.NONE
        }

        // check flipped picture indices
        var flippedIndices = params.extras.get(EXTRA_FLIPPED_PICTURE_INDICES)
        // The set is created lazily on the first picture of a capture and stored back into the
        // extras, so later pictures of the same capture share it.
        if (flippedIndices == null)
        {
            flippedIndices = HashSet<Int>()
            params.extras[EXTRA_FLIPPED_PICTURE_INDICES] = flippedIndices
        }
        // HashSet.add returns false for an index already present, so each picture index is flipped
        // at most once per capture. A repeat returns NONE.
        if (!flippedIndices.add(index))
            return OperationResult.NONE

        // check real-time frame
        for (stream in (this.core as Camera2Core).outputStreams)
        {
            // A picture whose size equals that of any real-time output stream is left alone. For
            // example, a 1920x1080 picture while a real-time 1920x1080 stream is configured
            // returns NONE.
            if (stream.isRealTime && stream.width == picture.width && stream.height == picture.height)
                return OperationResult.NONE
        }

        // flip picture
        val flippedPicture = AnonymousNativeImage(picture, Camera.PREVIEW_FRAME_ANONYMOUS_NATIVE_BUFFER_POOL as AnonymousNativeBufferPool).makeOwnershipShareable()
        // The flip axis depends on this value: the diff derived from PROP_CAPTURE_ROTATION by
        // calculateOrientationDiff, or 0 when the property is unset.
        val captureOrientation = this[Camera.PROP_CAPTURE_ROTATION]?.let { this.calculateOrientationDiff(it) } ?: 0
        // Flipping runs later on the image handler thread against the copy made above, so this
        // method can return before the flip finishes. The Long that post returns is checked in the
        // let block.
        this.core.imageHandlerThread.dispatcher.post {
            try
            {
                // A diff of 0 or 180 flips horizontally, and anything else flips vertically. For
                // example, 270 % 180 = 90, so a diff of 270 takes the vertical branch.
                if (captureOrientation % 180 == 0)
                {
                    // A failed flip is only logged. The copy is still enqueued below, so the
                    // picture is delivered unflipped rather than dropped.
                    if (flippedPicture.tryFlipHorizontally())
                        Log.d(TAG, "onPictureCaptured() - Picture [$index] flipped")
                    else
                        Log.e(TAG, "onPictureCaptured() - Failed to flip picture [$index]")
                }
                else
                {
                    if (flippedPicture.tryFlipVertically())
                        Log.d(TAG, "onPictureCaptured() - Picture [$index] flipped")
                    else
                        Log.e(TAG, "onPictureCaptured() - Failed to flip picture [$index]")
                }
                // The flipped copy is enqueued straight from the image handler thread, unlike
                // postviews, which are handed back to this object's dispatcher first.
                this.core.enqueueCapturedPicture(params, request, result, pictureId, flippedPicture)
            }
            finally
            {
                // Releasing in finally drops this reference even when flipping or enqueueing
                // throws.
                flippedPicture?.release()
            }
        }.let {
            // A post result of 0 is treated as a failure to schedule the flip.
            if (it == 0L)
            {
                Log.e(TAG, "onPictureCaptured() - Failed to post action to flip picture [$index]")
                try
                {
                    // As a fallback, the copy is enqueued unflipped on the calling thread, so the
                    // picture still reaches the core.
                    this.core.enqueueCapturedPicture(params, request, result, pictureId, flippedPicture)
                }
                finally
                {
                    // Releases the copy after the fallback enqueue, matching the release in the
                    // posted action.
                    flippedPicture?.release()
                }
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    /**
     * Called when postview captured.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult
    {
        // check state
        if (this.isDisabled || !this.isAppPictureProcessingEnabled)
            // Postviews are gated on isAppPictureProcessingEnabled, not on the asynchronous flag
            // the picture path checks.
            return OperationResult.NONE

        // check flipping postview indices
        var flippingIndices = params.extras.get(EXTRA_FLIPPING_POSTVIEW_INDICES)
        // Both postview index sets are created lazily in the capture's extras. A call can then
        // test membership in either set without null checks.
        if (flippingIndices == null)
        {
            flippingIndices = HashSet<Int>()
            params.extras[EXTRA_FLIPPING_POSTVIEW_INDICES] = flippingIndices
        }

        // check flipped postview indices
        var flippedIndices = params.extras.get(EXTRA_FLIPPED_POSTVIEW_INDICES)
        if (flippedIndices == null)
        {
            flippedIndices = HashSet<Int>()
            params.extras[EXTRA_FLIPPED_POSTVIEW_INDICES] = flippedIndices
        }

        // check flipping
        if (!flippingIndices.add(index))
        {
            val result: OperationResult
            // This branch is reached for a repeated index. If its flipped postview was already
            // enqueued, the stored handle is closed and NONE is returned; otherwise the flip is
            // still in progress and SUCCEEDED is returned.
            if (flippedIndices.contains(index))
            {
                Log.d(TAG, "onPostviewCaptured() - Flipped postview [$index]")
                val captureActionHandles = params.extras.get(EXTRA_FLIPPING_POSTVIEW_CAPTURE_ACTION_HANDLES)
                // Closes the handle stored when flipping of this index began.
                captureActionHandles?.get(index).close()
                result = OperationResult.NONE
            }
            else
            {
                // This branch handles a postview arriving for an index whose flip has started but
                // has not yet been enqueued.
                Log.w(TAG, "onPostviewCaptured() - Consume unexpected postview [$index]")
                result = OperationResult.SUCCEEDED
            }
            return result
        }

        // check capture action
        var captureActionHandles = params.extras.get(EXTRA_FLIPPING_POSTVIEW_CAPTURE_ACTION_HANDLES)
        // Capture action handles are kept per index in a SparseArray in the extras, created on
        // first use.
        if (captureActionHandles == null)
        {
            captureActionHandles = SparseArray<Handle>()
            params.extras[EXTRA_FLIPPING_POSTVIEW_CAPTURE_ACTION_HANDLES] = captureActionHandles
        }
        // A new capture action is opened only when no valid handle is stored for the index. It is
        // closed later, either in the flipped branch above or with FLAG_FAILED when posting fails.
        if (captureActionHandles.get(index).isInvalid)
            captureActionHandles.put(index, (this.core as Camera2Core).performCaptureAction("Flip postview [$index]"))

        // flip postview
        val flippedPostview = AnonymousNativeImage(postview, Camera.PREVIEW_FRAME_ANONYMOUS_NATIVE_BUFFER_POOL as AnonymousNativeBufferPool).makeOwnershipShareable()
        // Uses the same axis input as the picture path: the orientation diff from
        // PROP_CAPTURE_ROTATION, or 0 when it is unset.
        val captureOrientation = this[Camera.PROP_CAPTURE_ROTATION]?.let { this.calculateOrientationDiff(it) } ?: 0
        // Flipping runs on the image handler thread. The enqueue step is then posted again to this
        // object's dispatcher.
        this.core.imageHandlerThread.dispatcher.post {
            try
            {
                // The axis rule matches pictures: a diff of 0 or 180 flips horizontally, and 90 or
                // 270 flips vertically.
                if (captureOrientation % 180 == 0)
                {
                    if (flippedPostview.tryFlipHorizontally())
                        Log.d(TAG, "onPostviewCaptured() - Postview [$index] flipped")
                    else
                        Log.e(TAG, "onPostviewCaptured() - Failed to flip postview [$index]")
                }
                else
                {
                    if (flippedPostview.tryFlipVertically())
                        Log.d(TAG, "onPostviewCaptured() - Postview [$index] flipped")
                    else
                        Log.e(TAG, "onPostviewCaptured() - Failed to flip postview [$index]")
                }

                // simulate slow mirroring
                val mirroringDelay = FEATURE_SIMULATE_SLOW_MIRRORING_DELAY.getLong()
                // A positive feature value, for example 500, makes the image handler thread sleep
                // 500 ms after flipping and before the result is posted back. A value of 0 or less
                // adds no delay.
                if (mirroringDelay > 0)
                {
                    Log.w(TAG, "onPostviewCaptured() - Simulate slow mirroring: $mirroringDelay ms")
                    Thread.sleep(mirroringDelay)
                }

                // enqueue flipped postview on camera thread
                val sharedFlippedPostview = flippedPostview.shareOwnership()
                // A separate reference is taken because the outer finally releases flippedPostview
                // as soon as this block ends, possibly before the nested action runs. The nested
                // action releases its own reference.
                this.dispatcher.post {
                    Log.d(TAG, "onPostviewCaptured() - Enqueue flipped postview [$index]")
                    // The index is marked as flipped before enqueueing. From then on, any
                    // onPostviewCaptured call for this index takes the flipped branch, which
                    // closes its capture action handle.
                    flippedIndices.add(index)
                    try
                    {
                        this.core.enqueueCapturedPostview(params, request, postviewId, sharedFlippedPostview)
                    }
                    finally
                    {
                        // Releases the nested action's reference once enqueueing returns or
                        // throws.
                        sharedFlippedPostview?.release()
                    }
                }
            }
            finally
            {
                // Drops the image handler thread's reference, whether or not the nested post was
                // scheduled.
                flippedPostview?.release()
            }
        }.let {
            if (it == 0L)
            {
                Log.e(TAG, "onPostviewCaptured() - Failed to post action to flip postview [$index]")
                // When the flip could not be scheduled, the capture action opened above is closed
                // with FLAG_FAILED. The unflipped copy is then enqueued on the calling thread, and
                // the index is never added to flippedIndices on this path.
                captureActionHandles[index].close(CameraCore.FLAG_FAILED)
                try
                {
                    this.core.enqueueCapturedPostview(params, request, postviewId, flippedPostview)
                }
                finally
                {
                    // Releases the copy after the fallback enqueue.
                    flippedPostview?.release()
                }
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    /**
     * Called before start capturing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult = if (this.isEnabled)
    {
        // Adds the same unit name that is passed to OPSimpleFeatureCamera, only while the feature
        // is enabled. Otherwise NONE is returned and the set is left unchanged.
        selectedUnit.add("PictureMirror")
        OperationResult.SUCCEEDED
    }
    else
        OperationResult.NONE


    /**
     * Called before start capturing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
    {
        // The key is written on every capture request, 1 when enabled and 0 otherwise, so the
        // disabled state is sent explicitly. SUCCEEDED is returned in both cases.
        captureRequestBuilder.set(KEY_IS_PICTURE_MIRROR_ENABLED, if (this.isEnabled) 1 else 0)
        return OperationResult.SUCCEEDED
    }


    /**
     * Called before starting processing units.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult = if (this.isEnabled)
    {
        // Adds the same unit name as the capture-decision step, again only when enabled.
        processingUnit.add("PictureMirror")
        OperationResult.SUCCEEDED
    }
    else
        OperationResult.NONE


    /**
     * Called before creating preview capture requests.
     */
    @AccessOnCameraDeviceThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
    {
        // Preview requests carry the same key value as capture requests, so preview and capture
        // agree on the mirror state.
        captureRequestBuilder.set(KEY_IS_PICTURE_MIRROR_ENABLED, if (this.isEnabled) 1 else 0)
        return OperationResult.SUCCEEDED
    }


    /**
     * Check this camera interface can be supported at current state or not.
     * @return Whether this camera interface can be supported at current state or not.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean
    {
        // Every state is reported as supported. Which cameras receive this interface is decided in
        // Builder.build by camera type and facing.
        return true
    }
}
