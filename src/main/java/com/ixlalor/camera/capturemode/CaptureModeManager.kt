package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadDependentObject
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.base.verifyAccess

/**
 * Interface to provide functionalities to manage capture modes.
 */
interface CaptureModeManager: Component {


    /**
     * Both list properties default to an empty list, so a lookup on a fresh manager finds nothing
     * rather than failing on null.
     */
    companion object {
        /** Property for current capture mode. */
        val PROP_CAPTURE_MODE = PropertyKey<CaptureMode>("CaptureMode", CaptureMode::class.java, CaptureModeManager::class.java, 1, null)
        /** Property for list of all availble capture modes. */
        val PROP_CAPTURE_MODES = PropertyKey<List<CaptureMode>>("CaptureModes", List::class.java as Class<List<CaptureMode>>, CaptureModeManager::class.java, emptyList<CaptureMode>())
        /** Property for current state of switching capture mode. */
        val PROP_CAPTURE_MODE_SWITCH_STATE = PropertyKey<CaptureModeManager.CaptureModeSwitchState>("CaptureModeSwitchState", CaptureModeManager.CaptureModeSwitchState::class.java, CaptureModeManager::class.java, CaptureModeManager.CaptureModeSwitchState.NONE)
        /** Return mode which is prepared to switch to.**/
        val PROP_CAPTURE_MODE_TO_SWITCH = PropertyKey<CaptureMode>("CaptureModeToSwitch", CaptureMode::class.java, CaptureModeManager::class.java, 1, null)
        /** Property for list of all availble capture modes which are preferred currently. */
        val PROP_PREFERRED_CAPTURE_MODES = PropertyKey<List<CaptureMode>>("PreferredCaptureModes", List::class.java as Class<List<CaptureMode>>, CaptureModeManager::class.java, emptyList<CaptureMode>())
    }


    /**
     * Capture mode switch state
     */
    enum class CaptureModeSwitchState {
        /**
         * NONE means no switch is in progress; it is the default of
         * PROP_CAPTURE_MODE_SWITCH_STATE.
         */
        NONE,
        /**
         * The states after NONE are listed in the order a switch moves through them.
         */
        PREPARING,
        EXITING_FROM_CURRENT,
        ENTERING_NEXT,
        /**
         * BACKING_TO_CURRENT covers a switch that returns to the mode that was current before it
         * began.
         */
        BACKING_TO_CURRENT,
    }


    /**
     * Describe how to switch capture mode.
     */
    enum class SwitchSource {
        /**
         * NONE is the default source used by switchToCaptureMode when the caller gives no source.
         */
        NONE,
        /**
         * Start from slide on preview to change capture mode.
         */
        SLIDE_ON_PREVIEW,
        /**
         * Start from click capture mode panel icon to change capture mode.
         */
        CLICK_CAPTURE_MODES_PANEL,
        /**
         * Start from click the indicator above shutter area to change capture mode.
         */
        CLICK_MODE_INDICATOR,
        /**
         * Start from hardware button to change capture mode. Eg. Button defined in Volume panel in settings.
         */
        HARDWARE_BUTTON,
    }


    /**
     * Switch capture mode.
     * @param captureMode Target capture mode.
     * @param source Source which triggers the switching.
     * @return Whether capture mode switching is accepted or not.
     */
    @AccessOnDependencyThread
    fun switchToCaptureMode(captureMode: CaptureMode, source: SwitchSource = SwitchSource.NONE): Boolean


    /**
     * Switch to default capture mode.
     * @return Whether capture mode switching is accepted or not.
     */
    @AccessOnDependencyThread
    fun switchToDefaultCaptureMode(): Boolean
}


/**
 * Property for current capture mode.
 */
@ThreadSafe
val CaptureModeManager.captureMode: CaptureMode?
    get() = this[CaptureModeManager.PROP_CAPTURE_MODE]
/**
 * Property for capture mode which is going to be switched to
 */
@ThreadSafe
val CaptureModeManager.captureModeToSwitch: CaptureMode?
    get() = this[CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH]
/**
 * Property for current state of switching capture mode.
 */
@ThreadSafe
val CaptureModeManager.switchingState: CaptureModeManager.CaptureModeSwitchState
    get() = this[CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE]


/**
 * Find capture mode.
 * @param id ID of capture mode.
 * @return Targtet capture mode. Null if the capture mode is not found.
 */
@AccessOnDependencyThread
fun CaptureModeManager.findCaptureMode(id: String): CaptureMode? {
    (this as ThreadDependentObject).verifyAccess()
    // Returns the first mode whose id matches, so a duplicate id hides every later mode with the
    // same id; an empty list gives null.
    return this[CaptureModeManager.PROP_CAPTURE_MODES].find { it.id == id }
}
