/*
 * Defers a call to enqueueCapturedSubPictureFrame with the stored params, role and image, putting
 * whatever it returns into the shared ref so the caller can read it after the block has run.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image
import kotlin.jvm.functions.Function0

internal class EnqueueCapturedSubPictureFrameLambda(private val ref: SimpleRef<Any>, private val camera: OPRtbMultiFrameCamera, private val params: Camera.CaptureParams, private val subFrameRole: Int, private val subFrame: Image) : Function0<Unit> {
    override fun invoke() {
        ref.set(camera.enqueueCapturedSubPictureFrame(params, subFrameRole, subFrame))
    }
}
