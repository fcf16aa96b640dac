/*
 * Supplies, on each call, the string set read from this lite-mode feature.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

private val CallingPackagesToUseLiteMode: () -> Set<String> = {
    OPNormalCamcorderImpl.FEATURE_CALLING_PACKAGES_TO_USE_LITE_MODE.getStringSet()
}
