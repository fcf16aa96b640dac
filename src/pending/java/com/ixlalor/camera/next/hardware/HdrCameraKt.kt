package com.ixlalor.camera.next.hardware

/** HDR enabling state. */
val HdrCamera.enablingState get() = get(HdrCamera.PROP_ENABLING_STATE) ?: EnablingState.UNKNOWN

/**
 * HDR mode.
 */
var HdrCamera.mode: HdrCamera.Mode
    get() = get(HdrCamera.PROP_MODE) ?: HdrCamera.Mode.OFF
/**
 * Stores through PROP_MODE. getMode() falls back to OFF when the store yields null.
 */
    set(value) {
        set(HdrCamera.PROP_MODE, value)
    }
