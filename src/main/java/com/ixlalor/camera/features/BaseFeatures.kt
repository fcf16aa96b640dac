package com.ixlalor.camera.features

import com.ixlalor.base.Log

/**
 * Builds the base feature table in one pass: each set() pairs a "Owner.Setting" key with its
 * value, and every call runs inside a single FeatureInitializer receiver. Numbers carry their
 * Kotlin literal type (Int, Long with an L suffix, Float with an f suffix, Double without one), so
 * 150L and 150 are different values to whatever reads them back. Some values are written out in
 * expanded form, such as 33554432 = 32 * 1024 * 1024 (32 MB), 50 * 1024 = 51200 bytes, 120 * 1024
 * * 1024 = 125829120 bytes, and 60000000000L ns = 60 s.
 */
fun initializeBaseFeatures() {
    // The start time is taken before FeatureInitializer is built, so the logged duration covers
    // both its construction and every set() call. This is wall-clock time, so a system clock
    // change during startup can make the logged figure too large or even negative.
    val startTime = System.currentTimeMillis()
    // apply returns the same receiver, so the second apply block below reads
    // initializedFeatureCount from the same instance that received all the set() calls above.
    FeatureInitializer().apply {
        // Set feature values.
        // Disable browsing drawer.
        set("AbstractActionPanel.DoNotCollapseDrawer", true)
        // Disable burst capturing in front camera, use spans to notify user instead.
        set("AbstractPhotoCaptureMode.IsBurstCaptureEnabled.Front", false)
        // Whether to use SurfaceTexture for camcorder without preview frame callback or not.
        set("AbstractVideoCaptureMode.UseSurfaceTextureForCamcorderWithoutPFCB", false)
        // Whether to enable standard video stabilization for AncBokehCamcorder or not.
        set("AncBokehCamcorder.EnableStandardVideoStabilization", true)
        set("AncBokehCamcorder.IsEnabled", true)
        set("AncBokehCamcorder.SessionType", 0xa01b)
        set("AncBokehCamcorder.UseMultiLenses", false)
        // Height threshold to navigation bar of full screen gesture.
        set("BaseActivity.FullScreenGesture.NavigationBarSizeThreshold", 80)
        // Blur value of BlurCameraPreviewCover
        set("BlurCameraPreviewCover.BlurRadius", 200)
        // Closing animation time of BlurCameraPreviewCover.
        set("BlurCameraPreviewCover.ClosingDuration", 150L)
        // Opening animation time of BlurCameraPreviewCover.
        set("BlurCameraPreviewCover.OpeningDuration", 300L)
        // Preview bounds animation time of BlurCameraPreviewCover.
        set("BlurCameraPreviewCover.PreviewBoundsAnimationDuration", 0L)
        // Whether to force using JPEG snapshot when preparing media recorder or not in back camera for bokeh camcorder or not.
        set("BokehCamcorder.ForceUsingJpegVideoSnapshot.Back", true)
        // Whether to force using JPEG snapshot when preparing media recorder or not in front camera for bokeh camcorder or not.
        set("BokehCamcorder.ForceUsingJpegVideoSnapshot.Front", true)
        // Threshold index of zoom index list to use single or dual blur preview for bokeh camera.
        set("BokehCamera.SingleBlurPreview", 1)
        // Whether to disable shot to shot for bokeh capture mode or not.
        set("BokehCaptureMode.DisableShotToShot", false)
        // Default value of zoom index.
        set("BokehCaptureMode.DefaultZoomIndex", 1)
        // Whether to enable bokeh capture mode by default or not.
        set("BokehCaptureMode.EnableByDefault", false)
        // Whether bokeh camera enable OIS or not.
        set("BokehCaptureMode.EnableOis", false)
        // Maximum picture count of burst capturing.
        set("Burst.MaxPictureCount", 99)
        // Whether disable zoom action item when front camera is selected or not.
        set("CaptureMode.DisableZoomInFrontCamera", true)
        // Default quality of JPEG.
        set("Camera.DefaultJpegQuality", 98)
        // Default quality of JPEG in burst capturing.
        set("Camera.DefaultJpegQuality.Burst", 90)
        // Capacity of preview frame buffer pool for target in bytes, negative value means camera has no limitation, 0 means bypassing allocation.
        set("Camera.PreviewFrameBufferPool.Capacity", -1)
        // Capacity of preview frame buffer pool for targets which hold frame buffer for a long time in bytes, negative value means camera has no limitation, 0 means bypassing allocation.
        // 32MB
        set("Camera.PreviewFrameBufferPool.FreeBuffersCapacity", 33554432)
        // Whether Camera2Core should always use OpenGL preview output or not.
        set("Camera2Core.AlwaysUsingOpenGLPreviewOutput", true)
        // Whether to disable sending preview frame to wrappers or not.
        set("Camera2Core.DisableSendingPreviewFrameToWrappers", false)
        // Whether to match picture frame timestamp or not.
        set("Camera2Core.MatchPictureFrameTimestamp", false)
        // Whether to match postview frame timestamp or not.
        set("Camera2Core.MatchPostviewFrameTimestamp", false)
        // Maximum duration to keep capturing for multi-frame shutter, 0 means no limitation.
        set("Camera2Core.MaxMultiFrameShutterCapturingDuration", 0)
        // Maximum duration to keep capturing for single-frame shutter, 0 means no limitation.
        set("Camera2Core.MaxSingleFrameShutterCapturingDuration", 0)
        // Gamma correction to apply to GPU-processed preview frame.
        set("Camera2Core.PreviewGammaCorrection", Float.NaN)
        // Length of short side of copied preview frame when using GPU pre-processing. 0 means preview frame size.
        set("Camera2Core.ShortSideOfCopiedGLPreviewFrame", 0)
        // Whether camera activity should finish itself immediately when leaving or not.
        set("CameraActivity.AlwaysFinishWhenLeaving", false)
        // Whether to avoid stopping camera preview in animation or not.
        set("CameraActivity.AvoidStoppingCameraPreviewInAnimation", true)
        // Delay time to create normal component in camera activity in milliseconds.
        set("CameraActivity.CreateNormalComponentDelay", 300)
        // Time delay in milliseconds to check keyguard to open camera from launcher.
        set("CameraActivity.DelayToCheckKeyguardToOpenCamera", 50)
        // Whether to enable inverse portrait or not.
        set("CameraActivity.EnableInversePortrait", true)
        // Keep capture settings timeout in milliseconds.
        // 5 minutes
        set("CameraActivity.KeepCaptureSettingsTimeout", 300000)
        // Delay time to ready capture UI layout in camera activity in milliseconds.
        set("CameraActivity.ReadyCaptureUILayoutDelay", 300)
        // Whether to skip camera preview cover or not.
        set("CameraActivity.SkipCameraPreviewCover", false)
        // Timeout to synchronously stopping camera preview.
        set("CameraActivity.SynchronousStoppingCameraPreviewTimeout", 3000)
        // Whether camera activity should use BlurCameraPreviewCover or not.
        set("CameraActivity.UseBlurCameraPreviewCover", true)
        set("CameraActivity.AthenaNeedMemStartup", 3)
        // Whether device supports recording 4K with HEVC or not.
        set("Camcorder.EnableHevc", true)
        // Whether to force using JPEG snapshot when preparing media recorder or not in back camera for camcorder or not.
        set("Camcorder.ForceUsingJpegVideoSnapshot.Back", false)
        // Whether to force using JPEG snapshot when preparing media recorder or not in front camera for camcorder or not.
        set("Camcorder.ForceUsingJpegVideoSnapshot.Front", false)
        // HEVC Hybrid Log Gamma (HLG) bit rate in bps of full HD (1080P) resolution at 30 FPS.
        set("Camcorder.HevcBitrate1080P30Fps", 10000000)
        // HEVC Hybrid Log Gamma (HLG) bit rate in bps of full HD (1080P) resolution at 60 FPS.
        set("Camcorder.HevcBitrate1080P60Fps", 15000000)
        // HEVC Hybrid Log Gamma (HLG) bit rate in bps of 4K resolution at 30 FPS.
        set("Camcorder.HevcBitrate4K30Fps", 26000000)
        // HEVC Hybrid Log Gamma (HLG) bit rate in bps of 4K resolution at 60 FPS.
        set("Camcorder.HevcBitrate4K60Fps", 40000000)
        // H.264 bit rate in bps of full HD (1080P) resolution at 30 FPS.
        set("Camcorder.H264Bitrate1080P30Fps", 20000000)
        // H.264 bit rate in bps of full HD (1080P) resolution at 60 FPS.
        set("Camcorder.H264Bitrate1080P60Fps", 25000000)
        // H.264 bit rate in bps of 4K resolution at 30 FPS.
        set("Camcorder.H264Bitrate4K30Fps", 42000000)
        // H.264 bit rate in bps of 4K resolution at 60 FPS.
        set("Camcorder.H264Bitrate4K60Fps", 80000000)
        // Minimum duration in millisecond to pause a video recording session successfully.
        set("Camcorder.MinDurationToPause", 1200)

        set("Camcorder.PredefinedBitRate.3840x2160.60.60", 139810133)
        set("Camcorder.PredefinedBitRate.3840x1644.60.60", 139810133)
        // Timeout in millisecond to prepare recorder.
        set("Camcorder.TimeoutPrepareRecorder", 3000)
        // Timeout in millisecond to wait capture complete in PreviewFrameCamcorder.
        set("Camcorder.TimeoutPreviewCaptureComplete", 5000)
        // Whether to disable calling preview frame callbacks or not.
        set("CameraCore.DisableCallingPreviewFrameCallbacks", false)
        // Whether to enable preview frame callback in case there is no other feature is using preview frames or not.
        set("CameraCore.EnablePreviewFrameCallbackByDefault", true)
        // Timeout in milliseconds to check preview receiving, 0 means always checking. Negative value means bypassing the check.
        set("Camera2Core.PreviewReceivingTimeoutMillis", 0)
        // Whether to use capture burst instead of single capture request or not for multi-shot.
        set("Camera2Core.UseCaptureBurstForMultiShot", false)
        set("CaptureBar.HandleKeyEventCaptureThreshold", 400)
        // Dragging threshold of CaptureModesPanel to start capture with multi-touch operation.
        set("CaptureBar.CaptureModesPanelDraggingThresholdForMultiTouchCapture", 0.035f)
        // Duration of button background transition of capture bar in milliseconds.
        set("CaptureBar.PrimaryButtonBackgroundTransitionDuration", 170)
        // Alpha when disabling capture bar primary button.
        set("CaptureBar.PrimaryButtonDisablingAlpha", 0.5)
        // Duration of capture bar primary button enabling animation in milliseconds.
        set("CaptureBar.PrimaryButtonEnablingAnimationDuration", 320)
        // Duration of button icon transition of capture bar in milliseconds.
        set("CaptureBar.PrimaryButtonIconTransitionDuration", 800)
        // Duration in milliseconds of primary button fading when long press recognized.
        set("CaptureBar.PrimaryButtonLongPressFadeTransitionDuration", 100)
        // Delay time in milliseconds of primary button fading when long press recognized.
        set("CaptureBar.PrimaryButtonLongPressFadeTransitionDelay", 150)
        // Duration in milliseconds of primary button scaling when long press recognized.
        set("CaptureBar.PrimaryButtonLongPressScaleTransitionDuration", 375)
        // Scale to enlarge capture bar primary button when long press recognized.
        set("CaptureBar.PrimaryButtonLongPressPrimaryButtonScale", 1.81)
        // Scale to enlarge video recording button of capture bar when long press recognized.
        set("CaptureBar.PrimaryButtonLongPressRecordingButtonScale", 1.0)
        // Duration of capture bar primary button icon when pressed/released event triggered(as an animation) in milliseconds.
        set("CaptureBar.PrimaryButtonIconPressAnimationDuration", 75)
        // The ratio of primary button icon to be scaled when pressed event triggered.
        set("CaptureBar.PrimaryButtonIconPressScaleRatio", 0.9)
        // Damping ratio of capture bar primary button long press panel scroll.
        set("CaptureBar.PrimaryButtonLongPressScrollDampingRatio", 2.0)
        // Stiffness of capture bar primary button long press panel scroll.
        set("CaptureBar.PrimaryButtonLongPressScrollStiffness", 1500.0)
        // Damping ratio of capture bar primary button long press panel snap.
        set("CaptureBar.PrimaryButtonLongPressSnapDampingRatio", 0.75)
        // Stiffness of capture bar primary button long press panel snap.
        set("CaptureBar.PrimaryButtonLongPressSnapStiffness", 500.0)
        // Duration of indicator translation animation of CaptureModeIndicator.
        set("CaptureModeIndicator.IndicatorTranslationAnimationDuration", 375)
        // Video recording animation time of CaptureModeIndicator.
        set("CaptureModeIndicator.VideoRecordingAnimationDuration", 325L)
        // Show or hide settings button in main settings page.
        set("CaptureModesPanel.EnableSettingsButton", false)
        // Video recording animation time of CaptureModesPanel.
        set("CaptureModesPanel.VideoRecordingAnimationDuration", 325L)
        // Closing animation time of ColorCameraPreviewCover.
        set("ColorCameraPreviewCover.ClosingDuration", 200)
        // Opening animation time of ColorCameraPreviewCover.
        set("ColorCameraPreviewCover.OpeningDuration", 0)
        // Interval in milliseconds between temperature checks.
        set("DeviceStateManager.CheckDeviceTemperatureInterval", 5000)
        // Interval in milliseconds between flash temperature checks.
        set("DeviceStateManager.CheckFlashTemperatureInterval", 5000)
        // Interval in milliseconds between skin thermal temperature checks.
        set("DeviceStateManager.CheckSkinThermalTemperatureInterval", 5000)
        // Threshold to notify user to close flashlight when temperature of flash is too high for photo, or less than zero means not checking during photo capturing.
        set("DeviceStateManagerImpl.ThresholdHighFlashTemperatureToCloseFlashlight.Photo", -1)
        // Threshold to notify user to close flashlight when temperature of flash is too high for video, or less than zero means not checking during video recording .
        set("DeviceStateManagerImpl.ThresholdHighFlashTemperatureToCloseFlashlight.Video", 54)
        // Threshold to notify user to close flashlight when highest thermal zone temperature is too high.
        set("DeviceStateManagerImpl.ThresholdHighThermalToCloseFlashlight", 45)
        // Threshold to notify user to stop recording when thermal is too high.
        set("DeviceStateManagerImpl.ThresholdHighThermalToStopRecording", 53)
        // Low battery level.
        set("DeviceStateManagerImpl.ThresholdLowBatteryLevel", 15)
        // Whether to enable document scanning capture mode by default or not.
        set("DocumentScanningCaptureMode.EnableByDefault", false)
        // Whether to enable document scanning capture mode or not.
        set("DocumentScanningCaptureMode.IsEnabled", false)
        set("Dump.Bokeh.Suggestion", false)
        set("Dump.BokehCamera.BokehPictureYuvData", false)
        set("Dump.BokehCamera.PictureCaptureResult", false)
        set("Dump.Camera.PictureLocations", false)
        set("Dump.Camera2Core.CameraCharacteristics", false)
        set("Dump.Camera2Core.CaptureRequests", false)
        set("Dump.Camera2Core.FirstNativePreviewCaptureResult", false)
        set("Dump.Camera2Core.FirstPreviewCaptureResult", false)
        set("Dump.Camera2Core.NativeCameraCharacteristics", false)
        set("Dump.Camera2Core.PictureYuvData", false)
        set("Dump.Camera2Core.PostviewYuvData", false)
        set("Dump.Camera2Core.PreviewCaptureCompleteRate", false)
        set("Dump.Camera2Core.PreviewCaptureRequest", false)
        set("Dump.Camera2Core.PreviewFrame", false)
        set("Dump.Camera2Core.ReprocessRawData", false)
        set("Dump.CameraActivity.SystemUiFlags", false)
        set("Dump.CameraCharacteristics.OnePlusTags", false)
        set("Dump.FaceDetectionCamera.Faces", false)
        set("Dump.FileManager.ChangedContentUri", false)
        set("Dump.FppSceneDetectionCamera.DetectionResults", false)
        set("Dump.GestureDetector.HandlerRegistration", true)
        set("Dump.LensStainDetection.Result", false)
        set("Dump.LocationManager.Location", false)
        set("Dump.Macro.Suggestion", false)
        set("Dump.Night.Suggestion", false)
        set("Dump.ObjectTracking.DebugLog", false)
        set("Dump.ObjectTracking.Frame", false)
        set("Dump.OPCamera2Core.VendorTagMap", false)
        set("Dump.OPHdrV4Camera.RawPictureFrames", false)
        set("Dump.OPSceneDetectionCamera.DetectionResults", false)
        set("Dump.Panorama.Frame", false)
        set("Dump.PhotoSavingTask.ExifInFile", false)
        set("Dump.PhotoSavingTask.ExifInImage", false)
        set("Dump.QuickSnapshot.DebugLog", false)
        set("Dump.QuickSnapshot.Frame", false)
        set("Dump.ThumbnailIcon.SecureModeMediaIdList", false)
        set("Dump.Touch3AControl.Touch3aROI", true)
        set("Dump.Viewfinder.CopiedCameraPreviewFrame", false)
        set("Dump.WideLandscape.Suggestion", false)
        // Scale value of length on top of rectangle of face frame.
        set("FaceRenderer.FaceFrameExtension.Top", 1.3)
        // Time in millisecond to hide face frame.
        set("FaceRenderer.FaceFrameHidingDuration", 200L)
        // Time in millisecond to show face frame.
        set("FaceRenderer.FaceFrameShowingDuration", 200L)
        set("FaceRenderer.FaceFrameTimeout", 3000)
        // Updating interval of face frame in millisecond.
        set("FaceRenderer.FaceFrameUpdatingInterval", 20L)
        set("FaceRenderer.FaceSizeScale", 1.2)
        // Whether to skip replacing processed picture for media item in FileManager or not.
        set("FileManager.SkipReplacingProcessedPicture", false)
        // Maximum time in milliseconds to wait for processed picture to replace picture stored in FileManager.
        set("FileManager.TimeoutWaitingForProcessedPicture", 60000)
        // Maximum time in milliseconds to wait for replacing picture stored in FileManager.
        // 3 minutes
        set("FileManager.TimeoutWaitingForReplacingPicture", 180000)
        // Whether to enable night city and north California filter or not.
        set("Filter.IsNightCityAndNorthCaliforniaEnabled", false)
        // Closing duration of FilterPanel.
        set("FilterPanel.CollapsingDuration", 300)
        // Expanding duration of FilterPanel.
        set("FilterPanel.ExpandingDuration", 300)
        // Timeout to show filter name in millisecond.
        set("FilterPanel.FilterNameDisplayingTimeout", 1000)
        // The ratio of FilterPanel to be translated when displaying initially.
        set("FilterPanel.InitialTranslationRatio", 0.2)
        // Whether fingerprint sensor is enabled or not.
        set("FingerprintManager.IsFingerprintEnabled", false)
        // Whether to enable FlashlightController or not.
        set("FlashlightController.EnableByCameraService", true)
        // Whether to enable face camera as working common scene for FloatingButtonUI or not.
        set("FloatingButtonUI.EnableFaceCameraForSceneIcon", false)
        // Whether to enable smart scene recognition for FloatingButtonUI or not.
        set("FloatingButtonUI.EnableSmartSceneRecognition", true)
        // Whether to forcibly keep Lens button visible or not.
        set("FloatingButtonUI.ForceGoogleLensButtonVisible", false)
        // Recognition confidence threshold for continuous recognizing handshake gesture in FloatingButtonUI.
        set("FloatingButtonUI.HandshakeThreshold", 0.8)
        // Confidence score for specified turning point which scene recognition is definitely correct. The default recognize threshold can be turned to a very high value.
        set("FloatingButtonUI.HighConfidenceThreshold", 0.95)
        // Whether to check 3A State of UW Camera or not.
        set("FloatingButtonUI.CheckFocusStateOfUWCamera", true)

        set("FloatingButtonUI.SceneConfidenceThreshold.BLUE_SKY", 0.7)
        set("FloatingButtonUI.SceneConfidenceThreshold.MEADOW", 0.85)
        set("FloatingButtonUI.SceneConfidenceThreshold.LANDSCAPE", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.SNOW", 0.95)
        set("FloatingButtonUI.SceneConfidenceThreshold.FIREWORKS", 0.95)
        set("FloatingButtonUI.SceneConfidenceThreshold.INDOOR", 0.95)
        set("FloatingButtonUI.SceneConfidenceThreshold.NIGHT", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.SUNRISE_SUNSET", 0.85)
        set("FloatingButtonUI.SceneConfidenceThreshold.SAND_BEACH", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.SILHOUETTE", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.STAGE", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.IMAGE_CHARTS", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.OVERCAST", 0.85)
        set("FloatingButtonUI.SceneConfidenceThreshold.OTHER", 0.4)

        set("FloatingButtonUI.SceneConfidenceThreshold.BIRD", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.BUILDING", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.CAT", 0.6)
        set("FloatingButtonUI.SceneConfidenceThreshold.DOCUMENT", 0.75)
        set("FloatingButtonUI.SceneConfidenceThreshold.DOG", 0.7)
        set("FloatingButtonUI.SceneConfidenceThreshold.FLOWER", 0.7)
        set("FloatingButtonUI.SceneConfidenceThreshold.FOOD", 0.6)
        set("FloatingButtonUI.SceneConfidenceThreshold.MOIRE", 0.4)
        set("FloatingButtonUI.SceneConfidenceThreshold.PLANTS", 0.75)
        set("FloatingButtonUI.SceneConfidenceThreshold.SINGLE_PORTRAIT", 0.6)
        set("FloatingButtonUI.SceneConfidenceThreshold.SCREEN", 0.8)
        set("FloatingButtonUI.SceneConfidenceThreshold.INFANT", 0.4)
        // Threshold zoom value that we don't ignore zoom-sensitive scene.
        set("FloatingButtonUI.ThresholdZoomToIgnoreZoomSensitiveScene", 3.0)
        // The lower threshold of zoom range, in which we should use normal threshold to trigger scene icon. The scene icon will be hidden if zoom is lower than this threshold.
        set("FloatingButtonUI.UseNormalThreshold.ZoomRange.Lower", 0.8)
        // The upper threshold of zoom range, in which we should use normal threshold to trigger scene icon. The scene icon will be hidden if zoom is higher than this threshold.
        set("FloatingButtonUI.UseNormalThreshold.ZoomRange.Upper", 1.5)
        // Zoom-sensitive scene types that need to be hidden once there's significant change on camera view.
        set("FloatingButtonUI.ZoomSensitiveSceneTypes", "BLUE_SKY;DOCUMENT;FLOWER;FLOWER_SEA;LANDSCAPE;MEADOW;OVERCAST;PLANTS;SNOW;SUNRISE_SUNSET")
        // Whether to enable debug log for FppSceneDetectionCamera or not.
        set("FppSceneDetectionCamera.DebugLog", false)
        // Whether scene detection is disabled or not.
        set("FppSceneDetectionCamera.Disabled", false)
        // Threshold of ratio between slide distance and slide size before checking time threshold.
        set("GestureDetector.SlideDistanceRatioThreshold", 0.03)
        // Maximum duration of a slide gesture in milliseconds.
        set("GestureDetector.SlideTimeMillisThreshold", 800)
        // Number of samples for default EGL config of GLThread.
        set("GLThread.DefaultEglConfig.Samples", 4)
        // Recognition confidence threshold for continuous recognizing handshake gesture in HandshakeDetectionUI.
        set("HandshakeDetectionUI.HandshakeThreshold", 0.2)
        // Hint duration in millisecond to notify user to hold device and do facial recognition.
        set("HandshakeDetectionUI.HintDuration", 3000)
        // Whether to allow application to release image by GC or not.
        set("Image.AllowReleasingByGC", false)
        // Whether to enable infrared camera or not.
        set("InfraredCameraBuilder.EnableInfraredCamera", true)
        // Names of models whose infrared camera shouldn't be supported by application.
        set("InfraredCameraBuilder.ModelsToDisableInfraredCamera", "")
        // Whether lens stain detection is enabled or not.
        set("LensStainDetection.IsEnabled", true)
        // Time in millisecond to check lens stain.
        set("LensStainDetectionUI.DetectionDuration", 2000)
        set("LensStainDetectionUI.DetectionDurationFront", 3000)
        // Hint duration in millisecond to notify user that a lens stain is detected.
        set("LensStainDetectionUI.HintDuration", 5000)
        // Whether to enable LocationManager by default (if there is no other side dependency)
        set("LocationManager.EnableByDefault", true)
        // Maximum location accuracy.
        set("LocationManager.MaxLocationAccuracy", 3000)
        // Maximum location age to reject in nanosecond.
        // 1 minute
        set("LocationManager.MaxLocationTimeInterval", 60000000000L)
        // Whether to print verbose logs or not.
        set("Log.PrintVerboseLogs", false)
        // Delay time in millisecond to complete animation a photo has been captured in LowLightCapturePreviewAnimationCamera.
        set("LowLightCapturePreviewAnimationCamera.CompletionDelay", 100L)
        // Whether LowLightCapturePreviewAnimationCamera is enabled or not.
        set("LowLightCapturePreviewAnimationCamera.IsEnabled", true)
        // Time in millisecond to update preview brightness animation during capturing in LowLightCapturePreviewAnimationCamera.
        set("LowLightCapturePreviewAnimationCamera.PreviewAnimationInterval", 15L)
        // End value to control preview brightness when capturing in LowLightCapturePreviewAnimationCamera.
        set("LowLightCapturePreviewAnimationCamera.PreviewBrightnessWhenCapturing.End", 1.1f)
        // Start value to control preview brightness when capturing in LowLightCapturePreviewAnimationCamera.
        set("LowLightCapturePreviewAnimationCamera.PreviewBrightnessWhenCapturing.Start", 0.0f)
        set("ManualCaptureMode.DurationAutoCollapseKnobViews", 5000L)
        // Whether to enable manual capture mode by default or not.
        set("ManualCaptureMode.EnableByDefault", false)
        set("MemoryMonitor.Enabled", false)
        set("MemoryMonitor.Threshold.Dangerous", 524288000)
        set("MemoryMonitor.Threshold.HighRisk", 498073600)
        set("MemoryMonitor.Threshold.Warn", 471859200)
        // Whether microscope capture mode is supported or not.
        set("MicroscopeCaptureMode.IsEnabled", false)
        // Whether to enable mono camera or not.
        set("MonoCameraBuilder.EnableMonoCamera", true)
        set("MorphoPanoramaCamera.DefaultShrinkRatio", 15.625)
        // Whether to enable showing captures obtained when about camera is enabled.
        set("MorphoPanoramaCamera.IsAboutCapturesEnabled", false)
        // Timeout to get center point of image to extract.
        set("MorphoPanoramaCamera.TimeoutGetCenterPoint", 5000L)
        // Whether to use high quality stitching effect implementation in Morpho SDK or not.
        set("MorphoPanoramaCamera.UseHighQualityStitchingEffect", false)
        // Whether night capture mode should be enabled by default or not.
        set("NightCaptureMode.EnableByDefault", false)
        // Whether to enable night color filter or not.
        set("NightCaptureMode.IsFilterEnabled", false)
        // Default capture rate of normal camcorder when camera facing is back.
        set("NormalCamcorder.DefaultCaptureRate.Back", Float.NaN)
        set("NormalCamcorder.DefaultVideoSize.Back", "1920x1080")
        // Default capture rate of normal camcorder when camera facing is front.
        set("NormalCamcorder.DefaultCaptureRate.Front", Float.NaN)
        set("NormalCamcorder.DefaultVideoSize.Front", "1920x1080")
        // Whether to use capture session optimization for recording and need to prepare recorder surface first or not.
        set("NormalCamcorder.PrepareRecorderSurfaceFirst", true)
        // Whether to enable object detection or not.
        set("ObjectDetectionCamera.IsObjectDetectionEnabled", true)
        // Continuous confirm detection counts in ObjectTracking.
        set("ObjectDetectionCamera.ObjectDetectionCounts", 4)
        set("ObjectTracking.HumanFaceMode", 0)
        // Whether to enable object tracking or not.
        set("ObjectTracking.IsEnabled", false)
        // Whether ObjectTracking should smooth result or not.
        set("ObjectTracking.SmoothResult", true)
        // Touch rect size to track target.
        set("ObjectTracking.TouchRectSize", 200)
        // Whether ObjectTracking should apply bias on result or not.
        set("ObjectTracking.WithBias", false)
        // Whether OisCamera is enabled or not.
        set("OisCamera.EnableOis", true)
        // Whether to enable preview debug mode for OnePlusSingleBokehCamera or not.
        set("OnePlusSingleBokehCamera.BlurPreviewDebugMode", false)
        // Strength of blur effect of preview image of OnePlusSingleBokehCamera.
        set("OnePlusSingleBokehCamera.BlurPreviewStrength", 1.0)
        // OxygenOS version.
        set("OOSVersion", "OOS_11")
        // Whether OPBlurlessCamera should control HAL camera to have custom shutter state or not.
        set("OPBlurlessCamera.UseCustomShutterStateControl.Back", true)
        // Whether OPBlurlessCamera should control HAL camera to have custom shutter state or not.
        set("OPBlurlessCamera.UseCustomShutterStateControl.Front", true)
        // Size of unprocessed picture used by OPBokehCamera for primary camera in pixels. Empty string means none.
        set("OPBokehCamera.BokehPictureSize.Primary", "")
        // Size of unprocessed picture used by OPBokehCamera for secondary camera in pixels. Empty string means none.
        set("OPBokehCamera.BokehPictureSize.Secondary", "")
        // Whether OPBokehCamcorder should use OpenGL preview output or not.
        set("OPBokehCamcorder.UseOpenGLPreviewOutput", true)
        // Delay time to stop repeating and close capture session when closing camera in OPCamcorder.
        set("OPCamcorder.StopRepeatingWhenClosingCaptureSessionDelay", 600)
        // Whether to always using app picture processing or not.
        set("OPCamera2Core.AlwaysUsingAppPictureProcessing", false)
        // The minimum value for capture decision time interval, the units is millisecond, Default 59ms per frame.
        set("OPCamera2Core.CaptureDecisionMinIntervalTime", 59)
        // Whether Camera2Core should convert picture data to NV21 format for picture processing or not.
        set("OPCamera2Core.ConvertToNv21ForPictureProcessing", true)
        // Whether to diagnose memory usage in case of OutOfMemoryError thrown from native code or not.
        set("OPCamera2Core.DiagnoseMemoryUsage", false)
        // Whether to disable app picture processing or not.
        set("OPCamera2Core.DisableAppPictureProcessing", false)
        // Whether to disable app preview processing or not.
        set("OPCamera2Core.DisableAppPreviewProcessing", true)
        // Default interval to capture YUV frame. Negative value means use default value.
        set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.DefaultFrameInterval", 0)
        // Whether to enable estimation of last picture frame capture start time by default or not.
        set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.EnableByDefault", true)
        // Padding in millisecond to highest timestamp of processed frame to estimate start time to capture last frame in multi-frame capturing.
        set("OPCamera2Core.EstimateLastPictureFrameCaptureStart.Padding", 30)
        // Whether to always use synchronous picture processing or not.
        set("OPCamera2Core.ForceUsingSynchronousPictureProcessing", false)
        // Number of items in queue of gyroscope data collected.
        set("OPCamera2Core.GyroscopeDataQueueSize", 7)
        // Target of preview frame callback for gyroscope detection.
        set("OPCamera2Core.TargetPreviewFrameCallbackHeight", 540)
        // Whether to use application picture processing for service mode or not.
        set("OPCamera2Core.UseAppPictureProcessingForServiceMode", true)
        // Whether to use flash as torch mode or not.
        set("OPCamera2Core.UseFlashAsTorch", true)
        // Whether to use persistent cache to improve performance to get device information (eg. sensor size, rotation, etc) created by OPCamera2Info or not.
        set("OPCamera2Info.UsePersistentCache", true)
        // Whether to bypass capture decision or not.
        set("OPCameraCore.BypassCaptureDecision", false)
        // Whether to bypass picture processing or not.
        set("OPCameraCore.BypassPictureProcessing", false)
        // Whether to bypass preview preprocessing or not.
        set("OPCameraCore.BypassPreviewPreprocessing", false)
        // Threshold of long exposure time in millisecond to delay starting postview animation of OPExposureControlCamera.
        set("OPExposureControlCamera.ThresholdLongExposureTime", 500L)
        // Whether to always apply face beauty filter or not (which will affect preview filter of camcorder).
        set("OPFaceBeautyCamera.AlwaysApplyingFaceBeauty", false)
        // Whether face beauty should be disabled in service mode or not.
        set("OPFaceBeautyCamera.DisableInServiceMode", false)
        // Whether face super resolution should be disabled in service mode or not.
        set("OPFaceSuperResolutionCamera.DisableInServiceMode", false)
        set("OPFilterCameraImpl.EnableAppVideoFilter", true)
        // Whether to bypass vendor video filter or not.
        set("OPFilterCameraImpl.BypassVendorVideoFilter", false)
        // Timeout in millisecond to focus camera
        set("OPFocusControlCamera.FocusTimeoutMillis", 5000)
        // Whether to wait for focus completion before capturing or not.
        set("OPFocusControlCamera.WaitForFocusBeforeCapturing", false)
        // Whether HDR camera should be disabled or not when using full picture size in service mode.
        set("OPFullPictureSizeCamera.DisableHdrCamera", false)
        // Whether OPFullPictureSizeCamera should always using upscale to increase picture size or not.
        set("OPFullPictureSizeCamera.AlwaysUsingUpscale", false)
        // Whether OPFullPictureSizeCamera should use single picture size (full picture size) only or not.
        set("OPFullPictureSizeCamera.UseSinglePictureSize", false)
        // Whether to enable standard video stabilization for OPHdrCamcorder or not.
        set("OPHdrCamcorder.EnableStandardVideoStabilization", true)
        // Whether OPHdrCamcorder should use OpenGL preview output or not.
        set("OPHdrCamcorder.UseOpenGLPreviewOutput", true)
        // Whether HDR camera should control postview EV on HAL side or not.
        set("OPHdrCamera.ControlPostviewEVFromHAL", true)
        // Estimated interval for each frame to complete capturing and processing in low-light HDR scene in OPHdrCamera.
        set("OPHdrCamera.EstimatedLowLightHdrFrameInterval", 100)
        // Number of fixed HDR frame captured in OPHdrCamera.
        set("OPHdrCamera.FixedHdrFrameCount", 0)
        // Whether OPHdrCamera should be disabled or not once service mode has been enabled.
        set("OPHdrCameraBuilder.DisableInServiceMode", false)
        //  Whether OPHdrV4Camera should control HAL camera to have custom shutter state or not.
        set("OPHdrV4Camera.UseCustomShutterStateControl.Back", true)
        //  Whether OPHdrV4Camera should control HAL camera to have custom shutter state or not.
        set("OPHdrV4Camera.UseCustomShutterStateControl.Front", true)
        set("OPHighSpeedCamcorder.UseOpenGLPreviewOutput", true)
        set("OPHyperImageStabilizationCamera.EnableStandardVideoStabilization", true)
        set("OPHyperImageStabilizationCamera.IsEnabled", true)
        set("OPHyperImageStabilizationCamera.SessionType", 0xf01c)
        // Whether OPMacroSuggestionCamera is enabled or not.
        set("OPMacroSuggestionCamera.IsEnabled", true)
        set("OPMacroSuggestionCamera.SuggestionCount", 1)

        set("OPMfnrCamera.EnableForServiceMode", true)
        // Estimated interval for each frame to complete capturing and processing in low-light MFNR scene in OPMfnrCamera.
        set("OPMfnrCamera.EstimatedMfnrFrameInterval", 100)
        // Whether OPMfnrCamera should control HAL camera to have custom shutter state or not.
        set("OPMfnrCamera.UseCustomShutterStateControl.Back", true)
        // Whether OPMfnrCamera should control HAL camera to have custom shutter state or not.
        set("OPMfnrCamera.UseCustomShutterStateControl.Front", true)
        // Whether to apply edge filter or not to input frame in GPU processing mode.
        set("OPMicroscopeCamera.ApplyEdgeFilter", false)
        // Ratio of smallest part of image to apply blur effect.
        set("OPMicroscopeCamera.BlurRatio", 0.0)
        // Sharpness threshold value to hide blur.
        set("OPMicroscopeCamera.ThresholdSharpnessHideBlur", 80000000)
        // Sharpness threshold value to show blur.
        set("OPMicroscopeCamera.ThresholdSharpnessShowBlur", 45000000)
        // Whether to diagnose memory usage in case of OutOfMemoryError thrown from native code or not.
        set("OPMultiFrameBokehCamera.DiagnoseMemoryUsage", false)
        // Whether to use postview as unprocessed picture or not.
        set("OPMultiFrameBokehCamera.UsePostviewAsUnprocessedPicture", true)
        // Whether to use sync picture processing or not.
        set("OPMultiFrameBokehCamera.UseSyncPictureProcessing", false)
        // Whether OIS should be enabled or not.
        set("OPNightCamcorder.EnableOis", true)
        // Whether to enable standard video stabilization for OPNightCamcorder or not.
        set("OPNightCamcorder.EnableStandardVideoStabilization", true)
        // Session type for night camcorder.
        set("OPNightCamcorder.SessionType", 0xf014)
        // Whether OPNightCamcorder should use OpenGL preview output or not.
        set("OPNightCamcorder.UseOpenGLPreviewOutput", true)
        // Whether to diagnose memory usage in case of OutOfMemoryError thrown from native code or not.
        set("OPNightCamera.DiagnoseMemoryUsage", false)
        set("OPNightCamera.EnableTeleZoom", false)
        // Estimated time in millisecond to complete night capture with handhold.
        set("OPNightCamera.EstimatedTimeHandHeld", 2000)
        // Estimated time in millisecond to complete night capture with SID enabled.
        set("OPNightCamera.EstimatedTimeSID", 1500)
        // Estimated time in millisecond to complete night capture with tripod.
        set("OPNightCamera.EstimatedTimeTripod", 30000)
        // Whether auto tripod mode is enabled by default or not.
        set("OPNightCamera.IsAutoTripod", false)
        // Whether OPNightCamera should use sync picture processing or not.
        set("OPNightCamera.UseSyncPictureProcessing", true)
        // Packages to use normal camcorder with lite mode.
        set("OPNormalCamcorder.CallingPackagesToUseLiteMode", "")
        // Operation mode of camera service when recording EIS video. OnePlusCamera.EISSessionType.Preview or OnePlusCamera.EISSessionType.SystemApp or OnePlusCamera.EISSessionType.ThridParty
        set("OPNormalCamcorder.EisSessionType", 0)
        // Whether to enable Ozo audio focus processing or not.
        set("OPNormalCamcorder.EnableOzoAudioFocus", false)
        // Whether to enable Ozo audio wind noise reduction or not.
        set("OPNormalCamcorder.EnableOzoAudioWindNoiseReduction", false)
        // Whether to enable Ozo audio zoom or not.
        set("OPNormalCamcorder.EnableOzoAudioZoom", false)
        // Whether to enable Ozo Tune or not.
        set("OPNormalCamcorder.EnableOzoTune", false)
        // Whether to enable standard video stabilization(EIS) or not.
        set("OPNormalCamcorder.EnableStandardVideoStabilization", true)
        // Max audio zoom of Ozo recording.
        set("OPNormalCamcorder.MaxOzoAudioZoom", 4.0)
        // Audio source of MediaRecorder, -1 means using default value.
        set("OPNormalCamcorder.MediaRecorder.AudioSource", -1)
        // Audio device to record with Ozo library for inverse landscape camera facing.
        set("OPNormalCamcorder.OzoAudioDeviceId.InverseLandscape.Back", "")
        // Audio device to record with Ozo library for inverse landscape camera facing.
        set("OPNormalCamcorder.OzoAudioDeviceId.InverseLandscape.Front", "")
        // Audio device to record with Ozo library for landscape camera facing in back camera.
        set("OPNormalCamcorder.OzoAudioDeviceId.Landscape.Back", "")
        // Audio device to record with Ozo library for landscape camera facing in front camera.
        set("OPNormalCamcorder.OzoAudioDeviceId.Landscape.Front", "")
        // Audio device to record with Ozo library for portrait camera facing in back camera.
        set("OPNormalCamcorder.OzoAudioDeviceId.Portrait.Back", "")
        // Audio device to record with Ozo library for portrait camera facing in front camera.
        set("OPNormalCamcorder.OzoAudioDeviceId.Portrait.Front", "")
        // Value for OzoAudioFocus, this is the new value User can set.
        set("OPNormalCamcorder.OzoAudioFocusWidth", 0.0)
        // Value for gain update in the audio focus setting. Update value of audio focus in a loop until the OzoAudioFocusWidth value if reached.
        set("OPNormalCamcorder.OzoAudioFocusGainUpdateValue", 5.0)
        // Session type to enable 4K60FPS.
        set("OPNormalCamcorder.SessionType4k60fps", null as Any?)
        // Camera operation mode when capturing video with frame rate higher to 60 FPS. OnePlusCamera.SessionType.SlowMotion
        set("OPNormalCamcorder.SessionTypeCaptureRate60fps", 0)
        // Session type to enable lite mode.
        set("OPNormalCamcorder.SessionTypeLiteMode", 0)
        // Whether OPNormalCamcorder should use OpenGL preview output or not.
        set("OPNormalCamcorder.UseOpenGLPreviewOutput", true)
        // Video frame delay time(ms) to generate QR code for 30FPS capture rate.
        set("OPNormalCamcorder.VideoFrame30FpsDelayTime", 0)
        // Video frame delay time(ms) to generate QR code for 60FPS capture rate.
        set("OPNormalCamcorder.VideoFrame60FpsDelayTime", 0)
        // Minimum file size in bytes of picture to be saved in OPPhotoSavingTask.
        set("OPPhotoSavingTask.MinFileSize", 50 * 1024)
        // Whether to apply AE regions in OPQuickSnapshotCameraImpl or not.
        set("OPQuickSnapshotCameraImpl.ApplyAERegions", false)
        // Whether setup physical camera ID on streams or not.
        set("OPSatControlCamera.SetupPhysicalCameraIdOnStreams", false)
        // The extra waiting count for lens type to complete switching. Zero means disabling waiting.
        set("OPSatControlCamera.LensTypeWaitingCount", 0)
        // The acceptable confidence threshold for scene.
        set("OPSceneDetectionCamera.AcceptableConfidence", 0.5)
        // Whether to inject extra delay before scene detection in order to debug.
        set("OPSceneDetectionCamera.AppDetectionDelay", false)
        // Whether to apply focus distance to scene detection engine or not.
        set("OPSceneDetectionCamera.ApplyFocusDistanceToEngine", true)
        // Whether to bypass scene detection or not.
        set("OPSceneDetectionCamera.BypassDetection", false)
        // Whether to bypass registering preview frame callback or not.
        set("OPSceneDetectionCamera.BypassRegisterPreviewFrameCallback", false)
        // Whether to enable debug log for OPSceneDetectionCamera or not.
        set("OPSceneDetectionCamera.DebugLog", false)
        // Whether scene detection is disabled or not.
        set("OPSceneDetectionCamera.Disabled", false)
        // Threshold to trigger motion detection.
        set("OPSceneDetectionCamera.ThresholdMotionDetection", 150)
        // Threshold to trigger normal detection.
        set("OPSceneDetectionCamera.ThresholdNormalDetection", 500)
        // Threshold of duration in millisecond to complete physical camera capture decision in normal brightness scene.
        set("OPScreenFlashCamera.ConvergedDurationBright", 500)
        // Threshold of duration in millisecond to complete physical camera capture decision in dark scene.
        set("OPScreenFlashCamera.ConvergedDurationDark", 2500)
        // LuxIndex threshold to capture from physical camera.
        set("OPScreenFlashCamera.LuxIndexThreshold", 380)
        // Delay in millisecond between two shots when multi-shot captures are required by scene mode.
        set("OPScreenFlashCamera.ShotToShotDelay", 1000)
        // Whether to add a debug mask for OPSingleBokehCamera or not.
        set("OPSingleBokehCamera.DebugMask", false)
        // Whether OPSuperClearCamera should control HAL camera to have custom shutter state or not.
        set("OPSuperClearCamera.UseCustomShutterStateControl.Back", true)
        // Whether OPSuperClearCamera should control HAL camera to have custom shutter state or not.
        set("OPSuperClearCamera.UseCustomShutterStateControl.Front", true)
        // Whether to enable standard video stabilization for OPTimeLapseCamcorder or not.
        set("OPTimeLapseCamcorder.EnableStandardVideoStabilization", true)
        // Session type for time lapse camcorder.
        set("OPTimeLapseCamcorder.SessionType", 0x0)
        // Whether OPTimeLapseCamcorder should use OpenGL preview output or not.
        set("OPTimeLapseCamcorder.UseOpenGLPreviewOutput", true)
        // LuxIndex threshold to start using flash for torch mode.
        set("OPTorchCamera.LuxIndexThreshold", 400)
        // LuxIndex threshold to start using flash for torch mode with tele camera.
        set("OPTorchCamera.LuxIndexThreshold.Tele", 410)
        // Maximum torch duration.
        set("OPTorchCamera.TorchDuration.Max", 2500)
        // Minimum torch duration.
        set("OPTorchCamera.TorchDuration.Min", 2000)
        // Whether to enable vivid effect or not.
        set("OPVividEffectCamera.ForceApplyVividEffect", false)
        // Maximum length of short side of preview frame of panorama camera.
        set("PanoramaCamera.MaxPreviewFrameSide", 240)
        // Delay in millisecond to stop camera preview after capturing is completed.
        set("PanoramaCaptureMode.DelayToStopCapture", 500L)
        // Whether panorama capture mode is enabled by default or not.
        set("PanoramaCaptureMode.EnableByDefault", false)
        // Maximum length of short side of captured picture.
        set("PanoramaCaptureMode.MaxPhotoSide", 4160)
        // Duraion of moving preview animation in PanoramaCaptureMode
        set("PanoramaCaptureMode.MovingPreviewAnimationDuration", 375L)
        // Threshold of bytes of pending media saving bytes to high.
        // 512M
        set("PhotoCaptureController.HighPendingMediaSavingBytes", 536870912)
        // Bytes to be reserved to avoid storage full.
        // 100M
        set("PhotoCaptureController.LowStorageThresholdBytes", 104857600)
        set("PhotoCaptureController.MaxShotToShowInterval", 800)
        // Default long press behavior of PhotoCaptureMode.
        set("PhotoCaptureMode.DefaultLongPressBehavior", "BURST_PHOTO")
        // Whether to enable auto night capture mode or not.
        set("PhotoCaptureMode.EnableAutoNightMode", true)
        set("PhotoCaptureMode.EnableByDefault", false)
        set("PhotoCaptureMode.EnableFaceSuperResolution.Front", true)
        // Whether to enable UI feedback for long exposure or not.
        set("PhotoCaptureMode.EnableUIFeedbackForLongExposure", true)
        // Duration for starting auto switching to other cameras from front camera in milliseconds
        set("PhotoCaptureMode.FrontCameraAutoSwitchingDelay", 200)
        // Whether to hide thumbnail icon when capturing high-resolution picture or not.
        set("PhotoCaptureMode.HideThumbnailIconWhenCapturingHighResolution", true)
        // Whether to enable filters in PhotoCaptureMode or not.
        set("PhotoCaptureMode.IsFilterEnabled", true)
        // Default maximum zoom of macro camera.
        set("PhotoCaptureMode.MaxMacroZoom", 2.0)
        set("PhotoCaptureMode.MinEnableMacroZoomSensorSize", 5038848)
        // Progress to start stroking indicator of QuickVideoRecordingButton in quick video recording.
        set("PhotoCaptureMode.QuickVideoRecordingDraggingZoomProgressStart", 0.9)
        // Interval of zooming update in millisecond.
        set("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUpdateInterval", 1)
        // The step factor to update ultra-wide camera zoom during dragging control in quick video recording.
        set("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUltraWideStepFactor", 0.0035)
        // The step factor to update wide camera zoom during dragging control in quick video recording.
        set("PhotoCaptureMode.QuickVideoRecordingDraggingZoomWideStepFactor", 0.05)
        // Whether to enable quick video recording feature or not.
        set("PhotoCaptureMode.QuickVideoRecordingEnabled", true)
        // Duration of scale and stroking animation of QuickVideoRecordingButton in millisecond.
        set("PhotoCaptureMode.QuickVideoRecordingLockStrokeScaleAnimDuration", 250)

        set("PhotoCaptureMode.QuickVideoRecordingPrimaryButtonScaleFactor", 0.75)
        // The end scale factor of QuickVideoRecordingRippleView to start ripple animation in quick video recording.
        set("PhotoCaptureMode.QuickVideoRecordingRippleEndScaleFactor", 1.0)
        // The start scale factor of QuickVideoRecordingRippleView to start ripple animation in quick video recording.
        set("PhotoCaptureMode.QuickVideoRecordingRippleStartScaleFactor", 0.8)
        // Duration of ripple animation in quick video recording mode in millisecond.
        set("PhotoCaptureMode.QuickVideoRecordingRippleAnimDuration", 1000)
        // Translate factor to update ripple animation that emitting from QuickVideoButton to the direction of Time Lapse CaptureMode.
        set("PhotoCaptureMode.QuickVideoRecordingRippleTranslateFactor", 30)
        // Duration of transition to start recording video in quick video recording.
        set("PhotoCaptureMode.QuickVideoRecordingUITransitionDuration", 300)
        // Length of short side of frame for quick video recording.
        set("PhotoCaptureMode.QuickVideoRecordingShortSide", 720)
        // Preview size of UI container to show quick video recording UI.
        set("PhotoCaptureMode.QuickVideoResolutionContainerSize", "1920x1080")
        // Duration of text drawing and scaling animation of QuickVideoTextContainer.
        set("PhotoCaptureMode.QuickVideoTextAnimation.Duration", 300)
        // Whether to reset filter when entering PhotoCaptureMode or not for back camera.
        set("PhotoCaptureMode.ResetFilterWhenEntering.Back", false)
        // Whether to reset filter when entering PhotoCaptureMode or not for front camera.
        set("PhotoCaptureMode.ResetFilterWhenEntering.Front", false)
        // Whether to reset filter when first entering PhotoCaptureMode or not for back camera.
        set("PhotoCaptureMode.ResetFilterWhenFirstEntering.Back", false)
        // Whether to reset filter when first entering PhotoCaptureMode or not for front camera.
        set("PhotoCaptureMode.ResetFilterWhenFirstEntering.Front", false)
        // Whether to reset filter when switching lens facing in PhotoCaptureMode or not for back camera.
        set("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Back", false)
        // Whether to reset filter when switching lens facing PhotoCaptureMode or not for front camera.
        set("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Front", false)
        // Whether to reset filter when application is launched by launcher or not for back camera.
        set("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Back", false)
        // Whether to reset filter when application is launched by launcher or not for front camera.
        set("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Front", false)
        // Whether to reset full size picture when entering PhotoCaptureMode or not for back camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Back", false)
        // Whether to reset full size picture when entering PhotoCaptureMode or not for front camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Front", false)
        // Whether to reset full size picture when first entering PhotoCaptureMode or not for back camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Back", true)
        // Whether to reset full size picture when first entering PhotoCaptureMode or not for front camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Front", true)
        // Whether to reset full size picture when switching lens facing in PhotoCaptureMode or not for back camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Back", false)
        // Whether to reset full size picture when switching lens facing PhotoCaptureMode or not for front camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Front", false)
        // Whether to reset full size picture when application is launched by launcher or not for back camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Back", true)
        // Whether to reset full size picture when application is launched by launcher or not for front camera.
        set("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Front", true)
        // Whether to reset scene enhancement when entering mode or not.
        set("PhotoCaptureMode.ResetSceneEnhancementWhenEntering", false)
        // Whether to reset scene enhancement when application is launched in normal camera or not.
        set("PhotoCaptureMode.ResetSceneEnhancementWhenLaunchingByLauncher", true)
        // Whether to reset scene enhancement when switching lens facing in PhotoCaptureMode.
        set("PhotoCaptureMode.ResetSceneEnhancementWhenSwitchingLensFacing", false)
        // Whether to reset zoom when disabling macro in PhotoCaptureMode or not.
        set("PhotoCaptureMode.ResetZoomWhenDisablingMacro", false)
        // Name of special filter to apply when camera has special facing (e.g. infrared camera)
        set("PhotoCaptureMode.SpecialFilterForInfraredCamera", "Infrared")
        // Name of special filter to apply when camera has special facing (e.g. mono camera)
        set("PhotoCaptureMode.SpecialFilterForMonoCamera", "Mono")
        // Whether to apply the same filter being applied to one lens facing to all other lens facing or not.
        set("PhotoCaptureMode.SyncFiltersBetweenLensFacing", true)
        // Time to leave infrared filter after pausing.
        // 5 minutes
        set("PhotoCaptureMode.TimeToLeaveSpecialFilterAfterPausing", 300000)
        // Whether PhotoCaptureMode uses fullsize picture only for front camera or not.
        set("PhotoCaptureMode.UseFullSizeFrontCameraOnly", false)
        // Whether to use multiple lenses or not.
        set("PhotoCaptureMode.UseMultiLenses", true)
        // Whether to use multiple lenses in service mode or not.
        set("PhotoCaptureMode.UseMultiLensesInServiceMode", true)
        // Whether enable auto-switching of front ultra wide camera by rotating device or not.
        set("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation", false)
        // Number of detected faces to ignore hint to use ultra-wide front camera for group photo.
        set("PhotoCaptureMode.UWFrontCameraHintFaceThreshold", 4)
        // LuxIndex threshold to use ultra-wide front camera.
        set("PhotoCaptureMode.UWFrontCameraHintLuxIndexThreshold", 250.0)
        // Delay of animation to open/close hint view for ultra-wide camera in millisecond.
        set("PhotoCaptureMode.UWFrontCameraHintOpenCloseDelay", 500)
        // Whether to switch ultra wide front camera directly without showing hint to user.
        set("PhotoCaptureMode.UWFrontCameraSwitchWithoutShowHint", true)
        // Whether to use ContentResolver's OutputStream for saving media or not.
        set("PhotoSavingTask.UsingContentResolverOutputStreamSaving", false)
        // Whether to ignore all plugins or not.
        set("PluginManager.IgnorePlugins", true)
        // Init animation delay of second layer item
        set("PrimaryActionPanel.DelaySecondLayerItemFadeInOutAnimation", 100)
        // Delay time before the first settings item (from the second to the Nth) starting to animate.
        set("PrimaryActionPanel.DelaySettingsItemAnimation", 30)
        // Duration time of expanding/collapsing action panel.
        set("PrimaryActionPanel.DurationExpandCollapsePanel", 300)
        // Fade in out animation duration of second layer item
        set("PrimaryActionPanel.DurationFadeInOutAnimation", 200)
        // Duration time of secondary panel items(except first) initial animation
        set("PrimaryActionPanel.DurationSettingsItemInitialAnimation", 100)

        set("Priority.FlashHdrPriority", "flash")
        // Extra timeout in microseconds for ForEachWrapper operation in AbstractCameraCore.
        set("Profiling.AbstractCameraCore.ForEachWrapper.TimeoutMicros", 0)
        // Whether to profile layout of activity or not.
        set("Profiling.Activity.Layout", false)
        // Whether to profile layout measuring of activity or not.
        set("Profiling.Activity.LayoutMeasuring", false)
        // Whether to profile calculation of camera preview bounds or not.
        set("Profiling.BlurCameraPreviewCover.CameraPreviewCoverGenerating", false)
        // Whether to profile duration to open camera.
        set("Profiling.Camera.OpenCamera", true)
        // Whether to profile duration to start preview.
        set("Profiling.Camera.StartPreview", true)
        set("Profiling.Camera2Core.AbortCaptures", true)
        set("Profiling.Camera2Core.StopRepeating", false)
        // Whether to profile the time taken to convert wrapped interface to native object.
        set("Profiling.CameraCore.InterfaceCreation", false)
        // Whether to profile the time taken to bind wrapper onto native object.
        set("Profiling.CameraCore.WrapperBinding", false)
        // Whether to profile the time taken to convert with a YUV image or not.
        set("Profiling.Image.YuvConversion", false)
        // Whether to profile the time taken to save a media or not.
        set("Profiling.MediaSavingTask", false)
        // Whether to profile the memory usage of native memory or not.
        set("Profiling.NativeMemory.MemoryUsage", false)
        // Whether to profile the time taken to launch and opening the main UI or not.
        set("Profiling.OnePlusCameraApp.LaunchPerformance", false)
        // Whether to profile the duration to attach OnePlusCamera.
        set("Profiling.OnePlusCameraComponent.CameraAttaching", false)
        // Whether to profile the duration to detach OnePlusCamera.
        set("Profiling.OnePlusCameraComponent.CameraDetaching", false)
        // Whether to profile the time taken to initialize native camera list or not.
        set("Profiling.OnePlusCameraComponent.CameraListReady", false)
        // Whether to profile OPFilterCameraImpl's Fps during previewFilter
        set("Profiling.OPFilterCameraImpl.PreviewFilterFps", false)
        // Whether to profile OPFilterCameraImpl's Fps during videoFilter
        set("Profiling.OPFilterCameraImpl.VideoFilterFps", false)
        //Whether to profile OPMicroscopeCamera's current blur info or not.
        set("Profiling.OPMicroscopeCamera.BlurInfo", false)
        set("Profiling.Panorama.EngineInfo", false)
        set("Profiling.Panorama.Frame", false)
        set("Profiling.PhotoCaptureMode.LongExposureCaptureDecisions", false)
        set("Profiling.PreviewFrameCamcorder.ProcessPreviewFrame", false)
        set("Profiling.ThumbnailIcon.PostviewDecoding", false)
        set("Profiling.ThumbnailIcon.ShowingCapturingThumbnailImage", false)
        set("Profiling.Viewfinder.CameraPreviewCapturing", false)
        // Whether to enable super slow-motion video recording or not.
        set("QualcommInterpolationCamcorder.EnableSuperSlowMotion", false)
        // Video interpolation factor.
        set("QualcommInterpolationCamcorder.InterpolationFactor", 2)
        // Whether quick snapshot camera is enabled or not.
        set("QuickSnapshot.IsEnabled", true)
        // Whether to keep using same resolution while switching between PhotoCaptureMode and VideoCaptureMode.
        set("ResolutionManager.KeepResolutionAcrossSelectors", false)
        // Preview size of UI container for multi-camera.
        set("ResolutionManager.MultiCameraPreviewContainerSize", "1920x1080")
        // Preview size of UI container for single camera.
        set("ResolutionManager.SingleCameraPreviewContainerSize", "1920x1080")
        // Whether SceneDetectionCamera should use deep-learning engine or not.
        set("SceneDetectionCamera.UseFpp", false)

        set("SceneDetectionCamera.StartingDelay", 1000L)
        // Whether OP scene detection renderer is enabled or not.
        set("SceneDetectionRenderer.IsEnabled", false)
        // Delay to close ScreenFlashPresenter after capturing is completed in milliseconds.
        set("ScreenFlashPresenter.ClosingDelay", 500)
        // Duration of ScreenFlashPresenter in milliseconds to restore brightness when closing.
        set("ScreenFlashPresenter.ClosingDuration", 200)
        // Size of cutout to reserve black bounding rect.
        set("ScreenFlashPresenter.CutoutArea", "")
        // Duration of ScreenFlashPresenter in milliseconds to lift brightness when opening
        set("ScreenFlashPresenter.OpeningDuration", 300)
        // Whether the device can support a tripod or not.
        set("SettingsFragment.IsTripodSupported", true)
        // Whether saving to removable storage is allowed or not.
        set("SettingsFragment.IsSaveToRemovableStorageAllowed", false)
        // Simulate failure to stop camcorder.
        set("Simulation.Camcorder.ErrorStopping", false)
        // Simulate failure to create capture session in Camera2Core.
        set("Simulation.Camera2Core.CreateCaptureSessionFailure", false)
        // Whether to simulate slow camera list update or not.
        set("Simulation.CameraManager.SlowCameraListUpdate", false)
        // Camcorder settings preparing delay.
        set("Simulation.Delay.Camcorder.SlowPreparation", 0)
        // Camcorder capturing preview delay.
        set("Simulation.Delay.Camcorder.SlowPreviewCapturing", 0)
        // Camcorder settings releasing delay.
        set("Simulation.Delay.Camcorder.SlowReleasing", 0)
        // Camcorder stopping delay.
        set("Simulation.Delay.Camcorder.SlowStopping", 0)
        // Delay in milliseconds to call callbacks of CaptureStateListener in Camera2Core.
        set("Simulation.Delay.Camera2Core.SlowCaptureStateCallback", 0)
        // Delay in milliseconds to prepare GLPreviewOutput in Camera2Core.
        set("Simulation.Delay.Camera2Core.SlowGLPreviewOutputPreparation", 0)
        // Delay in milliseconds to open camera device in Camera2Core.
        set("Simulation.Delay.Camera2Core.SlowOpeningDevice", 0)
        // Delay in milliseconds to start preview preparation in Camera2Core.
        set("Simulation.Delay.Camera2Core.SlowStartingPreviewPreparation", 0)
        // Delay in milliseconds to stop preview in Camera2Core.
        set("Simulation.Delay.Camera2Core.SlowStoppingPreview", 0)
        // Delay time in milliseconds to acquire tokens in CameraAccessManager.
        set("Simulation.Delay.CameraAccessManager.SlowTokenAcquiring", 0)
        // Delay time in milliseconds to release acquired tokens in CameraAccessManager.
        set("Simulation.Delay.CameraAccessManager.SlowTokenReleasing", 0)
        // Delay in milliseconds to finish mirroring in OPMirrorCamera.
        set("Simulation.Delay.OPMirrorCamera.SlowMirroring", 0)
        // Delay time in milliseconds for handling frame to mimic heavy workload.
        set("Simulation.Delay.Panorama.SlowFrameProcessing", 0)
        // Delay in milliseconds to load shutter sound by SoundPool.
        set("Simulation.Delay.SoundPool.SlowLoadingSound", 0)
        // Total time to generate video in millisecond.
        set("Simulation.Delay.VideoCaptureController.SlowGeneratingFile", 0)
        // Simulate slow scene detection.
        set("Simulation.FppSceneDetectionCamera.SlowDetection", false)
        // Simulate detection of handshake.
        set("Simulation.HandshakeDetectionUI.Handshake", false)
        // Simulate detection of lens stain.
        set("Simulation.LensStainDetection.StainDetected", false)
        // Simulate updating of location.
        set("Simulation.LocationManager.LocationUpdate", false)
        // Whether to use camera 2 or camera 5 for ultra-wide.
        set("Simulation.OPInfraredCamera.UseUWCamera", false)
        // Simulate slow scene detection.
        set("Simulation.OPSceneDetectionCamera.SlowDetection", false)
        // Probability to simulate preparation failure when starting camcorder (Range: 0 ~ 1.0).
        set("Simulation.Probability.Camcorder.PreparationFailure", 0.0)
        // Probability to simulate camera error (Range: 0 ~ 1.0).
        set("Simulation.Probability.Camera2Core.RandomCameraError", 0.0)
        // Probability to simulate camera open failure (Range: 0 ~ 1.0).
        set("Simulation.Probability.Camera2Core.RandomCameraOpenFailure", 0.0)
        // Probability to simulate capture failure (Range: 0 ~ 1.0).
        set("Simulation.Probability.Camera2Core.RandomCaptureFailure", 0.0)
        // Probability to simulate failure of creating capture session (Range: 0 ~ 1.0).
        set("Simulation.Probability.Camera2Core.RandomCreateCaptureSessionFailure", 0.0)
        // Whether slow-motion capture mode is enabled by default or not.
        set("SlowMotionCaptureMode.EnableByDefault", false)
        // Whether to always show flash mode action item when capturing.
        set("SlowMotionCaptureMode.EnableFlashModeActionItemWhenCapturing", false)
        // Target resolution to capture with 120 FPS.
        set("SlowMotionCaptureMode.TargetResolutions.120FPS", "1280x720")
        // Target resolution to capture with 240 FPS.
        set("SlowMotionCaptureMode.TargetResolutions.240FPS", "1280x720")
        // Target resolution to capture with 480 FPS.
        set("SlowMotionCaptureMode.TargetResolutions.480FPS", "1280x720")
        // Target resolution to capture with 960 FPS.
        set("SlowMotionCaptureMode.TargetResolutions.960FPS", "1280x720")
        // Whether SoundPool is enabled or not.
        set("SoundPool.IsEnabled", true)

        set("ThumbnailIcon.BurstThumbnailIconUpdateIndexInterval", 6)
        // Whether to enable quick sharing feature or not.
        set("ThumbnailIcon.EnableQuickSharing", true)
        // Duration in milliseconds of thumbnail icon entering animation when filmstrip showing up.
        set("ThumbnailIcon.FilmstripEnterAnimation.Duration", 400)
        // Whether to ignore postview when showing thumbnail icon or not.
        set("ThumbnailIcon.IgnorePostview", false)
        // Quantity of app icons for quick share.
        set("ThumbnailIcon.QuickSharingAppCount", 3)
        // The disabling alpha of quick share app icon.
        set("ThumbnailIcon.QuickSharingDisableAlpha", 0.6)
        // Duration in milliseconds of quick share app icon alpha animation.
        set("ThumbnailIcon.QuickSharingDisableAlphaDuration", 200)
        // Duration in milliseconds of quick share app icon scale animation.
        set("ThumbnailIcon.QuickSharingIconScaleAnimationDuration", 150)
        // The scaling ratio of quick share app icon.
        set("ThumbnailIcon.QuickSharingIconScaleRatio", 1.3)
        // Animation start delay time in milliseconds for the second round ripple animation.
        set("ThumbnailIcon.QuickSharingNextRoundRippleAnimationStartDelay", 350)
        // Alpha value to set the overlay when photo frame animation end.
        set("ThumbnailIcon.QuickSharingPhotoFrameAnimationEndAlpha", 255)
        // Alpha value to set the overlay when photo frame animation start.
        set("ThumbnailIcon.QuickSharingPhotoFrameAnimationStartAlpha", 0)
        // Scale value to set the photo frame when animation start.
        set("ThumbnailIcon.QuickSharingPhotoFrameAnimationStartScale", 0.8)
        // Duration of quick share app icon ripple animation in milliseconds.
        set("ThumbnailIcon.QuickSharingRippleAnimationDuration", 1417)
        // The maximum repeat times for quick share app icon ripple animation.
        set("ThumbnailIcon.QuickSharingRippleAnimationMaxTimes", 6)
        // The maximum repeat times for quick share app icon ripple animation.
        set("ThumbnailIcon.QuickSharingRippleAnimationRepeatCount", 2)
        // The scaling ratio of quick share app icon ripple animation.
        set("ThumbnailIcon.QuickSharingRippleAnimationTargetScale", 2.3)
        // Animation start delay time in milliseconds for the second ripple animation.
        set("ThumbnailIcon.QuickSharingSecondRippleAnimationStartDelay", 250)
        // Animation duration in milliseconds for quick share view animation.
        set("ThumbnailIcon.QuickSharingAnimation.Duration", 425)
        // Animation duration in milliseconds for quick share message animation.
        set("ThumbnailIcon.QuickSharingMessageAnimation.Duration", 200)
        // Initial x-axis rotation of quick share app icon panel.
        set("ThumbnailIcon.QuickSharingAppIconPanel.InitRotation", 135.0)
        // Initial x-axis rotation of quick share app icon panel in RTL layout.
        set("ThumbnailIcon.QuickSharingAppIconPanel.InitRotation.Rtl", 225.0)
        // Alpha of thumbnail icon when disabling.
        set("ThumbnailIcon.ThumbnailIconDisabling.Alpha", 0.5)
        // Duration in milliseconds of ThumbnailIcon disabling animation.
        set("ThumbnailIcon.ThumbnailIconDisabling.Duration", 200)
        // Duration in milliseconds of ThumbnailIcon enabling animation.
        set("ThumbnailIcon.ThumbnailIconEnabling.Duration", 200)
        // Duration in milliseconds to show ThumbnailIcon postview when capturing.
        set("ThumbnailIcon.ThumbnailIconPostview.DelayShowDuration", 500)
        // Animation duration in milliseconds of ThumbnailIcon showing/hiding thumbnail image.
        set("ThumbnailIcon.ThumbnailImageAnimation.Duration", 330)
        // The end scale value for ThumbnailIcon showing thumbnail image animation.
        set("ThumbnailIcon.ThumbnailImageAnimation.Scale", 0.0)
        set("TimeLapseCamcorderImpl.DefaultVideoSize.Back", "1920x1080")
        set("TimeLapseCamcorderImpl.DefaultVideoSize.Front", "1920x1080")
        // Whether to use capture session optimization for recording and need to prepare recorder surface first or not.
        set("TimeLapseCamcorderImpl.PrepareRecorderSurfaceFirst", true)
        // Whether to disable zoom when start recording in TimeLapseCaptureMode or not.
        set("TimeLapseCaptureMode.DisableZoomWhenStartRecording", true)
        // Whether to enable Time Lapse capture mode by default or not.
        set("TimeLapseCaptureMode.EnableByDefault", false)
        // Whether speed ratio action item should be enabled or not in TimeLapseCaptureMode.
        set("TimeLapseCaptureMode.EnableSpeedRatioActionItem", false)
        // Whether to enable color-edge-correction in TimeLapseCaptureMode or not.
        set("TimeLapseCaptureMode.IsColorEdgeCorrectionEnabled", false)
        // Time Lapse mode limited max zoom value.
        set("TimeLapseCaptureMode.LimitMaxZoom", 10.0)
        // Whether Touch3AControl should keep showing 3A indicators until resetting 3A or not.
        set("Touch3AControl.AlwaysShowIndicatorsUntilReset", true)
        // Duration for exposure indicator animation in milliseconds.
        set("Touch3AControl.ExposureIndicatorAnimationDuration", 125)
        // Scale value of exposure indicator animation.
        set("Touch3AControl.ExposureIndicatorAnimationScale", 1.0)
        // Delay time in millisecond to show exposure indicator after starting focusing action.
        set("Touch3AControl.ExposureIndicatorFocusDelayDuration", 30L)
        // Duration of indicator staying on screen for exposure in milliseconds.
        set("Touch3AControl.ExposureIndicatorVisibleDuration", 3000)
        // Duration for focus indicator animation in milliseconds.
        set("Touch3AControl.FocusIndicatorAnimationDuration", 100)
        // Scale value of focus indicator animation.
        set("Touch3AControl.FocusIndicatorAnimationScale", 1.0)
        // Duration of indicator staying on screen for focusing in milliseconds.
        set("Touch3AControl.FocusIndicatorVisibleDuration", 3000)
        // Duration of full exposure bar staying on screen for focusing in milliseconds.
        set("Touch3AControl.FullExposureBarVisibleDuration", 1000)
        // Alpha value for when 3A indicator is in low-profile mode
        set("Touch3AControl.LowProfileAlpha", 0.5f)
        // Delay time in millisecond to reset ROI and exposure for 3A locking.
        set("Touch3AControl.Reset3ATimeout", -1)
        // Whether to trace enabling of simple feature cameras or not.
        set("Tracing.AbstractCaptureMode.SimpleFeatureCameraEnabling", false)
        // Whether to trace enabling state of ActionPanelItem or not.
        set("Tracing.ActionPanel.EnablingState", true)
        // Whether to trace icon setting or not.
        set("Tracing.ActionPanel.ItemIcon", true)
        // Whether to trace action items being added/removed from ActionPanel or not.
        set("Tracing.ActionPanel.Items", true)
        // Whether to trace layout request of activity or not.
        set("Tracing.Activity.LayoutRequest", false)
        // Whether to trace usage of buffer pool of anonymous NativeImage or not.
        set("Tracing.AnonymousNativeImage.DefaultBufferPoolUsage", false)
        // Whether to trace output buffer of GLCamcorder or not.
        set("Tracing.Camcorder.GLVideoOutput", true)
        // Whether to trace usage of preview frame buffer pool for target or not.
        set("Tracing.Camera.PreviewFrameBufferPoolUsage", false)
        // Whether to trace camera locking or not.
        set("Tracing.CameraActivity.CameraLock", false)
        // Whether to trace suspending camera opening or not.
        set("Tracing.CameraActivity.CameraOpenSuspending", false)
        // Whether to trace requesting to start camera preview or not.
        set("Tracing.CameraActivity.CameraPreviewStartingRequest", false)
        // Whether to trace suspending camera preview or not.
        set("Tracing.CameraActivity.CameraPreviewSuspending", false)
        // Whether to trace disabling capture UI or not.
        set("Tracing.CameraActivity.CaptureUIDisabling", false)
        // Whether to trace rotation locking or not.
        set("Tracing.CameraActivity.RotationLock", false)
        // Whether to trace touch events dispatched to CameraActivity or not.
        set("Tracing.CameraActivity.TouchEvents", false)
        // Whether to trace GLPreviewOutput of Camera or not.
        set("Tracing.CameraCore.GLPreviewOutput", true)
        // Whether to trace the time taken to convert wrapped interface to native object.
        set("Tracing.CameraCore.InterfaceConversion", false)
        // Whether to trace the time taken to bind wrapper onto native object.
        set("Tracing.CameraCore.WrapperBinding", false)
        // Whether to trace release and attach of CameraPreviewCover or not.
        set("Tracing.CameraPreviewCover.Handles", false)
        // Whether to trace button background transition of capture bar or not.
        set("Tracing.CaptureBar.ButtonBackgroundTransition", false)
        // Whether to trace button icon transition of capture bar or not.
        set("Tracing.CaptureBar.ButtonIconTransition", false)
        // Whether to trace touch events dispatched to capture bar or not.
        set("Tracing.CaptureBar.TouchEvents", false)
        // Whether to trace manual dragging state or not.
        set("Tracing.CaptureModesPanel.State", false)
        // Whether to trace operations of ContentResolverOutputStream or not.
        set("Tracing.ContentResolverOutputStream", false)
        // Whether to trace frames handled and dispatched by Dispatcher or not.
        set("Tracing.Dispatcher.Frames", false)
        // Whether to trace state corruption of Dispatcher or not.
        set("Tracing.Dispatcher.StateCorruption", false)
        // Whether to trace content URI locking or not.
        set("Tracing.FileManager.ContentUriLock", false)
        // Whether to trace information of pictures being processed or not.
        set("Tracing.FileManager.PictureProcessingInfo", false)
        // Whether to trace information of temporary media being created in FileManager or not.
        set("Tracing.FileManager.TemporaryMedia", false)
        // Whether to trace creation of File instances or not.
        set("Tracing.Files.FileCreation", false)
        // Whether to trace instances of Image or not.
        set("Tracing.Image.Instances", false)
        // Whether to trace the memory usage of instance of Image or not.
        set("Tracing.Image.NativeMemoryUsage", false)
        // Whether to trace the time taken to release native image or not.
        set("Tracing.Image.Releasing", true)
        // Whether to trace the time taken to release native image by GC or not.
        set("Tracing.Image.ReleasingByGC", true)
        // Whether to trace usage of Image in ImageReader or not.
        set("Tracing.ImageReader.ImageUsage", false)
        // Whether to trace usage of Image in ImageWriter or not.
        set("Tracing.ImageWriter.ImageUsage", false)
        // Whether to trace allocations of ION memory or not.
        set("Tracing.IONMemory.Allocations", false)
        // Whether to trace deleting files from internal/external storage or not.
        set("Tracing.MediaDelete", false)
        // Whether to trace state of MediaRecorder wrapper or not.
        set("Tracing.MediaRecorder.State", false)
        // Whether to trace details of media saving operation or not.
        set("Tracing.MediaSaving", false)
        // Whether to trace MediaSavingTask or not.
        set("Tracing.MediaSavingTask", false)
        // Whether to trace the memory usage of instance of NativeCameraMetadata or not.
        set("Tracing.NativeCameraMetadata.MemoryUsage", false)
        // Whether to trace the duration to attach OnePlusCamera.
        set("Tracing.OnePlusCameraComponent.CameraAttaching", false)
        // Whether to trace capture decision rates or not.
        set("Tracing.OPCamera2Core.CaptureDecisionRate", false)
        // Whether to trace gyroscope detection or not.
        set("Tracing.OPCamera2Core.Gyroscope", false)
        // Whether to trace usage of Image in RedirectImageReader or not.
        set("Tracing.RedirectImageReader.ImageUsage", false)
        // Whether to trace request of image buffers and metadata or not.
        set("Tracing.RawControlCamera.RequestRaw", false)
        // Whether to trace ownership of Image or not.
        set("Tracing.SharedOwnershipImage.Ownership", false)
        // Whether to trace information of current capturing thumbnail bitmap or not.
        set("Tracing.ThumbnailIcon.CapturingThumbnailInfo", false)
        // Whether to trace latest media information changed in ThumbnailIcon or not.
        set("Tracing.ThumbnailIcon.LatestMediaInfoChanged", false)
        // Whether to trace decoding of thumbnail image or not.
        set("Tracing.ThumbnailIcon.ThumbnailImageDecoding", false)
        // Whether to trace visibility of 3A indicator of Touch3AControl or not.
        set("Tracing.Touch3AControl.IndicatorsVisibility", false)
        // Whether to trace the time taken between two CameraPreviewFrame events or not.
        set("Tracing.Viewfinder.CameraPreviewCapture", true)
        // Extra space to reserve to avoid storage full.
        set("VideoCaptureController.LowStorageThresholdBytes", 120 * 1024 * 1024)
        // Minimum duration in millisecond to pause a video recording session successfully.
        set("VideoCaptureController.MinDurationToPause", 0)
        // Reservation time in millisecond for shutter sound of video recording to be loaded by SoundPool.
        set("VideoCaptureController.ShutterSoundLoadingReservationTime", 500)
        // Threshold temperature to notify user battery is too hot.
        set("VideoCaptureController.ThresholdHighBatteryTemperature", 49)
        // Threshold to quit the background
        set("VideoCaptureMode.AthenaNeedMemRecorder", 1000)
        // Whether to disable 4K(60fps) filter or not.
        set("VideoCaptureMode.Disable4K60FPSFilter", true)
        // Whether to disable 4K filter or not.
        set("VideoCaptureMode.Disable4KFilter", false)
        // Whether to disable 4K HIS(HyperImageStabilization) filter or not.
        set("VideoCaptureMode.Disable4KHis", false)
        // Whether to disable bokeh filter or not.
        set("VideoCaptureMode.DisableBokehFilter", false)
        // Whether to disable 1080P(60fps) filter or not.
        set("VideoCaptureMode.Disable1080P60FPSFilter", false)
        // Whether to disable Hyper Image Stabilization filter or not.
        set("VideoCaptureMode.DisableHyperStabilizationFilter", false)
        // Whether to disable night filter or not.
        set("VideoCaptureMode.DisableNightFilter", false)
        // Whether to enable face detection for back camcorder or not.
        set("VideoCaptureMode.EnableBackCameraFaceDetection", false)
        // Whether to enable VideoCaptureMode by default or not.
        set("VideoCaptureMode.EnableByDefault", false)
        // Whether to enable multiple lenses or not.
        set("VideoCaptureMode.EnableMultiLenses", true)
        // Fixed resolution to record video in service mode.
        set("VideoCaptureMode.FixedResolutionForServiceMode", "1920x1080")
        // Name of camera lens to be forcibly opened when entering VideoCaptureMode.
        set("VideoCaptureMode.ForceOpeningSpecificLens", "")
        // Whether to enable color-edge-correction or not.
        set("VideoCaptureMode.IsColorEdgeCorrectionEnabled", false)
        // Whether to enable video filters or not.
        set("VideoCaptureMode.IsFilterEnabled", true)
        // Whether OIS should be enabled or not.
        set("VideoCaptureMode.IsOisEnabled", false)
        // Whether to enable OP video HDR feature or not.
        set("VideoCaptureMode.IsVideoHdrEnabled", true)
        // Maximum zoom ratio for recording videos in back camera.
        set("VideoCaptureMode.LimitMaxZoom", 0.0)
        // Packages that are not using multiple lenses in service mode.
        set("VideoCaptureMode.PackagesNotUsingMultiLensesInServiceMode", "")
        // Use the specific duration (milliseconds) to show video bokeh suggestion.
        set("VideoCaptureMode.ShowVideoBokenSuggestionDuration", 3000L)
        // Whether to use multiple lenses in service mode or not.
        set("VideoCaptureMode.UseMultiLensesInServiceMode", true)
        // Delay in millisecond to create camera output target of viewfinder
        set("Viewfinder.CreateOutputTargetDelay", 250L)
        // Delay in millisecond to create camera output target of viewfinder when service mode has been enabled.
        set("Viewfinder.CreateOutputTargetDelayForServiceMode", 250L)
        // Whether viewfinder should use SurfaceTexture output by default or not.
        set("Viewfinder.UseSurfaceTextureOutputByDefault", false)
        // Whether to enable zoom animation or not.
        set("ZoomControl.EnableZoomAnimation", true)
        // The number of decimal places for zoom display.
        set("ZoomControl.ZoomDecimalPlaces", 1)
        // Factor to convert key event to zoom value.
        set("ZoomControlImpl.HardwareButtonZoomFactor", 0.045)
        // Video recording animation time of ZoomControlImpl.
        set("ZoomControlImpl.VideoRecordingAnimationDuration", 325L)
        // Zoom factor to be applied to 2 finger's pinch scale.
        set("ZoomGestureControl.PinchScaleFactorRatio", 1.8)
    }.apply {
        // Logs elapsed wall time and the feature count at debug level. For example, a start of
        // 1000 and a finish of 1012 logs "Take 12 ms to initialize N feature(s)", where N is
        // whatever the initializer reports.
        Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize" +
                " ${initializedFeatureCount} feature(s)")
    }
}
