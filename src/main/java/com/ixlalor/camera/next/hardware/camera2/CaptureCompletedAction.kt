/*
 * Wraps a capture-completed notification as a function that passes the capture params and result
 * to a CaptureHandler and always returns true.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler

class CaptureCompletedAction(
    private val params: Camera.CaptureParams,
    private val result: OperationResult
) : (CaptureHandler) -> Boolean {
    override fun invoke(handler: CaptureHandler): Boolean {
        handler.onCaptureCompleted(params, result)
        return true
    }
}
