package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Night camera class.
 */
interface NightCamera : Camera {

    // Night mode.
    enum class Mode {
        /**
         * Order matters if code relies on ordinal values; OFF is the property default.
         */
        OFF,
        AUTO,
        ON
    }

    companion object {

        // Read-only property for checking whether night capture is required.
        // Value of this camera property is a Boolean object.
        val PROP_IS_NIGHT_DETECTED = PropertyKey("IsNightCaptureRequired", Boolean::class.javaObjectType, NightCamera::class.java, false)

        /**
         * Mode property.
         */
        val PROP_MODE = PropertyKey("Mode", NightCamera.Mode::class.java, NightCamera::class.java, 2, NightCamera.Mode.OFF)

        /**
         * Zoom property.
         */
        val PROP_ZOOM = PropertyKey("Zoom", Float::class.javaObjectType, NightCamera::class.java, 2, 1.0f)

        val PROP_IS_TRIPOD_MODE_ENABLED = PropertyKey("IsTripodModeEnabled", Boolean::class.javaObjectType, NightCamera::class.java, 2, false)

        /**
         * Summary key for checking night camera is activated or not.
         */
        val SUMMARY_IS_ACTIVE = CaptureSummary.Key<Boolean>("NightCamera.IsActive")
    }

    /**
     * Get set of mode which is supported by night camera.
     */
    @ThreadSafe
    val supportedModes: Set<Mode>


    /**
     * Zoom steps the night camera accepts, as opposed to a continuous range.
     */
    @ThreadSafe
    val supportedDiscreteZoomFactors: List<Float>
}
