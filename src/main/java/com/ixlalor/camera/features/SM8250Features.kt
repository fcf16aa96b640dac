/*
 * Sets SM8250 camera defaults on a new FeatureInitializer and then logs the time and count. It
 * shares the bitrate table and the last-frame estimate keys with SM7250 but has different session
 * types and a different lens-wait count.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log

/**
 * Initialize features of device with Qualcomm SM8250 SoC.
 */
fun initializeSM8250Features() {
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
    initializer.set("Camera2Core.MaxMultiFrameShutterCapturingDuration", 110)
    initializer.set("Camera2Core.MaxSingleFrameShutterCapturingDuration", 10)
    // DefaultFrameInterval 40 and Padding -400 are the same values that SM7250 sets.
    initializer.set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.DefaultFrameInterval", 40)
    // Among the SoC initializers here, only this one sets EnableByDefault; SM7250 and SM8150 do
    // not set that key at all.
    initializer.set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.EnableByDefault", true)
    initializer.set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.Padding", -400)
    initializer.set("OPNormalCamcorder.EisSessionType", 0xF01C)
    // 0x3F01C needs more than 16 bits but still fits in an Int, whereas SM7250 passes 0xF01C for
    // the same key.
    initializer.set("OPNormalCamcorder.SessionTypeCaptureRate60fps", 0x3F01C)
    initializer.set("OPSatControlCamera.LensTypeWaitingCount", 11)
    initializer.set("SlowMotionCaptureMode.TargetResolutions.120FPS", "")
    initializer.set("SlowMotionCaptureMode.TargetResolutions.240FPS", "1920x1080")
    // These are the same Double zoom limits as in SM7250, with the 4K60 limit lower at 8.0.
    initializer.set("VideoCaptureMode.LimitMaxZoom", 10.0)
    initializer.set("VideoCaptureMode.LimitMaxZoom4K60Fps", 8.0)
    initializer.set("VideoCaptureMode.UseMultiLensesInServiceMode", false)
    initializer.set("ZoomControl.EnableZoomAnimation", false)
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
