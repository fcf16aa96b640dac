package com.ixlalor.camera.next.hardware.camera2

/**
 * Enqueues the "picture frame capture sequence completed" event.
 */
internal class CaptureSequenceCompletedAction(private val callback: ReadyToCaptureCallback) : () -> Unit
{
    // Operator implementations.
    override fun invoke() { this.callback.core.enqueuePictureFrameCaptureSequenceComplete(this.callback.params) }
}
