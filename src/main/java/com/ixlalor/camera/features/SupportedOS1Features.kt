/*
 * Holds three SupportedOS1 initializers, each with its own FeatureInitializer.
 * initializeSupportedOSFeatures runs the base one and runs the audio-zoom one only when the device
 * reports surround recording; the third is a Lemonadep variant. Each sets a few keys and then logs
 * the elapsed time and count.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log

/**
 * Initialize features of SupportedOS1.
 */
fun initializeSupportedOS1Features() {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    initializer.set("PhotoSavingTask.UsingContentResolverOutputStreamSaving", true)
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}

fun initializeSupportedOS1OzoZoomFeatures() {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    // The two camcorder keys get opposite values, true for AlliesNormalCamcorderImpl and false for
    // OPNormalCamcorder, and the Lemonadep variant repeats this same pair.
    initializer.set("AlliesNormalCamcorderImpl.EnableOzoAudioZoom", true)
    initializer.set("OPNormalCamcorder.EnableOzoAudioZoom", false)
    initializer.set("OPNormalCamcorder.OzoAudioFocusWidth", 60.0)
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}

fun initializeSupportedOS1LemonadepFeatures() {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    initializer.set("AlliesNormalCamcorderImpl.EnableOzoAudioZoom", true)
    initializer.set("OPNormalCamcorder.EnableOzoAudioZoom", false)
    initializer.set("ScreenFlashPresenter.CutoutArea", "0 0 1440 150")
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
