package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey

/**
 * A simple-feature camera which can notify UI the result of MFNR detection.
 */
interface MfnrCamera : SimpleFeatureCamera {

    /**
     * Holds the property key through which the MFNR detection result is read. It defaults to
     * false.
     */
    companion object {

        /**
         * Read-only property for checking whether MFNR is required.
         *
         * Value of this camera property is a Boolean object.
         */
        val PROP_IS_MFNR_DETECTED = PropertyKey("IsMfnrDetected", Boolean::class.javaObjectType, MfnrCamera::class.java, false)

    }
}
