package com.ixlalor.camera.next.hardware

import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.util.Feature

/**
 * Represent camera which supports digital zoom or optical zoom.
 */
interface ZoomCamera : Camera {
    /**
     * PROP_ZOOM and PROP_ZOOM_RANGE default to Range(1.0, 1.0), so until real ranges are set, a
     * camera reports no zoom ability at all.
     */
    companion object {
        /**
         * Property for [EnablingState] of zoom feature.
         */
        val PROP_ENABLING_STATE = PropertyKey<EnablingState>("EnablingState", EnablingState::class.java, ZoomCamera::class.java, EnablingState.UNKNOWN)
        /**
         * Property for optical zoom range.
         */
        @Suppress("UNCHECKED_CAST")
        val PROP_OPTICAL_ZOOM_RANGE = PropertyKey<Range<Float>>("OpticalZoomRange", Range::class.java as Class<Range<Float>>, ZoomCamera::class.java, Range(1.0f, 1.0f))
        /**
         * Property for current zoom ratio.
         */
        val PROP_ZOOM = PropertyKey<Float>("Zoom", Float::class.java, ZoomCamera::class.java, 2, 1.0f)
        /**
         * Property for supported zoom range.
         */
        @Suppress("UNCHECKED_CAST")
        val PROP_ZOOM_RANGE = PropertyKey<Range<Float>>("ZoomRange", Range::class.java as Class<Range<Float>>, ZoomCamera::class.java, Range(1.0f, 1.0f))
        /**
         * Feature flag to show trace log for [EnablingState].
         */
        val FEATURE_TRACK_ENABLING_STATE = Feature.create("Tracing.ZoomCamera.EnablingState");
    }

    /**
     * Disable zoom feature.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle

    /**
     * Request to change zoom value continuously.
     *
     * @param flags Operation flags.
     * @return Handle to release/cancel the request.
     */
    @AccessOnDependencyThread
    fun requestContinuousZoomChange(flags: Int = 0): Handle? { return null }
}
