/*
 * Applies the same three settings as the 19821 batch, plus enabling the slow-motion flash-mode
 * action item during capture.
 */
package com.ixlalor.camera.features

internal fun initialize19855Features() {
    initializeFeatures {
        it.set("MorphoPanoramaCamera.UseHighQualityStitchingEffect", true)
        it.set("OPCameraManager.ExpectedCameraCount", 6)
        it.set("OPHdrCamcorder.EnableVideoHdr", false)
        it.set("SlowMotionCaptureMode.EnableFlashModeActionItemWhenCapturing", true)
    }
}
