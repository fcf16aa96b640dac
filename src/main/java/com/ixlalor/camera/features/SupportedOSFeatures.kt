/*
 * Runs the SupportedOS1 initializers only on SupportedOS1 devices, adding the audio-zoom keys when
 * the platform reports surround recording.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Device
import com.oplus.content.OplusFeatureConfigManager

/**
 * Initialize project common features for SupportedOS.
 */
fun initializeSupportedOSFeatures() {
    if (Device.isSupportedOS1()) {
        initializeSupportedOS1Features()

        val result = runCatching {
            OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.video.surround_record_support")
        }
        // getOrNull gives null when the call throws, so a failed lookup counts as no support.
        if (result.getOrNull() == true) {
            initializeSupportedOS1OzoZoomFeatures()
        }
    }
}
