package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

/**
 * Get whether simple feature camera is enabled or not.
 */
@ThreadSafe
val SimpleFeatureCamera.isEnabled
    get() = this[SimpleFeatureCamera.PROP_IS_ENABLED]

/**
 * Get whether simple feature camera is disabled or not.
 */
@ThreadSafe
val SimpleFeatureCamera.isDisabled
    get() = !this[SimpleFeatureCamera.PROP_IS_ENABLED]
