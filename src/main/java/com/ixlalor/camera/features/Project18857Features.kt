/*
 * Sets six expected cameras and turns quick video recording off.
 */
package com.ixlalor.camera.features

internal fun initialize18857Features() {
    initializeFeatures {
        it.set("OPCameraManager.ExpectedCameraCount", 6)
        it.set("PhotoCaptureMode.QuickVideoRecordingEnabled", false)
    }
}
