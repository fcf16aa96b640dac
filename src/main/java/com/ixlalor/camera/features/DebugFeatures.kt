/*
 * Switches on a batch of diagnostic settings in one initializeFeatures call: dump flags, verbose
 * logging, memory monitoring, forced filter and button visibility, and profiling and tracing
 * flags. Keys are grouped by their first segment, such as Dump, Profiling or Tracing, followed by
 * the component and item. The batch makes 45 set calls, so that is the count initializeFeatures
 * logs for it.
 */
package com.ixlalor.camera.features

/**
 * Initialize debugging features.
 */
internal fun initializeDebugFeatures() {
    initializeFeatures {
        // Dump
        it.set("Dump.Camera.PictureLocations", true)
        it.set("Dump.Camera2Core.PreviewCaptureCompleteRate", true)
        it.set("Dump.CameraCharacteristics.OnePlusTags", true)
        it.set("Dump.FileManager.ChangedContentUri", true)
        it.set("Dump.LocationManager.Location", true)
        it.set("Dump.ThumbnailIcon.SecureModeMediaIdList", true)

        // FloatingButtonUI
        it.set("FloatingButtonUI.ForceGoogleLensButtonVisible", true)

        // Log
        it.set("Log.PrintVerboseLogs", true)

        // MemoryMonitor
        it.set("MemoryMonitor.Enabled", true)

        // OPFilterCameraImpl
        it.set("OPFilterCameraImpl.EnableAppVideoFilter", true)

        // PhotoCaptureMode
        it.set("PhotoCaptureMode.IsFilterEnabled", true)

        // Profiling
        it.set("Profiling.AbstractCameraCore.ForEachWrapper.TimeoutMicros", 5000)
        // The TimeoutMicros entry just above, with the value 5000, is the only Int in this batch,
        // and every other entry is a Boolean true.
        it.set("Profiling.Activity.Layout", true)
        it.set("Profiling.Activity.LayoutMeasuring", true)
        it.set("Profiling.BlurCameraPreviewCover.CameraPreviewCoverGenerating", true)
        it.set("Profiling.CameraCore.InterfaceCreation", true)
        it.set("Profiling.CameraCore.WrapperBinding", true)
        it.set("Profiling.OnePlusCameraApp.LaunchPerformance", true)
        it.set("Profiling.OnePlusCameraComponent.CameraListReady", true)
        it.set("Profiling.OPFilterCameraImpl.PreviewFilterFps", true)
        it.set("Profiling.OPFilterCameraImpl.VideoFilterFps", true)
        it.set("Profiling.PhotoCaptureMode.LongExposureCaptureDecisions", true)
        it.set("Profiling.ThumbnailIcon.ShowingCapturingThumbnailImage", true)
        it.set("Profiling.Viewfinder.CameraPreviewCapturing", true)

        // Tracing
        it.set("Tracing.AbstractCaptureMode.SimpleFeatureCameraEnabling", true)
        it.set("Tracing.Camcorder.GLVideoOutput", true)
        it.set("Tracing.CameraActivity.CameraOpenSuspending", true)
        it.set("Tracing.CameraActivity.CameraPreviewStartingRequest", true)
        it.set("Tracing.CameraActivity.CameraPreviewSuspending", true)
        it.set("Tracing.CameraActivity.CaptureUIDisabling", true)
        it.set("Tracing.CameraCore.GLPreviewOutput", true)
        it.set("Tracing.CaptureModesPanel.State", true)
        it.set("Tracing.FileManager.ContentUriLock", true)
        it.set("Tracing.FileManager.PictureProcessingInfo", true)
        it.set("Tracing.FileManager.TemporaryMedia", true)
        it.set("Tracing.MediaDelete", true)
        it.set("Tracing.MediaSaving", true)
        it.set("Tracing.MediaSavingTask", true)
        it.set("Tracing.OnePlusCameraComponent.CameraAttaching", true)
        it.set("Tracing.OPCamera2Core.CaptureDecisionRate", true)
        it.set("Tracing.ThumbnailIcon.CapturingThumbnailInfo", true)
        it.set("Tracing.ThumbnailIcon.LatestMediaInfoChanged", true)
        it.set("Tracing.ThumbnailIcon.ThumbnailImageDecoding", true)
        it.set("Tracing.Touch3AControl.IndicatorsVisibility", true)

        // VideoCaptureMode
        it.set("VideoCaptureMode.IsFilterEnabled", true)
    }
}
