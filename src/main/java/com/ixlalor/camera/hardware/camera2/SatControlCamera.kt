/*
 * Declares a Camera2 facet for Sat-Control. It has dependency-thread methods that disable
 * Sat-Control or its capture stream selection, each returning a Handle, and a method that picks a
 * picture size per lens type from a default size. A companion property key reports whether
 * Sat-Control is enabled.
 */
package com.ixlalor.camera.hardware.camera2

import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.camera2.Camera2

interface SatControlCamera : Camera2 {
    @AccessOnDependencyThread
    abstract fun disable(flags: Int = 0): Handle

    @AccessOnDependencyThread
    abstract fun selectMultiPictureSizes(defaultPictureSize: Size): Map<CameraInfo.LensType, Size>

    @AccessOnDependencyThread
    abstract fun disableCaptureStreamSelection(flags: Int = 0): Handle

    /**
     * Holds the Boolean "IsEnabled" property; the isEnabled and isDisabled extension properties
     * read this key and its negation.
     */
    companion object {
        /**
         * Property to get whether Sat-Control is activated or not.
         */
        val PROP_IS_ENABLED: PropertyKey<Boolean> = PropertyKey<Boolean>("IsEnabled", Boolean::class.javaObjectType, SatControlCamera::class.java, false)
    }
}
