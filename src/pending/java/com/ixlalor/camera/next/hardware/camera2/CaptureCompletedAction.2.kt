package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.TotalCaptureResult

/**
 * Enqueues the "picture frame capture completed" event.
 */
private class CaptureCompletedAction(private val callback: ReadyToCaptureCallback, private val result: TotalCaptureResult) : () -> Unit
{
    // Operator implementations.
    override fun invoke() = this.callback.core.enqueuePictureFrameCaptureComplete(this.callback.params, this.result)
}
