@file:JvmName("SatControlCameraKt")

package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.ThreadSafe

/**
 * Check whether Sat-Control is disabled or not.
 */
@ThreadSafe
val SatControlCamera.isDisabled: Boolean
    get() = !get(SatControlCamera.PROP_IS_ENABLED)

/**
 * Check whether Sat-Control is enabled or not.
 */
@ThreadSafe
val SatControlCamera.isEnabled: Boolean
    get() = get(SatControlCamera.PROP_IS_ENABLED)
