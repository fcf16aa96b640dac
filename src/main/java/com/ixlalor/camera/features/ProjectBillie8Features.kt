/*
 * Uses the indexed form to set a replacement-wait timeout, fingerprint support, a 4.6875 panorama
 * shrink ratio, single upscaled full-size pictures and a battery threshold of 44, and turns off
 * HIS and tripod support.
 */
package com.ixlalor.camera.features

internal fun initializeBillie8Features() {
    initializeFeatures {
        // 180_000 is an Int literal with a digit separator, equal to 180000.
        it["FileManager.TimeoutWaitingForReplacingPicture"] = 180_000
        it["FingerprintManager.IsFingerprintEnabled"] = true
        it["MorphoPanoramaCamera.DefaultShrinkRatio"] = 4.6875
        it["OPFullPictureSizeCamera.AlwaysUsingUpscale"] = true
        it["OPFullPictureSizeCamera.UseSinglePictureSize"] = true
        it["OPHyperImageStabilizationCamera.IsEnabled"] = false
        it["SettingsFragment.IsTripodSupported"] = false
        it["VideoCaptureController.ThresholdHighBatteryTemperature"] = 44
    }
}
