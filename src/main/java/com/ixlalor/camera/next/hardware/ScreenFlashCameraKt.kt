@file:JvmName("ScreenFlashCameraKt")

package com.ixlalor.camera.next.hardware

/**
 * Get screen flash enabling state.
 */
inline val ScreenFlashCamera.enablingState get() = get(ScreenFlashCamera.PROP_ENABLING_STATE)?: EnablingState.UNKNOWN

/**
 * Get or set screen flash mode.
 */
inline var ScreenFlashCamera.mode
    get() = get(ScreenFlashCamera.PROP_MODE)?: ScreenFlashCamera.Mode.OFF
    set(value) { set(ScreenFlashCamera.PROP_MODE, value) }
