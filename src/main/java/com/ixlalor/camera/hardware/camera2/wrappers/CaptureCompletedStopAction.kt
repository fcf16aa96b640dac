/*
 * Ends a capture session's activity when invoked: repeating requests always stop, and pending
 * captures are also aborted only while the abort feature flag is true.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import com.ixlalor.camera.next.hardware.camera2.abortCapturesSafely
import com.ixlalor.camera.next.hardware.camera2.stopRepeatingSafely

internal class CaptureCompletedStopAction(private val captureSession: CameraCaptureSession) : () -> Unit {
    override fun invoke() {
        captureSession.stopRepeatingSafely()
        if (MorphoPanoramaCameraImpl.FEATURE_IS_ABORT_CAPTURES_ENABLED.isTrue) {
            captureSession.abortCapturesSafely()
        }
    }
}
