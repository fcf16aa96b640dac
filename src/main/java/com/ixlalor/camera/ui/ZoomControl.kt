package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.base.isCloseToFloorInt
import com.ixlalor.base.isCloseToInt
import com.ixlalor.util.Feature
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Interface of zoom control.
 */
interface ZoomControl : Component {

    /**
     * FLAG_NO_ANIMATION is a bit flag that can be combined in the flags arguments. The panel
     * starts collapsed with no translation, and the UI starts in OPENED.
     */
    companion object {
        /** Flag to disable animation. */
        const val FLAG_NO_ANIMATION = 1

        /** Whether to enable zoom animation or not. */
        val FEATURE_ENABLE_ZOOM_ANIMATION = Feature.create("ZoomControl.EnableZoomAnimation")
        /** Decimal places of zoom ratio to display. */
        val FEATURE_ZOOM_DECIMAL_PLACES = Feature.create("ZoomControl.ZoomDecimalPlaces")

        /** Flag to indicate whether control is expanded or not. */
        val PROP_IS_PANEL_EXPANDED = PropertyKey<Boolean>("IsPanelExpanded", Boolean::class.javaObjectType, ZoomControl::class.java, false)
        /** X offset of control panel. */
        val PROP_PANEL_TRANSLATION_X = PropertyKey<Float>("PanelTranslationX", Float::class.javaObjectType, ZoomControl::class.java, 0.0f)
        /** Y offset of control panel. */
        val PROP_PANEL_TRANSLATION_Y = PropertyKey<Float>("PanelTranslationY", Float::class.javaObjectType, ZoomControl::class.java, 0.0f)
        /** UI state. */
        val PROP_UI_STATE = PropertyKey<UIState>("UIState", UIState::class.java, ZoomControl::class.java, UIState.OPENED)
    }

    /**
     * UI state.
     */
    enum class UIState {
        /** UI is closed. */
        CLOSED,
        /** UI is closing. */
        CLOSING,
        /** UI is opened. */
        OPENED,
        /** UI is opening. */
        OPENING
    }


    /**
     * Get current zoom source.
     */
    @ThreadSafe
    val zoomAdapter: ZoomAdapter?


    /**
     * Cancel current zoom animation.
     * @param flags A combination of [FLAG_NO_ANIMATION].
     */
    @AccessOnDependencyThread
    fun cancelZoomAnimation(flags: Int = 0)


    /**
     * Hide zoom UI.
     * @param flags A combination of [FLAG_NO_ANIMATION].
     * @return Handle to detach current change action.
     */
    @AccessOnDependencyThread
    fun hide(flags: Int = 0): Handle


    /**
     * Attach to zoom source.
     * @param zoomAdapter Adapter to attach. Null is allowed to detach from current attached zoom source.
     * @param flags A combination of [FLAG_NO_ANIMATION].
     * @return Handle of currently requested attaching operation.
     */
    @AccessOnDependencyThread
    fun setZoomAdapter(zoomAdapter: ZoomAdapter?, flags: Int = 0): Handle

    // Types.
    /**
     * Zoom level information.
     * @property level Zoom level in range [1, MaxZoom].
     * @property levelDisplay Formatted zoom level.
     * @property crop Crop factor in range (0, 1].
     */
    data class ZoomLevelInfo(val level: Float, val levelDisplay: String?, val crop: Float = 0.0f)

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
}

/**
 * Zoom action completion callback.
 */
typealias OnZoomActionCompleteCallback = () -> Unit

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
            if (zoomValue.isCloseToFloorInt(epsilon2))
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
            if (zoomValue.isCloseToInt(epsilon2))
                return "${zoomValue.toInt()}"

            return String.format(Locale.US, format, zoomValue)
        }
    }

    // Without a tele level, values within epsilon2 of a whole number show without decimals.
    if (zoomLevel.isCloseToInt(epsilon2))
        return  "${zoomLevel.roundToInt()}"

    // Locale.US keeps the decimal point as '.' whatever the device locale is.
    return String.format(Locale.US, format, zoomLevel)
}
