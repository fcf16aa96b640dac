package com.ixlalor.camera.hardware.camera2.wrappers

import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.camera.next.media.Image

/**
 * Camera wrapper interface to provide APIs for application to handle post-capture picture processing.
 */
interface AppPictureProcessingCaptureHandler : CameraWrapper<Camera2> {
    /**
     * Estimate memory used during picture processing.
     * @param params Parameters of capturing.
     * @param availableStreams Available streams information.
     * @param estimatedBytesRef Receive estimated value.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // Default does nothing and leaves estimatedBytesRef untouched, so an implementation that
        // skips the override adds no memory estimate.
        return OperationResult.NONE
    }

    /**
     * Called after picture processing is completed or canceled.
     * @param captureParams Parameters of capturing.
     * @param processingId The ID of image processing task.
     * @param result Processing result.
     * @param extras Extra information.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, result: Int, extras: Bundle): OperationResult {
        // Runs for both completed and canceled processing, so an override must not assume a
        // processed picture was delivered.
        return OperationResult.NONE
    }

    /**
     * Called when need to request processing unit for picture processing on given captured picture.
     * @param captureParams Parameters of capturing.
     * @param index Index of picture.
     * @param processingId The ID of image processing task.
     * @param frame Captured picture.
     * @param processingParams Receive parameters for processing.
     * @param processingUnit Processing units used to process frames.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // Default requests no processing unit and leaves processingParams empty; override to pick
        // units for the frame at this index.
        return OperationResult.NONE
    }

    /**
     * Called when need to prepare additional source frames for picture processing unit.
     * @param captureParams Parameters of capturing.
     * @param index Index of picture.
     * @param processingId The ID of image processing task.
     * @param processingParams Receive parameters for processing.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, index: Int, processingId: String, processingParams: Bundle): OperationResult {
        // Default adds no extra source frames, so processing runs with only the captured picture
        // for this index.
        return OperationResult.NONE
    }

    /**
     * Called to notify that processed picture has been received.
     * @param captureParams Parameters of capturing.
     * @param processingId The ID of image processing task.
     * @param picture Processed picture.
     * @param extras Extra information.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, picture: Image?, extras: Bundle): OperationResult {
        // The picture may be null, so an override must check it before use.
        return OperationResult.NONE
    }

    /**
     * Called to verify whether the processed picture received is valid or not.
     * @param captureParams Parameters of capturing.
     * @param processingId The ID of image processing task.
     * @param picture Processed picture.
     * @param extras Extra information.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, picture: Image?, extras: Bundle): OperationResult {
        // Default returns NONE without inspecting the picture, which may also be null here.
        return OperationResult.NONE
    }

    /**
     * Overridden only to carry the dependency-thread annotation; it defers entirely to the base
     * binding.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super.onBind(wrappedCamera)
    }

    /**
     * Like onBind, it just delegates, so overrides should still call super to keep base unbinding.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super.onUnbind(wrappedCamera)
    }
}
