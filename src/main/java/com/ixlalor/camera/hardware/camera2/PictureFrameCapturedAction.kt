/*
 * Sends one captured frame to the picture processing service. It first builds an IPC-capable input
 * frame from sharedFrame. It then creates the processing session if processingParams is given,
 * adds the frame with the capture result metadata, and finally requests processing if
 * processingInputFramesParams is given. Any failure stops the sequence and reports through
 * impl.notifyError.
 */
package com.ixlalor.camera.hardware.camera2

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.os.Parcelable
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.camera2.accessNativeCameraMetadata
import com.ixlalor.camera.next.media.IONImage
import com.ixlalor.camera.next.media.IPCImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.next.media.rootImage
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.threading.DispatcherPriority

internal class PictureFrameCapturedAction(val sharedFrame: Image, val pictureIndex: Int, val processingParams:Bundle?, val pictureId: String, val processingInputFramesParams: Bundle?, val processingInfo: OPCamera2CoreImpl.PictureProcessingInfo, val impl: OPCamera2CoreImpl, val flags: Int, val params: Camera.CaptureParams, val request: CaptureRequest, val result: TotalCaptureResult, val frame: Image, val localIndex: Int) : (IPictureProcessingService) -> Unit {

    override fun invoke(service: IPictureProcessingService) {
        // YUV_420_888 (35) frames are converted to NV21 (17) when the feature is enabled
        val inputFrame: IPCImage = if (OPCamera2CoreImpl.FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && sharedFrame.format == 35) {
            // The target keeps the source's size and timestamp, so a 4000x3000 YUV frame yields a
            // 4000x3000 NV21 shared-memory image.
            SharedMemoryImage(17, sharedFrame.width, sharedFrame.height, sharedFrame.timestamp).also {
                Log.v(impl.TAG, "onPictureFrameCaptured() - Convert frame [" + localIndex + "] to NV21 for picture [" + pictureIndex + "]")
                // On failure both images are released and the method returns before anything
                // reaches the service.
                if (!sharedFrame.tryConvertToNV21(it)) {
                    it.release()
                    sharedFrame.release()
                    Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to convert frame [" + localIndex + "] to NV21 for picture [" + pictureIndex + "]")
                    impl.notifyError(Camera.Error.UNKNOWN)
                    return
                }
            }
        } else {
            val inputFrame2 = sharedFrame
            // Either branch yields an input frame that is released separately from sharedFrame. An
            // IPC-capable frame gets shared ownership, and any other frame is wrapped in a new
            // SharedMemoryImage.
            if (inputFrame2 is IPCImage) {
                inputFrame2.shareOwnership()
            } else {
                SharedMemoryImage(sharedFrame)
            }
        }
        sharedFrame.release()
        if (processingParams != null) {
            Log.d(impl.TAG, "onPictureFrameCaptured() - Create processing '" + pictureId + "' for picture [" + pictureIndex + "]")
            val result = try {
                // A false return posts removal of pictureId from impl.picProcDeathNotifier on the
                // dispatcher. A thrown exception is logged and treated as failure without that
                // removal.
                if (service.createProcessing(pictureId, processingParams)) {
                    true
                } else {
                    Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to create processing")
                    impl.dispatcher.post(pictureId, RemoveBinderReference3(impl.picProcDeathNotifier))
                    false
                }
            } catch (ex: Throwable) {
                Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to create processing", ex)
                false
            }
            // A creation failure releases the input frame, reports BACKGROUND_SERVICE_ERROR and
            // skips adding the frame.
            if (!result) {
                inputFrame.release()
                impl.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
                return
            }
        }
        // The bundle comes from impl's pool and is returned in the finally block. That block also
        // releases the input frame whether adding succeeded, failed or threw.
        if (!impl.obtainBundle().let {
            val bundle = it
            try {
                Log.v(impl.TAG, "onPictureFrameCaptured() - Add frame [" + localIndex + "] for picture [" + pictureIndex + "]")
                var added = false
                result.accessNativeCameraMetadata {
                    bundle.putParcelable("CaptureResult", it as Parcelable)
                    // The service call is chosen by the root image's type. Shared memory uses
                    // addInputFrame, ION uses addIONInputFrame, and any other type counts as a
                    // failed add.
                    val rootInputFrame = inputFrame.rootImage
                    added = if (rootInputFrame is SharedMemoryImage) {
                        service.addInputFrame(pictureId, rootInputFrame, bundle)
                    } else if (rootInputFrame is IONImage) {
                        service.addIONInputFrame(pictureId, rootInputFrame, bundle)
                    } else {
                        false
                    }
                    if (!added) {
                        Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to add frame [" + localIndex + "] for picture [" + pictureIndex + "]")
                    }
                }
                return@let added
            } catch (ex: Throwable) {
                Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to add frame [" + localIndex + "] for picture [" + pictureIndex + "]", ex)
                return@let false
            } finally {
                impl.recycleBundle(bundle)
                inputFrame.release()
            }
        }) {
            impl.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            return
        }
        // Without processingInputFramesParams the method ends after adding the frame. With it, the
        // add-frame handle is closed and processing is requested.
        if (processingInputFramesParams != null) {
            // Closing processingInfo.addProcessingInputFrameHandle is queued on the dispatcher
            // with SEND priority rather than run here.
            impl.dispatcher.post(DispatcherPriority.SEND, 0, CloseHandleReference(processingInfo.addProcessingInputFrameHandle))
            Log.v(impl.TAG, "onPictureFrameCaptured() - Process frames for picture [" + pictureIndex + "]")
            val result = try {
                if (service.processInputFrames(pictureId, processingInputFramesParams)) {
                    true
                } else {
                    Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to process frames")
                    false
                }
            } catch (ex: Throwable) {
                Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to process frames", ex)
                false
            } finally {
                // processingInputFramesParams goes back to impl's bundle pool whether processing
                // succeeded, failed or threw.
                impl.recycleBundle(processingInputFramesParams)
            }
            if (!result) {
                impl.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            }
        }

    }
}
