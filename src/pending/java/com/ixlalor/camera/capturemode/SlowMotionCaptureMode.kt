package com.ixlalor.camera.capturemode

import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.resolution.Resolution

/**
 * Rates above 480 count as super slow motion; exactly 480 does not.
 */
@ThreadSafe
private val Resolution.isSuperSlowMotion: Boolean
        get() = captureRate > 480
