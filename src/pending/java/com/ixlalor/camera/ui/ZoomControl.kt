package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.util.Feature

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
}
