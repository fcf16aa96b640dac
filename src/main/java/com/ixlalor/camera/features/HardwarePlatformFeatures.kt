/*
 * Dispatches to one platform-specific settings batch according to HardwarePlatform.current; any
 * platform other than ALISHAN, SM7250, SM8150 or SM8250 gets only a warning log and no settings.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log

/**
 * Initialize hardware platform based features.
 */
internal fun initializeHardwarePlatformFeatures() {
    when (val hardwarePlatform = HardwarePlatform.current) {
        HardwarePlatform.ALISHAN -> initializeAlishanFeatures()
        HardwarePlatform.SM7250 -> initializeSM7250Features()
        HardwarePlatform.SM8150 -> initializeSM8150Features()
        HardwarePlatform.SM8250 -> initializeSM8250Features()
        else -> Log.w("HardwarePlatformFeatures", "No features for hardware platform $hardwarePlatform")
    }
}
