/*
 * Drives the screen-flash mode button of the action panel. The generic mode-item base reads the
 * current mode, supported modes and enabling state of a ScreenFlashCamera through the property
 * keys given here. It then calls the onLoad methods to build each mode's icon, sub icon, view id
 * and spoken description. Icon resource ids are looked up once into two companion tables shared by
 * all instances. The init block also publishes a read-only content description, display name and
 * HIGH priority, and re-raises EVENT_ICON_INVALIDATED whenever PROP_IS_ENABLED changes, because
 * the icon chosen depends on that flag.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.ScreenFlashCamera

class ScreenFlashModeActionItem(onePlusCamera: OnePlusCamera, camera: ScreenFlashCamera)
    : SimpleCameraModeActionItem<ScreenFlashCamera, ScreenFlashCamera.Mode>(onePlusCamera, camera, onePlusCamera.context.getBuiltInResourceId("id", "screen_flash_mode_action_item_group")) {

    @AccessOnDependencyThread
    override val currentModePropertyKey: PropertyKey<ScreenFlashCamera.Mode>
        get() = ScreenFlashCamera.PROP_MODE

    @ThreadSafe
    override val defaultMode: ScreenFlashCamera.Mode
        get() {
            // AUTO is preferred whenever the camera supports it; with supported modes {OFF, ON}
            // the default falls back to OFF.
            return if (supportedModes.contains(ScreenFlashCamera.Mode.AUTO)) {
            ScreenFlashCamera.Mode.AUTO
        } else {
            ScreenFlashCamera.Mode.OFF
        }
        }

    @AccessOnDependencyThread
    override val enablingStatePropertyKey: PropertyKey<EnablingState>
        get() = ScreenFlashCamera.PROP_ENABLING_STATE

    @AccessOnDependencyThread
    override fun onLoadContentDescription(mode: ScreenFlashCamera.Mode): CharSequence? {
        // get mode string
        var modeStr: String? = null
        // The spoken text is the item's base content description followed by the localized mode
        // name, for example the flash description plus the "auto" string for AUTO.
        when (mode) {
            ScreenFlashCamera.Mode.OFF ->
                onePlusCamera.context.getBuiltInResourceId("string", "off")?.let { modeStrId ->
                    modeStr = this.onePlusCamera.context.getString(modeStrId)
                }
            ScreenFlashCamera.Mode.ON ->
                onePlusCamera.context.getBuiltInResourceId("string", "on")?.let { modeStrId ->
                    modeStr = this.onePlusCamera.context.getString(modeStrId)
                }
            ScreenFlashCamera.Mode.AUTO ->
                onePlusCamera.context.getBuiltInResourceId("string", "auto")?.let { modeStrId ->
                    modeStr = this.onePlusCamera.context.getString(modeStrId)
                }
            else -> modeStr = "${mode}s"
        }

        // load content description
        return "${get(ActionItem.PROP_CONTENT_DESCRIPTION)} $modeStr"
    }

    /**
     * There are three icon sets. A disabled item uses the shared disabled flash icon whatever its
     * mode. An enabled, selectable item uses the plain entry from SELECTABLE_ICON_RES_ID_TABLE.
     * Otherwise the "_enabled" variant from ICON_RES_ID_TABLE is used. If the needed resource id
     * was not found, the method falls through to null.
     */
    override fun onLoadIcon(mode: ScreenFlashCamera.Mode, isEnabled: Boolean, isSelectable: Boolean): Drawable? {
        if (!isEnabled) {
            // disabled icon
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_disabled")?.let { disabledIconId ->
                return onePlusCamera.context.getDrawable(disabledIconId)
            }
        } else if (isSelectable) {
            // normal icon
            SELECTABLE_ICON_RES_ID_TABLE[mode]?.let { iconResId ->
                return onePlusCamera.context.getDrawable(iconResId)
            }
        } else {
            // selected icon
            ICON_RES_ID_TABLE[mode]?.let { iconResId ->
                return onePlusCamera.context.getDrawable(iconResId)
            }
        }
        return null
    }

    /**
     * Sub icons are resolved on every call rather than cached; a mode other than OFF, ON or AUTO,
     * or a missing resource, gives null.
     */
    override fun onLoadSubIcon(mode: ScreenFlashCamera.Mode): Drawable? {
        // sub icon id
        var subIconResourceId: Int? = null
        when (mode) {
            ScreenFlashCamera.Mode.OFF ->
                subIconResourceId = onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_flash_off")
            ScreenFlashCamera.Mode.ON ->
                subIconResourceId = onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_flash_on")
            ScreenFlashCamera.Mode.AUTO ->
                subIconResourceId = onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_flash_auto")
            else -> Unit
        }

        // load drawable
        if (subIconResourceId != null) {
            return onePlusCamera.context.getDrawable(subIconResourceId)
        }
        return null
    }

    @AccessOnDependencyThread
    override fun onLoadViewId(mode: ScreenFlashCamera.Mode): Int? {
        // Each mode gets its own view id so the panel can tell the three entries apart; any other
        // mode has none.
        return when (mode) {
            ScreenFlashCamera.Mode.OFF ->
                onePlusCamera.context.getBuiltInResourceId("id", "screen_flash_mode_action_item_off")
            ScreenFlashCamera.Mode.ON ->
                onePlusCamera.context.getBuiltInResourceId("id", "screen_flash_mode_action_item_on")
            ScreenFlashCamera.Mode.AUTO ->
                onePlusCamera.context.getBuiltInResourceId("id", "screen_flash_mode_action_item_auto")
            else -> null
        }
    }

    @AccessOnDependencyThread
    override val supportedModesPropertyKey: PropertyKey<Set<ScreenFlashCamera.Mode>>
        get() = ScreenFlashCamera.PROP_SUPPORTED_MODES

    @AccessOnDependencyThread
    override val targetModes: List<ScreenFlashCamera.Mode>
        get() = TARGET_SCREEN_FLASH_MODES

    // Companion objects
    companion object {
        // Private objects
        private val ICON_RES_ID_TABLE: HashMap<ScreenFlashCamera.Mode, Int> = HashMap()
        /**
         * Holds the plain variants (such as icon_flash_auto) shown while the item is selectable,
         * while ICON_RES_ID_TABLE holds the "_enabled" variants. Both tables are filled by the
         * first instance's init and shared afterwards.
         */
        private val SELECTABLE_ICON_RES_ID_TABLE: HashMap<ScreenFlashCamera.Mode, Int> = HashMap()
        /**
         * The modes are offered in the order OFF, AUTO, ON, defined once for every instance.
         */
        private val TARGET_SCREEN_FLASH_MODES: List<ScreenFlashCamera.Mode> = listOf(
                ScreenFlashCamera.Mode.OFF,
                ScreenFlashCamera.Mode.AUTO,
                ScreenFlashCamera.Mode.ON
        )
    }
    /**
     * The tables are filled only while ICON_RES_ID_TABLE is empty, so later instances reuse the
     * first instance's ids. A mode whose resource is not found gets no entry, and its icon then
     * loads as null.
     */
    init {
        // load icon id
        if (ICON_RES_ID_TABLE.isEmpty()) {
            // AUTO
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_auto")?.let { iconResourceId ->
                SELECTABLE_ICON_RES_ID_TABLE[ScreenFlashCamera.Mode.AUTO] = iconResourceId
            }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_auto_enabled")?.let { iconResourceId ->
                ICON_RES_ID_TABLE[ScreenFlashCamera.Mode.AUTO] = iconResourceId
            }
            // ON
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_on")?.let { iconResourceId ->
                SELECTABLE_ICON_RES_ID_TABLE[ScreenFlashCamera.Mode.ON] = iconResourceId
            }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_on_enabled")?.let { iconResourceId ->
                ICON_RES_ID_TABLE[ScreenFlashCamera.Mode.ON] = iconResourceId
            }
            // OFF
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_off")?.let { iconResourceId ->
                SELECTABLE_ICON_RES_ID_TABLE[ScreenFlashCamera.Mode.OFF] = iconResourceId
            }
            onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_off_enabled")?.let { iconResourceId ->
                ICON_RES_ID_TABLE[ScreenFlashCamera.Mode.OFF] = iconResourceId
            }
        }

        // handle properties
        addCallback(ActionItem.PROP_IS_ENABLED, object : PropertyChangedCallback<Boolean> {
            // onLoadIcon picks its drawable from isEnabled, so any change of the enabled flag must
            // ask listeners to reload the icon.
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
            }
        })

        // set common properties
        onePlusCamera.context.getBuiltInResourceId("string", "content_description_flash").let { contentDescResId ->
            if (contentDescResId != null) {
                setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, onePlusCamera.context.getString(contentDescResId))
            }
        }
        // The display name reuses the same flash content-description string rather than a separate
        // resource.
        onePlusCamera.context.getBuiltInResourceId("string", "content_description_flash").let { displayName ->
            if (displayName != null) {
                setReadOnly(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(displayName))
            }
        }
        setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }
}
