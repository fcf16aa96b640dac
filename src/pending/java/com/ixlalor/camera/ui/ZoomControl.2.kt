package com.ixlalor.camera.ui

import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isCloseToFloorInt
import com.ixlalor.base.isCloseToInt
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Zoom action completion callback.
 */
typealias OnZoomActionCompleteCallback = () -> Unit

/**
 * Zoom control component.
 */
interface ZoomControl : UIComponent {
    // Types.
    /**
     * Zoom level information.
     * @property level Zoom level in range [1, MaxZoom].
     * @property levelDisplay Formatted zoom level.
     * @property crop Crop factor in range (0, 1].
     */
    data class ZoomLevelInfo(val level: Float, val levelDisplay: String?, val crop: Float = 0.0f)

    /**
     * UI state of zoom slider.
     */
    enum class UIState {
        /**
         * UI hidden.
         */
        HIDDEN,

        /**
         * UI displayed.
         */
        DISPLAYED,

        /**
         * UI displayed, user is zooming.
         */
        DISPLAYED_ZOOMING
    }

    /**
     * Zoom direction.
     */
    enum class ZoomDirection {
        /**
         * Zoom in, magnify the scene.
         */
        IN,

        /**
         * Zoom out, demagnify the scene.
         */
        OUT
    }

    /**
     * Zoom speed.
     */
    enum class ZoomSpeed {
        /**
         * Fast speed.
         */
        FAST,

        /**
         * Slow speed.
         */
        SLOW
    }

    /**
     * Zoom Target. Default should be photo for capturing
     */
    enum class ZoomTarget {
        /**
         * PHOTO is listed first, so it is the ordinal 0 value that the default zoom target relies
         * on.
         */
        PHOTO, RECORD, PLAYBACK
    }

    // Properties
    /**
     * Check whether ZoomControl is enabled or not.
     */
    val isEnabled: Boolean

    /**
     * Check whether slow motion record from HAL is started, or not.
     */
    val isSlowMotionRecording: Boolean

    /**
     * Check whether zooming or not.
     */
    val isZooming: Boolean

    /**
     * Maximum zoom level on this ZoomControl.
     */
    val maxZoom: Float

    /**
     * Minimum zoom on this ZoomControl.
     */
    val minZoom: Float

    /**
     * Get current zoom level information for UI.
     */
    val uiZoomInfo: ZoomLevelInfo?

    /**
     * Get or set target zoom value with range[0, 1].
     * If ACTION_ZOOM_START, ACTION_ZOOM_STOP and ACTION_GO_TO_ZOOM have been notify,
     * PROP_ZOOM_VALUE will be called not real zoom target value.
     * Otherwise, it will always be same as actual zoom value.
     */
    var zoomTarget: Float

    /**
     * Get or set target zoom value with range[0, 1].
     * Target zoom value will be update
     * 1.smoothing for slider zooming
     * 2.offset and range clamp for voice zooming and hardware key zooming
     *
     * Zoom action completion callback will be called for dynamic zoom action.
     */
    var targetZoom: Float

    /**
     * Zoom value set directly.
     * Set -1 value if you need dynamic zoom process which will smooth target zoom adjusting.
     * Current zoom value is in range [0, 1] which indicate [1, MaxZoom].
     */
    var zoomValue: Float

    /**
     * Cancel zooming operation. This also cancel slow motion recording.
     */
    fun cancelZooming()

    /**
     * Capture HBR from zooming.
     */
    fun captureHighBitRate(file: String?)

    /**
     * Boost the zoom to desired target value with animation with default duration.
     *
     * @param target Ranging from 0.0, indicating the minimum zoom level, and 1.0, the maximum).
     */
    fun goToZoom(target: Float)

    /**
     * Set slider view text.
     */
    fun setSliderText(text: String?)
    //========================================================
    // Constants
    //========================================================
    companion object {
        // Public constants.
        /** Feature key to specify number of decimal places to show ZoomControl display value.  */
        val FEATURE_ZOOM_DECIMAL_PLACES = ConstantIntFeatureKey<ZoomControl>("ZoomDecimalPlaces")

        /** Feature key to specify step for zoom change by seek bar.  */
        val FEATURE_ZOOM_SEEK_BAR_STEP = ConstantFloatFeatureKey<ZoomControl>("ZoomSeekBarStep")

        /** Feature key to specify ratio change during zooming.  */
        val FEATURE_ZOOM_VALUE_CHANGE_RATIO = ConstantFloatFeatureKey<ZoomControl>("ZoomValueChangeRatio")

        /** Feature key to specify latency when zooming by hardware keys.  */
        val FEATURE_ZOOM_HARDWARE_KEY_LATENCY = ConstantIntFeatureKey<ZoomControl>("ZoomHardwareKeyLatency")

        // Public events.
        /**
         * Event for start zoom action by voice.
         */
        val EVENT_START_ZOOM = Event<ZoomDirection>("StartZoom", ZoomControl::class.java)

        /**
         * Event for start fast adjust by voice.
         */
        val EVENT_FAST_ADJUST = Event<ZoomDirection>("FastAdjust", ZoomControl::class.java)

        /**
         * Event for go to zoom value by voice
         */
        val EVENT_ZOOM_VALUE = Event<Int>("ZoomValue", ZoomControl::class.java)

        // Public properties.
        /**
         * Read-only property for ZoomControl enable or not.
         */
        val PROP_IS_ENABLED = Property.registerReadOnly("IsEnabled", ZoomControl::class.java, true,
            PropertyInvalidatedCallback { zoomControl: ZoomControl ->
                (zoomControl as ZoomControlImpl).onIsEnabledChanged()
            })

        /**
         * Read-only property to get whether zoom panel is expanded or not.
         */
        val PROP_IS_PANEL_EXPANDED = Property.registerReadOnly("IsPanelExpanded", ZoomControl::class.java, false)

        /**
         * Read-only property from HAL to check interpolation frame available.
         */
        val PROP_IS_SLOWMOTION_RECORDING = Property.registerReadOnly("IsSlowMotionRecording", ZoomControl::class.java, false)

        /**
         * Read-only property for zooming state.
         */
        val PROP_IS_ZOOMING = Property.registerReadOnly("IsZooming", ZoomControl::class.java, false)

        /**
         * Read-only property for maximum zoom level.
         */
        val PROP_MAX_ZOOM = Property.registerReadOnly("MaxZoom", ZoomControl::class.java, 1.0f)

        /**
         * Read-only property for mininum zoom level in zoom preview.
         */
        val PROP_MIN_ZOOM = Property.registerReadOnly("MinZoom", ZoomControl::class.java, 1.0f)
        /**
         * Property for UI state.
         */
        val PROP_UI_STATE = Property.registerReadWrite("UIState", ZoomControl::class.java, UIState.HIDDEN)

        /**
         * Property for zoom slider value.
         * Current zoom value is in range [0, 1] which indicate [1, MaxZoom].
         */
        val PROP_ZOOM_VALUE = Property.registerReadWrite("ZoomValue", ZoomControl::class.java, 0.0f)

        /**
         * Property for zoom slider value.
         * Current zoom value is in range [0, 1] which indicate [1, MaxZoom].
         */
        val PROP_ZOOM_TARGET = Property.registerReadWrite("ZoomTarget", ZoomControl::class.java, 0.0f)

        // Extended properties
        /**
         * Callback property for zoom action completion.
         */
        val PROP_ON_ZOOM_ACTION_COMPLETE_CALLBACK = Property.register("OnZoomActionCompleteCallback", OnZoomActionCompleteCallback::class.java, null)

        /**
         * Read-only property to get zoom level information from UI.
         */
        val PROP_UI_ZOOM_INFO = Property.registerReadOnly("UIZoomInfo", ZoomControl::class.java, null as ZoomLevelInfo?)
    }
}

/**
 * Reads the property through get() rather than through a backing field.
 */
@ThreadSafe
val ZoomControl.isPanelExpanded : Boolean
    get() = get<Boolean>(ZoomControl.PROP_IS_PANEL_EXPANDED)

/**
 * Reads the property through get() rather than through a backing field.
 */
@ThreadSafe
val ZoomControl.uiState : ZoomControl.UIState
    get() = get<ZoomControl.UIState>(ZoomControl.PROP_UI_STATE)

/**
 * Formats a zoom level for display, for example 2.0 as "2" and 1.12 as "1.1". Values near teleZoom
 * snap to it, and NaN or any value up to 1 turns the tele handling off.
 */
fun Float.toZoomString(teleZoom: Float = Float.NaN) : String
{
    // At least one decimal place is always used, even if the feature is set to 0 or a negative
    // number.
    val maxDecimalDigits = Math.max(1, ZoomControl.FEATURE_ZOOM_DECIMAL_PLACES.getInt(1))
    val format = when (maxDecimalDigits) {
        1 -> "%.1f"
        2 -> "%.2f"
        else -> "%.${maxDecimalDigits}f"
    }
    // With the default of one decimal place, divisor is 10, epsilon is 0.1 and epsilon2 is 0.05.
    val divisor = 10 * maxDecimalDigits
    val divisorf = divisor.toFloat()
    val epsilon = 1.0f / divisorf
    val epsilon2 = epsilon * 0.5f
    val zoomLevel = this

    // Levels below 1 are floored rather than rounded, so 0.67 shows as "0.6" and never rounds up
    // to "0.7".
    if (zoomLevel < 1.0f)
        return  String.format(Locale.US, format, (Math.floor((zoomLevel * divisorf).toDouble()) / divisor).toFloat())

    // The tolerance absorbs float error, so 1.00005 still shows as plain "1".
    if (zoomLevel.toDouble() <= 1 + 0.0001)
        return  "1"

    // Levels just above 1, up to 1.15 with the defaults, all show as one step above 1 ("1.1").
    // This keeps the label from reading "1.0" while the zoom is not at 1.
    if (zoomLevel <= 1 + epsilon + epsilon2) // 1.1x
        return  String.format(Locale.US, format, 1 + epsilon)

    if (teleZoom > 1.0f) {
        if (zoomLevel < teleZoom) {
            // Truncates to the display step instead of rounding, so the label never passes the
            // tele level before the zoom reaches it. For example, 1.97 shows as "1.9" and not
            // "2.0".
            val zoomValue = (zoomLevel * divisorf).toInt() / divisorf
            // Drops the decimals when the truncated value sits on a whole number within epsilon2.
            if (isCloseToFloorInt(zoomValue, epsilon2))
                return  "${zoomValue.toInt()}"

            return String.format(Locale.US, format, zoomValue)
        }
        else {
            // At the tele level, allowing for float error, the label is the rounded tele value as
            // an integer.
            if (zoomLevel.toDouble() <= teleZoom + 0.0001)
                return  "${teleZoom.roundToInt()}"

            // Just above tele, up to tele + 0.15 with the defaults, the label shows tele plus one
            // step. For example, with tele 2, a level of 2.12 shows as "2.1".
            if (zoomLevel <= teleZoom + epsilon + epsilon2)
                return  String.format(Locale.US, format, teleZoom + epsilon)

            // Above that band the value is truncated again, as it is below tele.
            val zoomValue = (zoomLevel * divisorf).toInt() / divisorf
            if (isCloseToInt(zoomValue, epsilon2))
                return "${zoomValue.toInt()}"

            return String.format(Locale.US, format, zoomValue)
        }
    }

    // Without a tele level, values within epsilon2 of a whole number show without decimals.
    if (isCloseToInt(zoomLevel, epsilon2))
        return  "${zoomLevel.roundToInt()}"

    // Locale.US keeps the decimal point as '.' whatever the device locale is.
    return String.format(Locale.US, format, zoomLevel)
}
