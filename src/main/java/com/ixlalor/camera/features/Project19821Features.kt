/*
 * Enables high-quality panorama stitching, expects six cameras and turns video HDR off.
 */
package com.ixlalor.camera.features

internal fun initialize19821Features() {
    initializeFeatures {
        it.set("MorphoPanoramaCamera.UseHighQualityStitchingEffect", true)
        it.set("OPCameraManager.ExpectedCameraCount", 6)
        it.set("OPHdrCamcorder.EnableVideoHdr", false)
    }
}
