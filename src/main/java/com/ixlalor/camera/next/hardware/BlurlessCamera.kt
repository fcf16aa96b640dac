package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey

/**
 * Camera interface for processing blurless.
 */
interface BlurlessCamera: SimpleFeatureCamera {

    companion object {
        /**
         * Property for whether blurless is needed or not.
         */
        val PROP_IS_BLURLESS_NEEDED = PropertyKey("IsBlurlessNeeded", Boolean::class.javaObjectType, BlurlessCamera::class.java, false)
    }
}
