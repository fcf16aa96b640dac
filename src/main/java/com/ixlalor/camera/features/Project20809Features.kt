/*
 * Enables flash temperature support, object tracking, 4K HIS, back-camera face detection, panorama
 * stitching and the slow-motion flash item, turns off the UW focus check, and narrows the cutout
 * string.
 */
package com.ixlalor.camera.features

internal fun initialize20809Features() {
    initializeFeatures {
        it.set("DeviceStateManagerImpl.IsFlashTemperatureSupported", true)
        it.set("FloatingButtonUI.CheckFocusStateOfUWCamera", false)
        it.set("MorphoPanoramaCamera.UseHighQualityStitchingEffect", true)
        it.set("ObjectTracking.IsEnabled", true)
        // This is the same key as in the Alishan batch, with 1080 in place of 1100.
        it.set("ScreenFlashPresenter.CutoutArea", "0 0 1080 130")
        it.set("VideoCaptureMode.Disable4KHis", false)
        it.set("VideoCaptureMode.EnableBackCameraFaceDetection", true)
        it.set("SlowMotionCaptureMode.EnableFlashModeActionItemWhenCapturing", true)
    }
}
