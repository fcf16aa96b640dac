/*
 * Defers enqueueSubPictureFrameCaptureComplete for the stored params and capture result, writing
 * its return value into the shared ref so it can be read once the block runs.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.next.hardware.Camera
import kotlin.jvm.functions.Function0

internal class EnqueueSubPictureFrameCaptureCompleteLambda(private val ref: SimpleRef<Any>, private val camera: OPRtbMultiFrameCamera, private val params: Camera.CaptureParams, private val result: TotalCaptureResult) : Function0<Unit> {
    override fun invoke() {
        ref.set(camera.enqueueSubPictureFrameCaptureComplete(params, result))
    }
}
