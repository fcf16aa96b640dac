/*
 * Sets SM8150 camera defaults on a new FeatureInitializer and then logs the elapsed time and
 * count. It uses the same eight recording bitrates as the other SoC initializers, plus its own
 * session types, timeouts and lens-wait count.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log

/**
 * Initialize features of device with Qualcomm SM8150 SoC.
 */
fun initializeSM8150Features() {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    initializer.set("Camcorder.HevcBitrate1080P30Fps", 10_000_000)
    initializer.set("Camcorder.HevcBitrate1080P60Fps", 15_000_000)
    initializer.set("Camcorder.HevcBitrate4K30Fps", 26_000_000)
    initializer.set("Camcorder.HevcBitrate4K60Fps", 40_000_000)
    initializer.set("Camcorder.H264Bitrate1080P30Fps", 20_000_000)
    initializer.set("Camcorder.H264Bitrate1080P60Fps", 25_000_000)
    initializer.set("Camcorder.H264Bitrate4K30Fps", 42_000_000)
    initializer.set("Camcorder.H264Bitrate4K60Fps", 80_000_000)
    initializer.set("Camera2Core.PreviewReceivingTimeoutMillis", 100)
    initializer.set("MorphoPanoramaCamera.IsAboutCapturesEnabled", true)
    // A delay of zero is passed explicitly rather than left unset.
    initializer.set("OPCamcorder.StopRepeatingWhenClosingCaptureSessionDelay", 0)
    initializer.set("OPHyperImageStabilizationCamera.SessionType", 0x8115)
    // 26000 is passed as an Int, and the key does not state its unit.
    initializer.set("OPNightCamera.EstimatedTimeTripod", 26000)
    initializer.set("OPNormalCamcorder.EisSessionType", 0x8113)
    initializer.set("OPNormalCamcorder.SessionTypeCaptureRate60fps", 0xF010)
    // This value is 8, against 16 for SM7250 and 11 for SM8250, because each SoC function sets its
    // own.
    initializer.set("OPSatControlCamera.LensTypeWaitingCount", 8)
    // Same key and value as in initializeSupportedOS1Features.
    initializer.set("PhotoSavingTask.UsingContentResolverOutputStreamSaving", true)
    initializer.set("SlowMotionCaptureMode.TargetResolutions.120FPS", "")
    initializer.set("SlowMotionCaptureMode.TargetResolutions.240FPS", "1920x1080")
    initializer.set("ZoomControl.EnableZoomAnimation", false)
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
