/*
 * Forwards camera2 callbacks for a still-picture request to the core as picture and postview
 * events. Callbacks are ignored once these params are no longer the core's current capture params.
 * Each event is either enqueued on the core at once or, when the slow-callback feature delay is
 * positive, posted to the core's dispatcher after that delay. For a single-request capture,
 * onCaptureStarted uses a flag in the params extras so that the first frame's start is reported
 * only once.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera

import java.util.ArrayList

internal class OnReadyToCaptureCaptureCallback(private val camera2CoreImpl: Camera2CoreImpl, internal val params: Camera.CaptureParams, private val captureRequests: ArrayList<CaptureRequest?>) : Camera2CoreImpl.InternalCaptureCallback() {
    /**
     * The core which sent the capture requests.
     */
    internal val core: Camera2CoreImpl
        get() = this.camera2CoreImpl

    /**
     * Counts onCaptureStarted calls where calledInternally is false; only the first of these is
     * checked against the already-sent flag.
     */
    private var numberOfReceivedHalCaptureStart: Int = 0

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        // A callback for a capture whose params are no longer current is dropped without any
        // event.
        if (camera2CoreImpl.isCurrentCaptureParams(params)) {
            val captureCallbackDelay = Camera2CoreImpl.FEATURE_SLOW_CAPTURE_CALLBACK_STATE_DELAY.getLong()
            // A delay of zero or less means no simulation, so the event is enqueued directly;
            // otherwise it is posted after that many milliseconds.
            if (captureCallbackDelay <= 0) {
                camera2CoreImpl.enqueuePictureFrameCaptureComplete(params, result)
            } else {
                Log.w(camera2CoreImpl.TAG, "onCaptureCompleted() - Simulate capture complete delay (picture): " + captureCallbackDelay + " ms")
                camera2CoreImpl.dispatcher.post(captureCallbackDelay, PictureCompletedDelay(this, result))
            }
        }
    }

    override fun onCaptureSequenceCompleted(session: CameraCaptureSession, sequenceId: Int, frameNumber: Long) {
        if (camera2CoreImpl.isCurrentCaptureParams(params)) {
            val captureCallbackDelay = Camera2CoreImpl.FEATURE_SLOW_CAPTURE_CALLBACK_STATE_DELAY.getLong()
            if (captureCallbackDelay <= 0) {
                camera2CoreImpl.enqueuePictureFrameCaptureSequenceComplete(params)
            } else {
                Log.w(camera2CoreImpl.TAG, "onCaptureCompleted() - Simulate capture sequence complete delay (picture): $captureCallbackDelay ms")
                camera2CoreImpl.dispatcher.post(captureCallbackDelay, SequenceCompletedDelay(this))
            }
        }
    }

    override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long, calledInternally: Boolean) {
        if (camera2CoreImpl.isCurrentCaptureParams(params)) {
            if (!calledInternally) {
                ++numberOfReceivedHalCaptureStart
            }
            // Applies only to one request not captured through the wrapper. For example, an
            // internal start sets the flag first, so the first non-internal start then finds the
            // flag set and returns; any later start just sets the flag again.
            if (params.extras.get(Camera2CoreImpl.EXTRA_IS_CAPTURING_BY_WRAPPER) != true && captureRequests.size == 1) {
                if (!calledInternally && numberOfReceivedHalCaptureStart == 1
                        && params.extras.get(Camera2CoreImpl.EXTRA_IS_FIRST_FRAME_CAPTURE_START_SENT) == true) {
                    Log.w(camera2CoreImpl.TAG, "onCaptureStarted() - Already sent first capture start")
                    return
                }
                params.extras.set(Camera2CoreImpl.EXTRA_IS_FIRST_FRAME_CAPTURE_START_SENT, true)
            }
            @Suppress("UNCHECKED_CAST")
            val outputStreams = request.tag as? Array<OutputStreamInfo>
            if (outputStreams != null) {
                var hasPostview = false
                run {
                    for (outputStream in outputStreams) {
                        // Any YUV preview or postview output means a postview start is enqueued
                        // ahead of the picture start.
                        if (outputStream.isYuvPreview || outputStream.isYuvPostview) {
                            hasPostview = true
                            break
                        }
                    }
                }
                val captureCallbackDelay = Camera2CoreImpl.FEATURE_SLOW_CAPTURE_CALLBACK_STATE_DELAY.getLong()
                if (hasPostview) {
                    if (captureCallbackDelay <= 0) {
                        camera2CoreImpl.enqueuePostviewFrameCaptureStart(params, request, timestamp)
                    } else {
                        Log.w(camera2CoreImpl.TAG, "onCaptureStarted() - Simulate capture start delay (postview): " + captureCallbackDelay + " ms")
                        camera2CoreImpl.dispatcher.post(captureCallbackDelay, params, request, timestamp, PostviewStartDelay(camera2CoreImpl))
                    }
                }
                if (captureCallbackDelay <= 0) {
                    camera2CoreImpl.enqueuePictureFrameCaptureStart(params, request, timestamp)
                } else {
                    Log.w(camera2CoreImpl.TAG, "onCaptureStarted() - Simulate capture start delay (picture): " + captureCallbackDelay + " ms")
                    camera2CoreImpl.dispatcher.post(captureCallbackDelay, PictureStartDelay(this, request, timestamp))
                }
            }
        }
    }

}
