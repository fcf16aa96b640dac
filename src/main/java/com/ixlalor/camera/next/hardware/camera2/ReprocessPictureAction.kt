/*
 * Feeds a previously captured picture back into the camera for reprocessing, packaged as a
 * callable step. It checks that the capture is still current, copies the shared picture into a
 * free buffer taken from the input ImageWriter, then submits the reprocess request on the capture
 * session. Each capture event is first recorded with Camera2CoreImpl under FLAG_REPROCESS and then
 * forwarded to the optional DroppableCaptureCallback. Whenever the picture cannot be sent,
 * onDropped is posted to impl's dispatcher instead of any error being raised.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageWriter
import com.ixlalor.camera.next.media.copyTo

internal class ReprocessPictureAction(
    private val impl: Camera2CoreImpl,
    private val params: Camera.CaptureParams,
    private val captureCallback: DroppableCaptureCallback?,
    private val sharedInputPicture: Image,
    private val inputImageWriter: ImageWriter,
    private val captureSession: CameraCaptureSession,
    private val request: CaptureRequest
) : () -> Unit {

    /**
     * Every path out of invoke releases sharedInputPicture exactly once, either in an early-return
     * branch or in the finally around the copy.
     */
    override fun invoke() {
        // check whether capture has been stopped
        if (!impl.isCurrentCaptureParams(params)) {
            Log.w(impl.TAG, "reprocessPicture() - Capture has been stopped")
            // The drop notice is posted to impl.dispatcher rather than called here, and a null
            // captureCallback means no one is told.
            captureCallback?.let { impl.dispatcher.post(it::onDropped) }
            // release captured picture
            sharedInputPicture.release()
            return
        }

        // get input image buffer
        Log.w(impl.TAG, "reprocessPicture() - Dequeue input buffer [start]")
        // A null result ends this reprocess as a drop, with no retry or wait.
        val inputImage = inputImageWriter.tryDequeueFreeImage()
        if (inputImage == null) {
            Log.e(impl.TAG, "reprocessPicture() - Failed to dequeue input buffer")
            captureCallback?.let { impl.dispatcher.post(it::onDropped) }
            // release captured picture
            sharedInputPicture.release()
            return
        }
        Log.w(impl.TAG, "reprocessPicture() - Dequeue input buffer [end]")

        // enqueue inputImage to input ImageWriter
        try {
            // The inner finally releases the dequeued input image even when copyTo throws. After
            // that, the outer catch posts onDropped and the outer finally releases the shared
            // picture, so both buffers are released before the capture is sent.
            try {
                sharedInputPicture.copyTo(inputImage)
            } finally {
                // release input image
                inputImage.release()
            }
        } catch (e: Throwable) {
            Log.e(impl.TAG, "reprocessPicture() - Failed to enqueue input buffer", e)
            captureCallback?.let { impl.dispatcher.post(it::onDropped) }
            // Returning from inside catch still runs the outer finally, so the shared picture is
            // released on this path too.
            return
        } finally {
            // release captured picture
            sharedInputPicture.release()
        }

        // send capture to input ImageWriter surface
        try {
            Log.w(impl.TAG, "reprocessPicture() - Capture")
            // CameraCaptureSession.capture can throw, for example once the session is closed, and
            // the catch below turns that into a drop. All callbacks of this request arrive on the
            // handler of captureCallbackThread.
            captureSession.capture(
                request,
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureStarted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        timestamp: Long,
                        frameNumber: Long
                    ) {
                        // A delay above zero moves both the state update and the client callback
                        // onto impl.dispatcher, that many milliseconds later. For example, 300
                        // posts both together 300 ms later, still with impl's update ahead of the
                        // client call. Zero or below runs both at once on the callback thread.
                        val stateDelay = Camera2CoreImpl.FEATURE_SLOW_CAPTURE_CALLBACK_STATE_DELAY.getLong()
                        if (stateDelay > 0) {
                            Log.w(impl.TAG, "onCaptureCompleted() - Simulate reprocessing capture start delay: $stateDelay ms")
                            impl.dispatcher.post(stateDelay) {
                                impl.enqueuePictureFrameCaptureStart(
                                    params,
                                    request,
                                    timestamp,
                                    Camera2Core.FLAG_REPROCESS
                                )
                                if (captureCallback != null) {
                                    captureCallback.onCaptureStarted(
                                        session,
                                        request,
                                        timestamp,
                                        frameNumber
                                    )
                                }
                            }
                        } else {
                            impl.enqueuePictureFrameCaptureStart(params, request, timestamp, Camera2Core.FLAG_REPROCESS)
                            if (captureCallback != null) {
                                captureCallback.onCaptureStarted(
                                    session,
                                    request,
                                    timestamp,
                                    frameNumber
                                )
                            }
                        }
                    }

                    override fun onCaptureCompleted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        result: TotalCaptureResult
                    ) {
                        // Same delay rule as onCaptureStarted, and the TotalCaptureResult reaches
                        // impl before the client sees it.
                        val stateDelay = Camera2CoreImpl.FEATURE_SLOW_CAPTURE_CALLBACK_STATE_DELAY.getLong()
                        if (stateDelay > 0) {
                            Log.w(impl.TAG, "onCaptureCompleted() - Simulate reprocessing capture complete delay: $stateDelay ms")
                            impl.dispatcher.post(stateDelay) {
                                impl.enqueuePictureFrameCaptureComplete(params, result, Camera2Core.FLAG_REPROCESS)
                                if (captureCallback != null) {
                                    captureCallback.onCaptureCompleted(session, request, result)
                                }
                            }
                        } else {
                            impl.enqueuePictureFrameCaptureComplete(params, result, Camera2Core.FLAG_REPROCESS)
                            if (captureCallback != null) {
                                captureCallback.onCaptureCompleted(session, request, result)
                            }
                        }
                    }

                    override fun onCaptureSequenceCompleted(
                        session: CameraCaptureSession,
                        sequenceId: Int,
                        frameNumber: Long
                    ) {
                        // Sequence completion is recorded with only params and FLAG_REPROCESS. The
                        // sequenceId and frameNumber go to the client callback alone.
                        val stateDelay = Camera2CoreImpl.FEATURE_SLOW_CAPTURE_CALLBACK_STATE_DELAY.getLong()
                        if (stateDelay > 0) {
                            Log.w(impl.TAG, "onCaptureCompleted() - Simulate reprocessing capture sequence complete delay: $stateDelay ms")
                            impl.dispatcher.post(stateDelay) {
                                impl.enqueuePictureFrameCaptureSequenceComplete(
                                    params,
                                    Camera2Core.FLAG_REPROCESS
                                )
                                if (captureCallback != null) {
                                    captureCallback.onCaptureSequenceCompleted(
                                        session,
                                        sequenceId,
                                        frameNumber
                                    )
                                }
                            }
                        } else {
                            impl.enqueuePictureFrameCaptureSequenceComplete(params, Camera2Core.FLAG_REPROCESS)
                            if (captureCallback != null) {
                                captureCallback.onCaptureSequenceCompleted(
                                    session,
                                    sequenceId,
                                    frameNumber
                                )
                            }
                        }
                    }

                    // Failures are only forwarded. Impl gets no enqueue call for a failed
                    // reprocess, and no delay applies.
                    override fun onCaptureFailed(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        failure: CaptureFailure
                    ) {
                        if (captureCallback != null) {
                            captureCallback.onCaptureFailed(session, request, failure)
                        }
                    }
                },
                impl.captureCallbackThread.dispatcher.handler
            )
        } catch (e: Throwable) {
            // When capture throws, the request was not submitted, so this drop notice is the only
            // signal the client gets.
            Log.e(impl.TAG, "reprocessPicture() - Failed to capture", e)
            captureCallback?.let { impl.dispatcher.post(it::onDropped) }
        }
    }
}
