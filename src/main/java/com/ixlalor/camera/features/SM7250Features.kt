/*
 * Sets SoC-level camera defaults on one FeatureInitializer: recording bitrates, session types,
 * capture timing, temperature limits and zoom limits. The values are Int, Double, Boolean and
 * String, and Kotlin fixes each value's type by its literal, so 10.0 is passed as a Double where
 * 10 would be an Int. Keys take a Class.Property or Class.Group.Property form.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log

/**
 * Initialize features of device with Qualcomm SM7250 SoC.
 */
fun initializeSM7250Features() {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    initializer.set("BokehCaptureMode.DisableShotToShot", true)
    initializer.set("BokehCaptureMode.DefaultZoomIndex", 0)
    initializer.set("Burst.MaxPictureCount", 20)
    // Underscores only separate digits, so 10_000_000 is ten million; the eight bitrate values
    // here match those set by the SM8150 and SM8250 initializers.
    initializer.set("Camcorder.HevcBitrate1080P30Fps", 10_000_000)
    initializer.set("Camcorder.HevcBitrate1080P60Fps", 15_000_000)
    initializer.set("Camcorder.HevcBitrate4K30Fps", 26_000_000)
    initializer.set("Camcorder.HevcBitrate4K60Fps", 40_000_000)
    initializer.set("Camcorder.H264Bitrate1080P30Fps", 20_000_000)
    initializer.set("Camcorder.H264Bitrate1080P60Fps", 25_000_000)
    initializer.set("Camcorder.H264Bitrate4K30Fps", 42_000_000)
    initializer.set("Camcorder.H264Bitrate4K60Fps", 80_000_000)
    initializer.set("Camcorder.TimeoutPreviewCaptureComplete", 500)
    initializer.set("Camera2Core.MaxMultiFrameShutterCapturingDuration", 110)
    initializer.set("Camera2Core.MaxSingleFrameShutterCapturingDuration", 10)
    initializer.set("Camera2Core.ShortSideOfCopiedGLPreviewFrame", 540)
    initializer.set("FloatingButtonUI.CheckFocusStateOfUWCamera", false)
    initializer.set("GestureDetector.SlideDistanceRatioThreshold", 0.08)
    initializer.set("InfraredCameraBuilder.EnableInfraredCamera", false)
    initializer.set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.DefaultFrameInterval", 40)
    // A negative Int is passed as it stands; nothing here clamps it.
    initializer.set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.Padding", -400)
    initializer.set("OPFaceBeautyCamera.AlwaysApplyingFaceBeauty", true)
    initializer.set("OPFaceBeautyCamera.DisableInServiceMode", true)
    initializer.set("OPFaceSuperResolutionCamera.DisableInServiceMode", true)
    initializer.set("OPHdrCameraBuilder.DisableInServiceMode", true)
    // The product is evaluated to 6,291,456, whereas the other bitrates are written as decimal
    // literals.
    initializer.set("OPHighSpeedCamcorder.BitrateFor480Fps", 6 * 1024 * 1024)
    initializer.set("OPHyperImageStabilizationCamera.SessionType", 0xF017)
    initializer.set("OPMultiFrameBokehCamera.UseSyncPictureProcessing", true)
    // Only one package name is given in this string, although the key name is plural.
    initializer.set("OPNormalCamcorder.CallingPackagesToUseLiteMode", "com.google.android.youtube")
    initializer.set("OPNormalCamcorder.EisSessionType", 0xF01C)
    // 0x0000 is the Int zero.
    initializer.set("OPNormalCamcorder.SessionType4k60fps", 0x0000)
    initializer.set("OPNormalCamcorder.SessionTypeCaptureRate60fps", 0xF01C)
    initializer.set("OPNormalCamcorder.SessionTypeLiteMode", 0xA019)
    initializer.set("OPSatControlCamera.LensTypeWaitingCount", 16)
    initializer.set("PanoramaCaptureMode.MaxPhotoSide", 2400)
    initializer.set("PhotoCaptureController.HighTemperatureDisableCapture", 49) // 65534 - 65485 == 49
    initializer.set("PhotoCaptureController.HighTemperatureDisableCaptureWhenCharging", 46) // 65534 - 65488 == 46
    initializer.set("QuickSnapshot.IsEnabled", false)
    initializer.set("ScreenFlashPresenter.CutoutArea", "0 0 1100 130")
    // The 120FPS key gets an empty string while the 240FPS key gets one WIDTHxHEIGHT entry; how an
    // empty value is read is left to the code that reads the key.
    initializer.set("SlowMotionCaptureMode.TargetResolutions.120FPS", "")
    initializer.set("SlowMotionCaptureMode.TargetResolutions.240FPS", "1920x1080")
    initializer.set("VideoCaptureMode.Disable4KFilter", true)
    // Both are Double literals, and the 4K60 limit of 8.0 is lower than the general limit of 10.0.
    initializer.set("VideoCaptureMode.LimitMaxZoom", 10.0)
    initializer.set("VideoCaptureMode.LimitMaxZoom4K60Fps", 8.0)
    initializer.set("VideoCaptureMode.UseMultiLensesInServiceMode", false)
    initializer.set("ZoomControl.EnableZoomAnimation", false)
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
