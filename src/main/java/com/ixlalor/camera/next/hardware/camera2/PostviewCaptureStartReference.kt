package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CaptureRequest
import com.ixlalor.camera.next.hardware.Camera

/**
 * Reference to Camera2CoreImpl.enqueuePostviewFrameCaptureStart().
 */
internal class PostviewCaptureStartReference(private val core: Camera2CoreImpl) : (Camera.CaptureParams, CaptureRequest, Long) -> Boolean
{
    // Operator implementations.
    override fun invoke(params: Camera.CaptureParams, request: CaptureRequest, timestamp: Long) =
            this.core.enqueuePostviewFrameCaptureStart(params, request, timestamp)
}
