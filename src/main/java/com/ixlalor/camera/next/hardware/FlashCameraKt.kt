@file:JvmName("FlashCameraKt")

package com.ixlalor.camera.next.hardware

/**
 * Get state of flashlight.
 */
val FlashCamera.enablingState get() = get(FlashCamera.PROP_ENABLING_STATE) ?: EnablingState.UNKNOWN

/**
 * Check whether flash is enabled or not.
 */
val FlashCamera.isEnabled get() = get(FlashCamera.PROP_ENABLING_STATE).isEnabled()

/**
 * Flash mode.
 */
var FlashCamera.mode get() = get(FlashCamera.PROP_MODE) ?: FlashCamera.Mode.OFF
    set(v) { set(FlashCamera.PROP_MODE, v) }
