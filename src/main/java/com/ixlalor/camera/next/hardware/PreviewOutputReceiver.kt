package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper

/**
 * Interface to receive preview output from camera device.
 */
interface PreviewOutputReceiver<TCamera : Camera> : CameraWrapper<TCamera> {

    /**
     * The key is registered under PreviewOutputReceiver as owner and defaults to false, so a
     * receiver counts as not ready until it sets the property.
     */
    companion object {
        /**
         * Readable [Boolean] property to indicate whether receiver is ready to receive camera preview or not.
         */
        @JvmField
        val PROP_IS_READY_TO_RECEIVE: PropertyKey<Boolean> = PropertyKey("IsReadyToReceive", Boolean::class.javaObjectType, PreviewOutputReceiver::class.java, false)
    }
}
