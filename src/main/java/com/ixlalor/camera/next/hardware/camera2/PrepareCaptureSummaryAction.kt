/*
 * Asks a CaptureHandler to add its data to a capture summary builder for a given device, params
 * and request. The handler's return value is discarded and true is always returned, so this action
 * never reports failure.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler

class PrepareCaptureSummaryAction(
    private val device: CameraDevice,
    private val params: Camera.CaptureParams,
    private val captureRequest: CaptureRequest,
    private val summaryBuilder: CaptureSummary.Builder
) : (CaptureHandler) -> Boolean {
    override fun invoke(handler: CaptureHandler): Boolean {
        return handler.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder).let { true }
    }
}
