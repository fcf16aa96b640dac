/*
 * Receives preview capture completions from a camera session and reposts them to the core's
 * dispatcher. Both checks run there when the runnable executes, and they drop completions that
 * arrive while preview is neither started nor starting.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.isPreviewStarted
import com.ixlalor.camera.next.hardware.isPreviewStarting

class PreviewCaptureCallback(
    private val camera2Core: Camera2CoreImpl,
    private val params: Camera.PreviewParams
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest,
                                    result: TotalCaptureResult) {
        // post runnable to dispatcher thread to handle
        camera2Core.dispatcher.post {
            // check whether preview started or not
            if (!camera2Core.isPreviewStarted && !camera2Core.isPreviewStarting)
                return@post
            // check callback
            if (camera2Core.previewCaptureCallback != this@PreviewCaptureCallback) {
                return@post
            }
            camera2Core.onPreviewCaptureCompleted(params, request, result)
        }
    }
}
