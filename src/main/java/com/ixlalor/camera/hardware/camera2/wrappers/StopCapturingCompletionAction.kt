/*
 * Second half of stopping a capture, posted to the camera device thread: it halts the session,
 * reports success for the stop handle, queues the sequence-complete step and schedules the close
 * of the capture action handle.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.abortCapturesSafely
import com.ixlalor.camera.next.hardware.camera2.stopRepeatingSafely

internal class StopCapturingCompletionAction(private val outer: StopCapturingAction) : () -> Unit {
    override fun invoke() {
        outer.captureSession.stopRepeatingSafely()
        if (MorphoPanoramaCameraImpl.FEATURE_IS_ABORT_CAPTURES_ENABLED.isTrue) {
            outer.captureSession.abortCapturesSafely()
        }
        // Success is reported only after the session has been told to stop repeating.
        outer.impl.core.completeStoppingCapturing(outer.handle, OperationResult.SUCCEEDED)
        outer.impl.core.enqueuePictureFrameCaptureSequenceComplete(outer.params)
        outer.impl.dispatcher.post(0, StopCapturingHandleCloser(outer.params.extras[MorphoPanoramaCameraImpl.EXTRA_CAPTURE_ACTION_HANDLE] as Handle?))
    }
}
