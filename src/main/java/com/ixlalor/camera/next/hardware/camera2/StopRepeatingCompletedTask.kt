/*
 * Stops the repeating request on a capture session through stopRepeatingSafely, and can surround
 * the call with profiling checkpoints.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession

class StopRepeatingCompletedTask(
    private val captureSession: CameraCaptureSession,
    private val camera2Core: Camera2CoreImpl
) : () -> Unit {
    override fun invoke() {
        // mark start of stopping repeating request when profiling
        if (Camera2CoreImpl.FEATURE_PROFILE_STOP_REPEATING.isTrue) {
            camera2Core.stopRepeatingStartPerfCheckPoint.check()
        }

        captureSession.stopRepeatingSafely()

        // When profiling is on, the end checkpoint logs the time elapsed since the start
        // checkpoint taken before the stop call.
        if (Camera2CoreImpl.FEATURE_PROFILE_STOP_REPEATING.isTrue) {
            camera2Core.stopRepeatingEndPerfCheckPoint.check { checkPoint ->
                checkPoint.logDuration(camera2Core.TAG, camera2Core.stopRepeatingStartPerfCheckPoint)
            }
        }
    }
}
