package com.ixlalor.camera.next.hardware

import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey

/**
 * A camera to perform screen flash when taking picture if required.
 */
interface ScreenFlashCamera : Camera {

    /**
     * PROP_SUPPORTED_MODES defaults to {OFF} while PROP_MODE defaults to AUTO, so the default mode
     * is not in the default supported set.
     */
    companion object {
        /**
         * Flag for [disable] to indicate that the operation is preemptible.
         */
        const val FLAG_PREEMPTIBLE = 0x1

        /**
         * [EnablingState] property to indicate whether screen flash can be enabled or disabled.
         */
        val PROP_ENABLING_STATE: PropertyKey<EnablingState> = PropertyKey("EnablingState", EnablingState::class.java, ScreenFlashCamera::class.java, EnablingState.UNKNOWN)

        /**
         * Readable [Boolean] property to indicate whether screen flash is required before taking picture or not.
         */
        val PROP_IS_SCREEN_FLASH_REQUIRED: PropertyKey<Boolean> = PropertyKey("IsScreenFlashRequired", Boolean::class.java, ScreenFlashCamera::class.java, false)

        /**
         * Readable/writable [Mode] property to check/get/set screen flash mode.
         */
        val PROP_MODE: PropertyKey<Mode> = PropertyKey("ScreenFlashMode", Mode::class.java, ScreenFlashCamera::class.java, 2, Mode.AUTO)

        /**
         * Readable [State] property to indicate screen flash state.
         */
        val PROP_STATE: PropertyKey<State> = PropertyKey("State", State::class.java, ScreenFlashCamera::class.java, State.OFF)

        /**
         * Readable [Set]<[Mode]> property to get set of supported screen flash modes.
         */
        val PROP_SUPPORTED_MODES: PropertyKey<Set<Mode>> = PropertyKey("SupportedModes", Set::class.java as Class<Set<Mode>>, ScreenFlashCamera::class.java, setOf(Mode.OFF))
    }

    /**
     * Screen flash mode.
     */
    enum class Mode {
        /**
         * Screen flash always off.
         */
        OFF,
        /**
         * Screen flash turn on automatically when required.
         */
        AUTO,
        /**
         * Screen flash always on.
         */
        ON
    }

    /**
     * Screen flash state.
     */
    enum class State {
        /**
         * Screen flash off.
         */
        OFF,
        /**
         * Screen flash on.
         */
        ON
    }

    /**
     * Disable screen flash.
     * @param flags Combination of FLAG_ values.
     * @return Handle of disabling operation.
     * Call [Handle.close] to enable screen flash feature again.
     */
    fun disable(flags: Int = 0): Handle?
}
