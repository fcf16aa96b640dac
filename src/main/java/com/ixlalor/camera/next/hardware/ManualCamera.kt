package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey

/**
 * Camera exposing whether manual mode is enabled through PROP_IS_ENABLED.
 */
interface ManualCamera : Camera {

    companion object {
        /**
         * Read-only property for indicating manual mode is enabled or not.
         */
        val PROP_IS_ENABLED = PropertyKey("IsEnabled", Boolean::class.javaObjectType, ManualCamera::class.java, false)
    }
}
