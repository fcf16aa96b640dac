/*
 * Applies the Lemonades feature values through a new FeatureInitializer, then logs the elapsed
 * milliseconds and the count the initializer reports.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log

/**
 * Initialize feature for Lemonades.
 */
fun initializeLemonadesFeatures() {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    initializer.set("DeviceStateManagerImpl.IsFlashTemperatureSupported", true)
    initializer.set("Filter.IsNightCityAndNorthCaliforniaEnabled", true)
    initializer.set("FloatingButtonUI.CheckFocusStateOfUWCamera", false)
    // Passed as a Double literal, unlike the Boolean values around it, so the value's type differs
    // from its neighbours even though the key follows the same Class.Property form.
    initializer.set("FloatingButtonUI.HighConfidenceThreshold", 0.865)
    initializer.set("LocationManager.CheckGcj02IsUsed", false)
    initializer.set("NightCaptureMode.IsFilterEnabled", true)
    initializer.set("ObjectTracking.IsEnabled", true)
    initializer.set("VideoCaptureMode.EnableBackCameraFaceDetection", true)
    initializer.set("LensStainDetection.IsEnabled", false)
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
