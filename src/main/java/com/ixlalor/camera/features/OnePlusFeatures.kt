/*
 * Turns on nine EnableByDefault capture-mode flags and one OPCamera2Core flag, using the indexed
 * form it[name] = value, which calls the same Boolean set operator.
 */
package com.ixlalor.camera.features

/**
 * Initialize OnePlus features.
 */
internal fun initializeOPlusFeatures() {
    initializeFeatures {
        it["BokehCaptureMode.EnableByDefault"] = true
        it["DocumentScanningCaptureMode.EnableByDefault"] = true
        it["ManualCaptureMode.EnableByDefault"] = true
        it["NightCaptureMode.EnableByDefault"] = true
        it["OPCamera2Core.AlwaysUsingAppPictureProcessing"] = true
        it["PanoramaCaptureMode.EnableByDefault"] = true
        it["PhotoCaptureMode.EnableByDefault"] = true
        it["SlowMotionCaptureMode.EnableByDefault"] = true
        it["TimeLapseCaptureMode.EnableByDefault"] = true
        it["VideoCaptureMode.EnableByDefault"] = true
    }
}
