/*
 * Sets seven Kebab feature keys on a new FeatureInitializer, then logs how long that took and how
 * many features the initializer reports.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log

/**
 * Initialize feature for Kebab.
 */
fun initializeKebabFeatures() {
    val initializer = FeatureInitializer()
    // startTime is read after the initializer is built, so the logged duration covers only the set
    // calls.
    val startTime = System.currentTimeMillis()
    initializer.set("DeviceStateManagerImpl.IsFlashTemperatureSupported", true)
    initializer.set("FloatingButtonUI.CheckFocusStateOfUWCamera", false)
    initializer.set("MorphoPanoramaCamera.UseHighQualityStitchingEffect", true)
    initializer.set("ObjectTracking.IsEnabled", true)
    initializer.set("ScreenFlashPresenter.CutoutArea", "0 0 1080 130")
    initializer.set("VideoCaptureMode.Disable4KHis", false)
    initializer.set("VideoCaptureMode.EnableBackCameraFaceDetection", true)
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
