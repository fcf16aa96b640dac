/*
 * Submits a prepared list of preview capture requests for one PreviewParams, packaged as a
 * callable step. It stops with a drop notice when the params are no longer current or their extras
 * mark the capture session as closed. Otherwise it may dump the requests and records in the extras
 * that the first request was sent. It then sends through the wrapper hook and, if that hook
 * allows, onSendPreviewRequest, reporting PREVIEW_ERROR on failure only while the params are still
 * current.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult

internal class SendPreviewRequestAction(
    private val impl: Camera2CoreImpl,
    private val params: Camera.PreviewParams,
    private val captureCallback: CameraCaptureSession.CaptureCallback,
    private val captureRequests: List<CaptureRequest>,
    private val device: CameraDevice,
    private val captureSession: CameraCaptureSession,
    private val captureRequestBuilder: CaptureRequestBuilder,
    private val isSingleCapture: Boolean,
) : () -> Unit {

    override fun invoke() {
        // check preview parameters
        if (!impl.isCurrentPreviewParams(params) || params.extras[Camera2CoreImpl.EXTRA_IS_CAPTURE_SESSION_CLOSED] == true) {
            Log.w(impl.TAG, "sendPreviewRequest() - Sending request after closing session")
            if (captureCallback is DroppableCaptureCallback) {
                // Only a DroppableCaptureCallback has onDropped, so a plain CaptureCallback gets
                // no notice here.
                impl.captureCallbackThread.dispatcher.post { (captureCallback as DroppableCaptureCallback).onDropped() }
            }
            return
        }

        // dump
        if (Camera2Core.FEATURE_DUMP_PREVIEW_CAPTURE_REQUEST.isTrue) {
            Log.d(impl.TAG, "sendPreviewRequest() - Dump preview request(s)")
            var i = 0
            val count = captureRequests.size
            while (i < count) {
                captureRequests[i].dump(impl.rawId, 1)
                ++i
            }
        }

        // mark first preview request as sent
        if (!params.extras.contains(Camera2CoreImpl.EXTRA_IS_FIRST_PREVIEW_REQUEST_SENT)) {
            Log.d(impl.TAG, "sendPreviewRequest() - Send first preview request")
            params.extras[Camera2CoreImpl.EXTRA_IS_FIRST_PREVIEW_REQUEST_SENT] = true
        }

        // send request
        var sendingResult = impl.onSendPreviewRequestByWrappers(device, captureSession,
            params, captureRequestBuilder, captureRequests, captureCallback, isSingleCapture)
        try {
            // NONE and SUCCEEDED both let the send go on, with the wrapper result handed to
            // onSendPreviewRequest, whose own result replaces it. Any other wrapper result skips
            // the real send.
            when (sendingResult) {
                OperationResult.NONE,
                OperationResult.SUCCEEDED -> {
                    sendingResult = impl.onSendPreviewRequest(device, captureSession, params, sendingResult,
                        captureRequestBuilder, captureRequests, captureCallback, isSingleCapture)
                    if (sendingResult != OperationResult.SUCCEEDED) {
                        Log.e(impl.TAG, "sendPreviewRequest() - Failed to send capture request")
                        // notify error
                        if (impl.isCurrentPreviewParams(params)) {
                            impl.notifyError(Camera.Error.PREVIEW_ERROR)
                        }
                    }
                }
                else -> {
                    Log.e(impl.TAG, "sendPreviewRequest() - Failed to send capture request by wrappers")
                    if (impl.isCurrentPreviewParams(params)) {
                        impl.notifyError(Camera.Error.PREVIEW_ERROR)
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e(impl.TAG, "sendPreviewRequest() - Failed to send capture request", e)
            // notify error
            if (impl.isCurrentPreviewParams(params)) {
                impl.notifyError(Camera.Error.PREVIEW_ERROR)
            }
        }
    }
}
