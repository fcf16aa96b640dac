/*
 * Enables high-quality panorama stitching, a 4000x3000 single-night raw size for the HDR and night
 * cameras, and the OzoAudio focus, wind-noise and zoom options for normal recording, with seven
 * expected cameras and an 11x5 screen ratio.
 */
package com.ixlalor.camera.features

internal fun initialize19811Features() {
    initializeFeatures {
        it.set("AlliesNormalCamcorder.EnableSetMaxGain", true)
        it.set("MorphoPanoramaCamera.UseHighQualityStitchingEffect", true)
        it.set("NormalCamcorder.DefaultVideoSize.Back", "3840x2160")
        it.set("OPCameraManager.ExpectedCameraCount", 7)
        // Each EnableSetSingleNightRawSize flag is paired with its own SingleNightRawSize string.
        it.set("OPHdrV4Camera.EnableSetSingleNightRawSize", true)
        it.set("OPHdrV4Camera.SingleNightRawSize", "4000x3000")
        it.set("OPNightCamera.EnableSetSingleNightRawSize", true)
        it.set("OPNightCamera.SingleNightRawSize", "4000x3000")
        it.set("OPNormalCamcorder.EnableOzoAudioFocus", true)
        it.set("OPNormalCamcorder.EnableOzoAudioWindNoiseReduction", true)
        it.set("OPNormalCamcorder.EnableOzoAudioZoom", true)
        // These six IDs give one value per orientation and lens side, and they differ only in the
        // final character, so keep each value with its key when editing.
        it.set("OPNormalCamcorder.OzoAudioDeviceId.InverseLandscape.Back", "2BC6F54A-0618-4115-83EB-ACF0354BEB31")
        it.set("OPNormalCamcorder.OzoAudioDeviceId.InverseLandscape.Front", "2BC6F54A-0618-4115-83EB-ACF0354BEB35")
        it.set("OPNormalCamcorder.OzoAudioDeviceId.Landscape.Back", "2BC6F54A-0618-4115-83EB-ACF0354BEB30")
        it.set("OPNormalCamcorder.OzoAudioDeviceId.Landscape.Front", "2BC6F54A-0618-4115-83EB-ACF0354BEB34")
        it.set("OPNormalCamcorder.OzoAudioDeviceId.Portrait.Back", "2BC6F54A-0618-4115-83EB-ACF0354BEB32")
        it.set("OPNormalCamcorder.OzoAudioDeviceId.Portrait.Front", "2BC6F54A-0618-4115-83EB-ACF0354BEB33")
        // Both values are Double literals, so they go through the Double overload.
        it.set("OPNormalCamcorder.OzoAudioFocusWidth", 60.0)
        it.set("OPNormalCamcorder.OzoAudioFocusGainUpdateValue", 3.15)
        // This is stored as the plain string "RATIO_11x5" through the CharSequence overload.
        it.set("ScreenSize.PredefinedAspectRatio", "RATIO_11x5")
        it.set("TimeLapseCamcorderImpl.DefaultVideoSize.Back", "3840x2160")
        it.set("TimeLapseCaptureMode.LimitMaxZoom", 10.0)
    }
}
