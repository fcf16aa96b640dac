package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Represents camera which provides ability to control white balance.
 */
interface WhiteBalanceControlCamera : Camera {
    /**
     * White balance state.
     */
    enum class WhiteBalanceState {
        /**
         * The order here is alphabetical and says nothing about the state sequence; code should
         * compare states by name, not by ordinal.
         */
        CONVERGED,
        INACTIVE,
        LOCKED,
        LOCKING,
        SEARCHING,
    }

    /**
     * White balance modes for camera.
     */
    enum class WhiteBalanceMode {
        /**
         * The constants are listed alphabetically, so inserting one shifts the ordinal of every
         * constant after it.
         */
        AUTO,
        CLOUDY_DAYLIGHT,
        /**
         * With this mode, the color temperature comes from PROP_REQUESTED_COLOR_TEMPERATURE and
         * PROP_ACTIVE_COLOR_TEMPERATURE reports the value in use.
         */
        COLOR_TEMPERATURE,
        DAYLIGHT,
        FLUORESCENT,
        INCANDESCENT,
        OFF,
        SHADE,
        TWILIGHT,
        WARM_FLUORESCENT,
    }

    /**
     * The color temperature, mode and ROI keys are declared against this interface, so they apply
     * only to cameras that implement it.
     */
    companion object {
        /**
         * Property for color temperature set by white balance control.
         */
        val PROP_ACTIVE_COLOR_TEMPERATURE = PropertyKey<Int>("ActiveColorTemperature", Int::class.javaObjectType, WhiteBalanceControlCamera::class.java, 0)
        /**
         * Property for desired color temperature which white balance control should conform.
         */
        val PROP_REQUESTED_COLOR_TEMPERATURE = PropertyKey<Int>("RequestedColorTemperature", Int::class.javaObjectType, WhiteBalanceControlCamera::class.java, 2, 0)
        /**
         * Property to set white balance mode for a camera device with [WhiteBalanceMode].
         */
        val PROP_WHITE_BALANCE_MODE = PropertyKey<WhiteBalanceMode>("WhiteBalanceMode", WhiteBalanceMode::class.java, WhiteBalanceControlCamera::class.java, 2, WhiteBalanceMode.AUTO)
        /**
         * Property for region of interest for white balance calculation.
         */
        @Suppress("UNCHECKED_CAST")
        val PROP_WHITE_BALANCE_ROI = PropertyKey<List<NormalizedROI>>("WhiteBalanceROI", List::class.java as Class<List<NormalizedROI>>, WhiteBalanceControlCamera::class.java, emptyList<NormalizedROI>())
        /**
         * Property for current [WhiteBalanceState] of camera.
         */
        val PROP_WHITE_BALANCE_STATE = PropertyKey<WhiteBalanceState>("WhiteBalanceState", WhiteBalanceState::class.java, WhiteBalanceControlCamera::class.java, WhiteBalanceState.INACTIVE)
        /**
         * Flag of not using white balance region of interest while locking white balance.
         */
        val FLAG_IGNORE_WHITE_BALANCE_REGIONS = 1
    }

    /**
     * Maximum number of white balance regions being measured.
     */
    @ThreadSafe
    val maxWhiteBalanceROICount: Int
    /**
     * Get all white balance modes supported by camera.
     */
    @ThreadSafe
    val supportedWhiteBalanceModes: Set<WhiteBalanceMode>

    /**
     * Lock white balance.
     *
     * @param roi               Region of interests to measure white balance.
     * @param flags             Operation flags.
     * @return Handle to release lock.
     */
    @AccessOnDependencyThread
    fun lockWhiteBalance(roi: List<NormalizedROI> = emptyList(), flags: Int = 0): Handle?
}
