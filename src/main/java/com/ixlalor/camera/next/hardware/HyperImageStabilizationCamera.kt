/*
 * A companion property key holds whether hyper image stabilization is enabled, with false as its
 * default.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey

interface HyperImageStabilizationCamera : Camera {
    companion object {
        val PROP_IS_ENABLED = PropertyKey<Boolean>("IsEnabled", Boolean::class.javaObjectType,
                HyperImageStabilizationCamera::class.java, 2, false)
    }
}
