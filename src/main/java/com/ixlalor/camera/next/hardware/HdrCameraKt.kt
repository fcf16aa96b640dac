/*
 * Extension accessors for HDR enabling state and mode. When get returns null, reads fall back to
 * UNKNOWN or OFF.
 */
package com.ixlalor.camera.next.hardware

/** HDR enabling state. */
val HdrCamera.enablingState get() = get(HdrCamera.PROP_ENABLING_STATE) ?: EnablingState.UNKNOWN

/**
 * HDR mode.
 */
val HdrCamera.mode get() = get(HdrCamera.PROP_MODE) ?: HdrCamera.Mode.OFF
fun HdrCamera.setMode(value: HdrCamera.Mode) {
    set(HdrCamera.PROP_MODE, value)
}
