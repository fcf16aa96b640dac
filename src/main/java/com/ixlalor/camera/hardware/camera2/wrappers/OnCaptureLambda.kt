/*
 * Starts the multi-frame capture action on the camera's core and keeps the returned handle in
 * captureInfo, so stopping capture can close it later.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import kotlin.jvm.functions.Function0

internal class OnCaptureLambda(private val captureInfo: OPRtbMultiFrameCamera.CaptureInfo, private val camera: OPRtbMultiFrameCamera) : Function0<Unit> {
    override fun invoke() {
        captureInfo.subFrameCapturingHandle = (camera.core as Camera2Core).performCaptureAction("Capture multi frames")
    }
}
