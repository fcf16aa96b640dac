/*
 * Sets a 0.052 resolution-selection accuracy, a 3840x2160 default back video size for normal and
 * time-lapse recording, six expected cameras, and quick video recording off.
 */
package com.ixlalor.camera.features

internal fun initialize18821Features() {
    initializeFeatures {
        it.set("AbstractPhotoCaptureMode.AccuracyOfPhotoResolutionSelect", 0.052)
        it.set("NormalCamcorder.DefaultVideoSize.Back", "3840x2160")
        it.set("OPCameraManager.ExpectedCameraCount", 6)
        it.set("PhotoCaptureMode.QuickVideoRecordingEnabled", false)
        it.set("TimeLapseCamcorderImpl.DefaultVideoSize.Back", "3840x2160")
    }
}
