/*
 * Adds an estimated exposure time, held in a Long property, to the camera interface, and reads it
 * through an extension value.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

interface ExposureTimeEstimator : Camera {
    companion object {
        // Properties
        @JvmField
        val PROP_ESTIMATED_EXPOSURE_TIME = beginPropEstimatedExposureTime()
        /**
         * Long::class.javaObjectType gives the boxed java.lang.Long class, not primitive long,
         * which a generic PropertyKey<Long> requires.
         */
        private fun beginPropEstimatedExposureTime() =
                PropertyKey<Long>("EstimatedExposureTime", Long::class.javaObjectType, ExposureTimeEstimator::class.java, 0L)
    }
}

@ThreadSafe
inline val ExposureTimeEstimator.estimatedExposureTime: Long
    get() = get(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME);
