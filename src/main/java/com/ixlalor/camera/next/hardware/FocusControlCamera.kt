package com.ixlalor.camera.next.hardware

import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Control interface of camera to control focus.
 */
interface FocusControlCamera : Camera {
    /**
     * Mode of focus.
     */
    enum class FocusMode {
        /**
         * CONTINUOUS is the default value of PROP_FOCUS_MODE, so a camera reports it until the
         * mode is changed.
         */
        CONTINUOUS,
        MANUAL,
        SINGLE,
    }

    /**
     * State of camera focus.
     */
    enum class FocusState {
        /** Focused. */
        FOCUSED,
        /** Idle. */
        INACTIVE,
        /** Focus is locked. */
        LOCKED,
        /** In transition to LOCKED state. */
        LOCKING,
        /** Focusing. */
        SCANNING,
        /** Request to change state to LOCKING. */
        START_LOCKING,
        /** Request to change state to SCANNING. */
        START_SCANNING,
        /** Failed to focus. */
        UNFOCUSED,
    }

    /**
     * Flag constants are bit values that callers OR together into the Int flags of autoFocus(),
     * lockFocus() and enableMacro(), and test with a bitwise and. PROP_FOCUS_DISTANCE and
     * PROP_REQUESTED_FOCUS_DISTANCE default to Float.NaN, and NaN never equals itself, so an unset
     * distance must be found with isNaN() rather than ==. PROP_FOCUS_REGIONS defaults to an empty
     * list, and PROP_FOCUS_STATE starts as INACTIVE.
     */
    companion object {
        /**
         * Flag to use continuous focus.
         */
        const val FLAG_CONTINUOUS_FOCUS = 0x1
        const val FLAG_IGNORE_FOCUS_REGIONS = 0x1
        /**
         * Flag to wait for focus before capturing.
         */
        const val FLAG_WAIT_FOR_FOCUS_BEFORE_CAPTURING = 0x2

        /** Property key for PROP_FOCUS_DISTANCE. */
        val PROP_FOCUS_DISTANCE = PropertyKey<Float>(
                "FocusDistance", Float::class.javaObjectType, FocusControlCamera::class.java, Float.NaN)
        /** Property key for PROP_FOCUS_MODE. */
        val PROP_FOCUS_MODE = PropertyKey<FocusMode>(
                "FocusMode", FocusMode::class.java, FocusControlCamera::class.java, FocusMode.CONTINUOUS)
        /** Property key for PROP_FOCUS_REGIONS. */
        val PROP_FOCUS_REGIONS = PropertyKey<List<NormalizedROI>>(
                "FocusRegions",List::class.java as Class<List<NormalizedROI>>,  FocusControlCamera::class.java,  emptyList())
        /** Property key for PROP_FOCUS_STATE. */
        val PROP_FOCUS_STATE = PropertyKey<FocusState>(
                "FocusState", FocusState::class.java, FocusControlCamera::class.java, FocusState.INACTIVE)
        /** Property key for PROP_IS_MACRO_ENABLED. */
        val PROP_IS_MACRO_ENABLED = PropertyKey<Boolean>(
                "IsMacroEnabled", Boolean::class.javaObjectType, FocusControlCamera::class.java, false)
        /** Property key for PROP_REQUESTED_FOCUS_DISTANCE. */
        val PROP_REQUESTED_FOCUS_DISTANCE = PropertyKey<Float>(
                "RequestedFocusDistance", Float::class.javaObjectType, FocusControlCamera::class.java, 2, Float.NaN)
    }

    /** Get range of focus distance. */
    @get:ThreadSafe val focusDistanceRange: Range<Float>

    /** Maximum number of focus regions that can be set to autoFocus(). */
    @get:ThreadSafe val maxFocusRegionCount: Int

    /** Check whether focus distance request is supported or not. */
    @get:ThreadSafe val isFocusDistanceRequestSupported: Boolean

    /** Check whether macro mode is supported or not. */
    @get:ThreadSafe val isMacroSupported: Boolean

    /**
     * Trigger focus.
     * @param regions Focus regions.
     * @param flags Request flags.
     * @return Handle to focus request.
     */
    @AccessOnDependencyThread
    fun autoFocus(regions: List<NormalizedROI> = emptyList(), flags: Int = 0): Handle?

    /**
     * Disable continuous focus.
     * @return Handle to continuous focus request.
     */
    @AccessOnDependencyThread
    fun disableContinuousFocus(): Handle

    /**
     * Activate macro.
     * @param flags Flags.
     * @return Handle to macro request.
     */
    @AccessOnDependencyThread
    fun enableMacro(flags: Int): Handle?

    /**
     * Lock focus.
     * @param regions Focus regions.
     * @param flags Request flags.
     * @return Handle to focus lock.
     */
    @AccessOnDependencyThread
    fun lockFocus(regions: List<NormalizedROI> = emptyList(), flags: Int = 0): Handle
}
