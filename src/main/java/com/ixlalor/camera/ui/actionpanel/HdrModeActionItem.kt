/*
 * Supplies the HDR mode action item's icons, sub-icon text and view IDs for the AUTO, ON and OFF
 * modes, along with the HdrCamera property keys the SimpleCameraModeActionItem base uses for the
 * current mode, the supported modes and the enabling state. The first instance's init block fills
 * two companion-object tables of drawable IDs that every instance then shares. onLoadIcon reads
 * one table or the other depending on whether the mode is selectable. Each sub icon is a text
 * drawable wrapped in a StateListDrawable, so the selected state is drawn with a different text
 * style.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.drawable.ShadowTextDrawable

/**
 * HDR mode action item.
 */
class HdrModeActionItem(onePlusCamera: OnePlusCamera, camera: HdrCamera): SimpleCameraModeActionItem<HdrCamera, HdrCamera.Mode>(onePlusCamera, camera, onePlusCamera.context.getBuiltInResourceId("id", "hdr_mode_action_item_group")) {

    // Companion objects.
    companion object {
        // Static fields.
        private val ICON_RES_ID_TABLE = HashMap<HdrCamera.Mode, Int>()
        /**
         * Holds the plain icons, while ICON_RES_ID_TABLE holds the "_enabled" variants; onLoadIcon
         * uses this table when isSelectable is true.
         */
        private val SELECTABLE_ICON_RES_ID_TABLE = HashMap<HdrCamera.Mode, Int>()
        /**
         * Returned as targetModes, so this fixed order (AUTO, ON, OFF) is the order the base class
         * sees the modes in.
         */
        private val TARGET_HDR_MODES = listOf(HdrCamera.Mode.AUTO, HdrCamera.Mode.ON, HdrCamera.Mode.OFF)
    }


    /**
     * Only the emptiness of ICON_RES_ID_TABLE is checked, so if none of the "_enabled" IDs
     * resolve, each new instance repeats every lookup.
     */
    init {
        // load resource ID
        if (ICON_RES_ID_TABLE.isEmpty()) {
            // A null lookup leaves that mode out of the table, and onLoadIcon then returns null
            // for it.
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_hdr_auto")?.let { SELECTABLE_ICON_RES_ID_TABLE[HdrCamera.Mode.AUTO] = it }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_hdr_auto_enabled")?.let { ICON_RES_ID_TABLE[HdrCamera.Mode.AUTO] = it }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_hdr_on")?.let { SELECTABLE_ICON_RES_ID_TABLE[HdrCamera.Mode.ON] = it }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_hdr_on_enabled")?.let { ICON_RES_ID_TABLE[HdrCamera.Mode.ON] = it }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_hdr_off")?.let { SELECTABLE_ICON_RES_ID_TABLE[HdrCamera.Mode.OFF] = it }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_hdr_off_enabled")?.let { ICON_RES_ID_TABLE[HdrCamera.Mode.OFF] = it }
        }
    }


    /**
     * Get property key for current camera mode.
     */
    @AccessOnDependencyThread
    override val currentModePropertyKey: PropertyKey<HdrCamera.Mode>
        get() = HdrCamera.PROP_MODE


    /**
     * Get default camera mode.
     */
    @ThreadSafe
    override val defaultMode: HdrCamera.Mode
        get() {
            // AUTO is preferred whenever it is supported; otherwise the default is OFF, even if ON
            // is supported. For example, with supported modes {ON, OFF} the default is OFF.
            if (this.supportedModes.contains(HdrCamera.Mode.AUTO))
                return HdrCamera.Mode.AUTO
            return HdrCamera.Mode.OFF
        }


    /**
     * Get property key for enabling state.
     */
    @AccessOnDependencyThread
    override val enablingStatePropertyKey: PropertyKey<EnablingState>
        get() = HdrCamera.PROP_ENABLING_STATE


    /**
     * Load icon for item.
     */
    override fun onLoadIcon(mode: HdrCamera.Mode, isEnabled: Boolean, isSelectable: Boolean) = if (isSelectable) SELECTABLE_ICON_RES_ID_TABLE[mode]?.let { this.onePlusCamera.context.getDrawable(it) } else ICON_RES_ID_TABLE[mode]?.let { this.onePlusCamera.context.getDrawable(it) }


    /**
     * Load sub icon for item.
     */
    override fun onLoadSubIcon(mode: HdrCamera.Mode): Drawable? {
        // Each known mode's label comes from a built-in string, and the text is null if that
        // string is missing. Any other mode value gets its toString followed by "s".
        val subIconTextBuilder = when(mode) {
            HdrCamera.Mode.OFF -> this.onePlusCamera.context.getBuiltInResourceId("string", "off")?.let { this.onePlusCamera.context.getString(it) }
            HdrCamera.Mode.ON -> this.onePlusCamera.context.getBuiltInResourceId("string", "on")?.let { this.onePlusCamera.context.getString(it) }
            HdrCamera.Mode.AUTO -> this.onePlusCamera.context.getBuiltInResourceId("string", "auto")?.let { this.onePlusCamera.context.getString(it) }
            else -> "${mode}s"
        }
        // Both drawables show the same text with different styles, and a missing style leaves that
        // drawable's default appearance.
        val shadowTextDrawable = ShadowTextDrawable(subIconTextBuilder)
        this.onePlusCamera.context.getBuiltInResourceId("style", "PrimaryActionPanelSecondText")?.let { shadowTextDrawable.setTextAppearance(this.onePlusCamera.context, it) }
        val shadowTextDrawableSelect = ShadowTextDrawable(subIconTextBuilder)
        this.onePlusCamera.context.getBuiltInResourceId("style", "PrimaryActionPanelSecondTextSelect")?.let { shadowTextDrawableSelect.setTextAppearance(this.onePlusCamera.context, it) }
        val stateListDrawable = StateListDrawable()
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the selected entry must be added first or it would never be shown.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), shadowTextDrawableSelect);
        stateListDrawable.addState(intArrayOf(), shadowTextDrawable);
        return stateListDrawable
    }


    /**
     * Load view ID for menu item.
     */
    @AccessOnDependencyThread
    override fun onLoadViewId(mode: HdrCamera.Mode) = when(mode) {
        // Returns null for any mode other than these three, or when the ID lookup fails.
        HdrCamera.Mode.OFF -> this.onePlusCamera.context.getBuiltInResourceId("id", "hdr_mode_action_item_off")
        HdrCamera.Mode.ON -> this.onePlusCamera.context.getBuiltInResourceId("id", "hdr_mode_action_item_on")
        HdrCamera.Mode.AUTO -> this.onePlusCamera.context.getBuiltInResourceId("id", "hdr_mode_action_item_auto")
        else -> null
    }


    /**
     * Get property key for supported camera modes.
     */
    @AccessOnDependencyThread
    override val supportedModesPropertyKey: PropertyKey<Set<HdrCamera.Mode>>
        get() = HdrCamera.PROP_SUPPORTED_MODES


    /**
     * Get all possible camera modes.
     */
    @AccessOnDependencyThread
    override val targetModes: List<HdrCamera.Mode>
        get() = TARGET_HDR_MODES
}
