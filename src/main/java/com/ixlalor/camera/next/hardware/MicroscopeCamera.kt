/*
 * Declares property keys for a microscope feature camera's blur state and sharpness value.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey

interface MicroscopeCamera : SimpleFeatureCamera {

    enum class BlurState {
        IN_ANIMATION,
        INVISIBLE,
        OUT_ANIMATION,
        VISIBLE
    }

    companion object {

        /**
         * The blur state defaults to INVISIBLE, and the sharpness value below defaults to 0.
         */
        val PROP_BLUR_STATE = PropertyKey("BlurState", BlurState::class.java, MicroscopeCamera::class.java, BlurState.INVISIBLE)

        val PROP_SHARPNESS_VALUE = PropertyKey("SharpnessValue", Int::class.javaObjectType, MicroscopeCamera::class.java, 0)
    }
}
