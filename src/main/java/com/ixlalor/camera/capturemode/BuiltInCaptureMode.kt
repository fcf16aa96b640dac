package com.ixlalor.camera.capturemode

import com.ixlalor.base.ThreadSafe

/**
 * Representation of built-in capture mode.
 * */
interface BuiltInCaptureMode : CaptureMode {

    /**
     * Get sorting index of capture mode.
     */
    @ThreadSafe
    val sortingIndex: Int
}
