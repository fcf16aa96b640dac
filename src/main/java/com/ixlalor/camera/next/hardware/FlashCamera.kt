package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.util.Feature

/**
 * Flash camera.
 */
interface FlashCamera : Camera {
    /**
     * The companion's defaults apply when nothing else is set: enabling state UNKNOWN, flash not
     * required, mode AUTO, and only OFF as a supported mode.
     */
    companion object {
        /**
         * Flag for [disable] to make disabling preemptible.
         */
        const val FLAG_PREEMPTIBLE = 0x1

        /**
         * Torch duration in milliseconds.
         */
        const val DURATION_TORCH_TIME_MILLIS = 500L

        /**
         * Short torch duration in milliseconds.
         */
        const val DURATION_TORCH_TIME_MILLIS_SHORT = 250L

        /**
         * Flash HDR capture priority.
         */
        val FEATURE_FLASH_HDR_PRIORITY = Feature.create("Priority.FlashHdrPriority")

        /**
         *  State of flash.
         */
        val PROP_ENABLING_STATE = PropertyKey("EnablingState", EnablingState::class.java, FlashCamera::class.java, EnablingState.UNKNOWN)

        /**
         * Whether flash is required for capturing or not.
         */
        val PROP_IS_FLASH_REQUIRED = PropertyKey("IsFlashRequired", Boolean::class.javaPrimitiveType!!, FlashCamera::class.java, false)

        /**
         *  Flash Mode.
         */
        val PROP_MODE = PropertyKey("Mode", Mode::class.java, FlashCamera::class.java, 2, Mode.AUTO)

        /**
         *  Supported flash modes.
         */
        val PROP_SUPPORTED_MODES: PropertyKey<Set<Mode>> = PropertyKey("SupportedModes", Set::class.java as Class<Set<Mode>>, FlashCamera::class.java, setOf(Mode.OFF))
    }

    /**
     * Flash mode
     */
    enum class Mode {
        /**
         * OFF is also what the mode extension in FlashCameraKt returns if the property reads null,
         * while the key's own default is AUTO.
         */
        OFF, // Off
        AUTO,
        ON, // On
        TORCH // Torch
    }

    /**
     * Force flash to turn off until returned handle has been closed.
     * @param flags Flags for disabling, see [FLAG_PREEMPTIBLE].
     * @return Returned handle.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle

    /**
     * Force torch to turn on until returned handle has been closed.
     * @return Returned handle.
     */
    @AccessOnDependencyThread
    fun forceTorchOn(): Handle
}
