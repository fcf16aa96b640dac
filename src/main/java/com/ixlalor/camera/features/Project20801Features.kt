/*
 * Enables high-quality panorama stitching, expects eight cameras, and sets
 * PhotoCaptureMode.UseFullSizeFrontCameraOnly to true.
 */
package com.ixlalor.camera.features

internal fun initialize20801Features() {
    initializeFeatures {
        it.set("MorphoPanoramaCamera.UseHighQualityStitchingEffect", true)
        it.set("OPCameraManager.ExpectedCameraCount", 8)
        it.set("PhotoCaptureMode.UseFullSizeFrontCameraOnly", true)
    }
}
