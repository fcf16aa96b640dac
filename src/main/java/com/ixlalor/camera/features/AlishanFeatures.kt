/*
 * Registers one fixed batch of named settings for the Alishan hardware platform inside a single
 * initializeFeatures call. That call times the batch and logs how many set calls ran. Each key
 * follows a Component.Setting pattern, and the Kotlin type of each value picks the
 * FeatureInitializer overload, so Double arithmetic is converted with toInt() wherever an Int
 * should be stored.
 */
package com.ixlalor.camera.features

fun initializeAlishanFeatures() {
    initializeFeatures {
        // Camera2Core
        it.set("Camera2Core.MaxMultiFrameShutterCapturingDuration", 110)
        it.set("Camera2Core.MaxSingleFrameShutterCapturingDuration", 10)
        it.set("Camera2Core.ShortSideOfCopiedGLPreviewFrame", 60 * 9) // 540

        // BokehCaptureMode
        it.set("BokehCaptureMode.DisableShotToShot", true)

        // Burst
        it.set("Burst.MaxPictureCount", 20)

        // Camcorder
        it.set("Camcorder.H264Bitrate1080P30Fps", (50.0 * 2000.0 * 1000.0 / 5).toInt())
        it.set("Camcorder.H264Bitrate1080P60Fps", (50.0 * 2500.0 * 1000.0 / 5).toInt())
        // The 4K entries divide by 2.5 instead of 5, giving 42,000,000 for 30 fps and 80,000,000
        // for 60 fps, both well within Int range.
        it.set("Camcorder.H264Bitrate4K30Fps", (50.0 * 2100.0 * 1000.0 / 2.5).toInt())
        it.set("Camcorder.H264Bitrate4K60Fps", (50.0 * 4000.0 * 1000.0 / 2.5).toInt())
        // The HEVC entries use larger divisors than the matching H264 entries: 1080P gives
        // 10,000,000 and 15,000,000, and 4K gives 26,000,000 and 40,000,000.
        it.set("Camcorder.HevcBitrate1080P30Fps", (50.0 * 2000.0 * 1000.0 / 10).toInt())
        it.set("Camcorder.HevcBitrate1080P60Fps", (50.0 * 3000.0 * 1000.0 / 10).toInt())
        it.set("Camcorder.HevcBitrate4K30Fps", (50.0 * 2600.0 * 1000.0 / 5).toInt())
        it.set("Camcorder.HevcBitrate4K60Fps", (50.0 * 4000.0 * 1000.0 / 5).toInt())

        // GestureDetector
        it.set("GestureDetector.SlideDistanceRatioThreshold", 1.0 / 12.5) // 0.08

        // InfraredCameraBuilder
        it.set("InfraredCameraBuilder.EnableInfraredCamera", false)

        // OPCamera2Core
        it.set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.DefaultFrameInterval", 40)
        it.set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.Padding", 400 * -1) // -400

        // OPFaceBeautyCamera
        it.set("OPFaceBeautyCamera.AlwaysApplyingFaceBeauty", true)
        it.set("OPFaceBeautyCamera.DisableInServiceMode", true)

        // OPFaceSuperResolutionCamera
        it.set("OPFaceSuperResolutionCamera.DisableInServiceMode", true)

        // OPFullPictureSizeCamera
        it.set("OPFullPictureSizeCamera.DisableHdrCamera", true)

        // OPHdrCameraBuilder
        it.set("OPHdrCameraBuilder.DisableInServiceMode", true)

        // OPHighSpeedCamcorder
        it.set("OPHighSpeedCamcorder.BitrateFor480Fps", 6 * 1024 * 1024)

        // OPHyperImageStabilizationCamera
        it.set("OPHyperImageStabilizationCamera.SessionType", 0xf017)

        // OPMultiFrameBokehCamera
        it.set("OPMultiFrameBokehCamera.UseSyncPictureProcessing", true)

        // OPNormalCamcorder
        it.set("OPNormalCamcorder.CallingPackagesToUseLiteMode", "com.google.android.youtube")
        // EisSessionType and SessionTypeCaptureRate60fps are given the same value, while the 4K 60
        // fps type below is 0.
        it.set("OPNormalCamcorder.EisSessionType", 0xf01c)
        it.set("OPNormalCamcorder.SessionType4k60fps", 0)
        it.set("OPNormalCamcorder.SessionTypeCaptureRate60fps", 0xf01c)
        it.set("OPNormalCamcorder.SessionTypeLiteMode", 0xa019)

        // OPSatControlCamera
        it.set("OPSatControlCamera.LensTypeWaitingCount", 16)

        // PanoramaCaptureMode
        it.set("PanoramaCaptureMode.MaxPhotoSide", 2400)

        // QuickSnapshot
        it.set("QuickSnapshot.IsEnabled", false)

        // ScreenFlashPresenter
        it.set("ScreenFlashPresenter.ClosingDelay", 800)
        // Four space-separated numbers in one string go through the CharSequence overload; the
        // 20809 batch sets this same key with 1080 in place of 1100.
        it.set("ScreenFlashPresenter.CutoutArea", "0 0 1100 130")

        // SlowMotionCaptureMode
        it.set("SlowMotionCaptureMode.TargetResolutions.120FPS", "1920x1080")
        it.set("SlowMotionCaptureMode.TargetResolutions.240FPS", "1280x720")

        // VideoCaptureMode
        it.set("VideoCaptureMode.Disable1080P60FPSFilter", true)
        it.set("VideoCaptureMode.Disable4KFilter", true)
        // Both zoom limits are Double literals, with the 4K 60 fps limit lower at 8.0.
        it.set("VideoCaptureMode.LimitMaxZoom", 10.0)
        it.set("VideoCaptureMode.LimitMaxZoom4K60Fps", 8.0)
        it.set("VideoCaptureMode.UseMultiLensesInServiceMode", false)

        // ZoomControl
        it.set("ZoomControl.EnableZoomAnimation", false)

        // Other
        it.set("LensStainDetection.IsEnabled", false)
    }
}
