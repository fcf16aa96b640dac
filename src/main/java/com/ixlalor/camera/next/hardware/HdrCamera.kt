package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.util.Feature

/**
 * Control interface of camera to control HDR feature.
 */
interface HdrCamera : Camera {
    /**
     * HDR mode.
     */
    enum class Mode {
        /**
         * Disabled by user.
         */
        OFF,
        /**
         * Enabled by user and turned on automatically by camera when needed.
         */
        AUTO,
        /**
         * Enabled by user and always on.
         */
        ON,
    }

    /**
     * FLAG_PREEMPTIBLE is a bit for the flags of disable(). The defaults are
     * EnablingState.UNKNOWN, mode OFF and a supported set holding only OFF, so a camera with no
     * HDR data appears to have HDR off and to offer nothing else. PROP_IS_HDR_REQUIRED uses the
     * primitive boolean class, unlike the boxed type of the other Boolean keys.
     */
    companion object {
        /**
         * Request flag to make HDR request preemptible.
         */
        const val FLAG_PREEMPTIBLE = 0x1

        /** Property key for PROP_ENABLING_STATE. */
        val PROP_ENABLING_STATE = PropertyKey<EnablingState>(
            "EnablingState", EnablingState::class.java, HdrCamera::class.java,  EnablingState.UNKNOWN)
        /** Property key for PROP_IS_HDR_REQUIRED.
         * True if HDR capture is required.
         */
        val PROP_IS_HDR_REQUIRED = PropertyKey<Boolean>(
            "IsHdrRequired", Boolean::class.javaPrimitiveType!!, HdrCamera::class.java,  false)
        /** Property key for PROP_MODE. */
        val PROP_MODE = PropertyKey<Mode>(
            "Mode", Mode::class.java, HdrCamera::class.java, 2,  Mode.OFF)
        /** Property key for PROP_SUPPORTED_MODES.*/
        val PROP_SUPPORTED_MODES = PropertyKey<Set<Mode>>(
            "SupportedModes", Set::class.java as Class<Set<Mode>>, HdrCamera::class.java,  setOf(Mode.OFF))

        /** Capture summary key for SUMMARY_IS_ACTIVE. */
        val SUMMARY_IS_ACTIVE = CaptureSummary.Key<Boolean>("HdrCamera.IsActive")
        /** Capture summary key for SUMMARY_MODE. */
        val SUMMARY_MODE = CaptureSummary.Key<Mode>("HdrCamera.Mode")

        /** Feature of flash/HDR priority. */
        val FEATURE_FLASH_HDR_PRIORITY = Feature.create("Priority.FlashHdrPriority")
    }

    /**
     * Disable HDR.
     * @param flags Request flags.
     * @return Disabling request handle.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle?
}
