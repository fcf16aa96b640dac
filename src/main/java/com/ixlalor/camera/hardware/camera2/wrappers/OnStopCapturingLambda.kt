/*
 * Closes both handles held in captureInfo: first the sub-frame capturing handle, then the
 * processing input frame handle.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.close
import kotlin.jvm.functions.Function0

internal class OnStopCapturingLambda(private val captureInfo: OPRtbMultiFrameCamera.CaptureInfo) : Function0<Unit> {
    override fun invoke() {
        captureInfo.subFrameCapturingHandle.close()
        captureInfo.addProcessingInputFrameHandle.close()
    }
}
