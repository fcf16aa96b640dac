/*
 * Delivers one completed preview capture, with its parameters, request, total result and extras,
 * to each PreviewResultHandler it is invoked with.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewResultHandler

private class ForwardPreviewCaptureCompleted(
    private val params: Camera.PreviewParams,
    private val request: CaptureRequest,
    private val result: TotalCaptureResult,
    private val state: Camera.Extras
) : (PreviewResultHandler) -> Boolean
{
    // Operator implementations.
    override fun invoke(handler: PreviewResultHandler): Boolean
    {
        handler.onPreviewCaptureCompleted(this.params, this.request, this.result, this.state)
        // Always returns true, unlike PrepareStartingPreviewAction, which returns false on
        // failure.
        return true
    }
}
