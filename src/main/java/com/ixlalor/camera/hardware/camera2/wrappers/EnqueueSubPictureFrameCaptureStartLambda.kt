/*
 * Defers enqueueSubPictureFrameCaptureStart with the stored params, request and timestamp; the
 * return value goes into the shared ref, where the caller reads it after the block has run.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CaptureRequest
import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.next.hardware.Camera
import kotlin.jvm.functions.Function0

internal class EnqueueSubPictureFrameCaptureStartLambda(private val ref: SimpleRef<Any>, private val camera: OPRtbMultiFrameCamera, private val params: Camera.CaptureParams, private val request: CaptureRequest, private val timestamp: Long) : Function0<Unit> {
    override fun invoke() {
        ref.set(camera.enqueueSubPictureFrameCaptureStart(params, request, timestamp))
    }
}
