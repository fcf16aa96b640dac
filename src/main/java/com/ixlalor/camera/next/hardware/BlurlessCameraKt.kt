@file:JvmName("BlurlessCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

/**
 * Get whether blurless is needed or not.
 */
@ThreadSafe
val BlurlessCamera.isBlurlessNeeded: Boolean
    get() = this@isBlurlessNeeded.get(BlurlessCamera.PROP_IS_BLURLESS_NEEDED)
