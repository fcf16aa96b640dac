package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CaptureRequest

/**
 * Enqueues the "picture frame capture started" event.
 */
internal class CaptureStartedAction(
    private val callback: ReadyToCaptureCallback,
    private val request: CaptureRequest,
    private val timestamp: Long
) : () -> Unit
{
    // Operator implementations.
    override fun invoke() { this.callback.core.enqueuePictureFrameCaptureStart(this.callback.params, this.request, this.timestamp) }
}
