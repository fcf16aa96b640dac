/*
 * Provides the flash-mode entry of the camera's action panel: it maps each FlashCamera mode to its
 * icons, sub-icon, view id and spoken description, and it limits which modes are offered by the
 * current media type. The constructor fills the icon tables once per process, registers listeners
 * and sets fixed properties. A media-type change on OnePlusCamera makes the item recompute its
 * supported modes. A change in this item's own enabled state invalidates its icon. onRelease must
 * run to detach the media-type listener from OnePlusCamera.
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
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.media.MediaType

/**
 * The group view id is looked up once from built-in resources and passed to the base class, which
 * reads the mode, enabling state and supported-mode properties through the keys overridden below.
 */
class FlashModeActionItem(onePlusCamera: OnePlusCamera, camera: FlashCamera) : SimpleCameraModeActionItem<FlashCamera, FlashCamera.Mode>(onePlusCamera, camera, onePlusCamera.context.getBuiltInResourceId("id", "flash_mode_action_item_group")) {

    // Private members
    private val mediaTypeChangedCB = object : PropertyChangedCallback<MediaType> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<MediaType>, e: PropertyChangeEventArgs<MediaType>) {
            // targetModes depends on the media type, so a switch such as photo to video must make
            // the base class recompute which modes can be offered.
            this@FlashModeActionItem.notifySupportedModesChanged()
        }
    }

    init {
        // initialize resources if needed
        if (FlashModeActionItem.ICON_RES_ID_TABLE.isEmpty()) {
            // The tables live in the companion object and are shared by every instance, so only
            // the first construction fills them. The check looks only at ICON_RES_ID_TABLE. If
            // every "_enabled" lookup returned null, that table stays empty and a later instance
            // repeats the lookups. A missing resource just leaves that mode without an entry, and
            // onLoadIcon then returns null for it.
            run {
                var resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_auto")
                if (resId != null)
                    FlashModeActionItem.SELECTABLE_ICON_RES_ID_TABLE[FlashCamera.Mode.AUTO] = resId
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_auto_enabled")
                if (resId != null)
                    FlashModeActionItem.ICON_RES_ID_TABLE[FlashCamera.Mode.AUTO] = resId
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_off")
                if (resId != null)
                    FlashModeActionItem.SELECTABLE_ICON_RES_ID_TABLE[FlashCamera.Mode.OFF] = resId
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_off_enabled")
                if (resId != null)
                    FlashModeActionItem.ICON_RES_ID_TABLE[FlashCamera.Mode.OFF] = resId
                // TORCH has no icon of its own. It reuses the ON drawables in both tables,
                // matching how the other lookups treat ON and TORCH as one visual state.
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_on")
                if (resId != null) {
                    FlashModeActionItem.SELECTABLE_ICON_RES_ID_TABLE[FlashCamera.Mode.ON] = resId
                    FlashModeActionItem.SELECTABLE_ICON_RES_ID_TABLE[FlashCamera.Mode.TORCH] = resId
                }
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_on_enabled")
                if (resId != null) {
                    FlashModeActionItem.ICON_RES_ID_TABLE[FlashCamera.Mode.ON] = resId
                    FlashModeActionItem.ICON_RES_ID_TABLE[FlashCamera.Mode.TORCH] = resId
                }
            }
        }

        // listen to media type change
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_MEDIA_TYPE, this.mediaTypeChangedCB)

        // listen to state change
        this.addCallback(ActionItem.PROP_IS_ENABLED, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
                // onLoadIcon chooses the disabled icon when the item is not enabled, so any change
                // to the enabled flag needs the icon to be reloaded.
                this@FlashModeActionItem.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
            }
        })

        // content description
        this.onePlusCamera.context.getBuiltInResourceId("string", "content_description_flash")?.let { this.setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, this.onePlusCamera.context.getString(it)) }

        // display name
        this.onePlusCamera.context.getBuiltInResourceId("string", "content_description_flash")?.let { this.setReadOnly(ActionItem.PROP_DISPLAY_NAME, this.onePlusCamera.context.getString(it)) }

        // set priority
        this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }

    override val currentModePropertyKey: PropertyKey<FlashCamera.Mode> get() {
        return FlashCamera.PROP_MODE
    }

    @ThreadSafe
    override val defaultMode: FlashCamera.Mode
        get() {
            // For example, if supportedModes is {OFF, TORCH}, as in video, the result is OFF. If
            // it is {OFF, AUTO, ON}, the result is AUTO.
            if (this.supportedModes.contains(FlashCamera.Mode.AUTO))
                return FlashCamera.Mode.AUTO
            return FlashCamera.Mode.OFF
        }

    override val enablingStatePropertyKey: PropertyKey<EnablingState> get() {
        return FlashCamera.PROP_ENABLING_STATE
    }

    @AccessOnDependencyThread
    override fun onLoadContentDescription(mode: FlashCamera.Mode): CharSequence? {
        // The result is built as the item's content description, a space, then the localized word
        // for the mode. For example, AUTO gives the flash description followed by " " and the
        // "auto" string. ON and TORCH get the same word.
        return this.get(ActionItem.PROP_CONTENT_DESCRIPTION).toString() + ' '.toString() + when (mode) {
            FlashCamera.Mode.OFF -> this.onePlusCamera.context.getBuiltInResourceId("string", "off")?.let { this.onePlusCamera.context.getString(it) }
            FlashCamera.Mode.ON, FlashCamera.Mode.TORCH -> this.onePlusCamera.context.getBuiltInResourceId("string", "on")?.let { this.onePlusCamera.context.getString(it) }
            FlashCamera.Mode.AUTO -> this.onePlusCamera.context.getBuiltInResourceId("string", "auto")?.let { this.onePlusCamera.context.getString(it) }
            else -> StringBuilder().append(mode).append("s").toString()
        }
    }

    @AccessOnDependencyThread
    override fun onLoadIcon(mode: FlashCamera.Mode, isEnabled: Boolean, isSelectable: Boolean): Drawable? {
        // A disabled item always shows the shared disabled icon, whatever the mode. Otherwise the
        // selectable flag decides whether the plain or the "_enabled" table from the constructor
        // is used.
        val resId: Int?
        return if (!isEnabled) {
            this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_flash_disabled")?.let { this.onePlusCamera.context.getDrawable(it) }
        } else if (isSelectable) {
            resId = SELECTABLE_ICON_RES_ID_TABLE[mode]
            if (resId == null) null else this.onePlusCamera.context.getDrawable(resId)
        } else {
            resId = ICON_RES_ID_TABLE[mode]
            if (resId == null) null else onePlusCamera.context.getDrawable(resId)
        }
    }

    /**
     * Unlike the main icon, the sub-icon is looked up on every call and ignores the enabled and
     * selectable state. An unlisted mode returns null immediately.
     */
    override fun onLoadSubIcon(mode: FlashCamera.Mode): Drawable? {
        val resId: Int?
        resId = when (mode) {
            FlashCamera.Mode.OFF -> this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_flash_off")
            FlashCamera.Mode.ON, FlashCamera.Mode.TORCH -> this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_flash_on")
            FlashCamera.Mode.AUTO -> this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_flash_auto")
            else -> return null
        }
        return resId?.let { this.onePlusCamera.context.getDrawable(it) }
    }

    @AccessOnDependencyThread
    override fun onLoadViewId(mode: FlashCamera.Mode): Int? {
        // ON and TORCH map to the same view id, so at most one of them can have its own view in
        // the group.
        return when (mode) {
            FlashCamera.Mode.OFF -> this.onePlusCamera.context.getBuiltInResourceId("id", "flash_mode_action_item_off")
            FlashCamera.Mode.ON, FlashCamera.Mode.TORCH -> this.onePlusCamera.context.getBuiltInResourceId("id", "flash_mode_action_item_on")
            FlashCamera.Mode.AUTO -> this.onePlusCamera.context.getBuiltInResourceId("id", "flash_mode_action_item_auto")
            else -> null
        }
    }

    override val supportedModesPropertyKey: PropertyKey<Set<FlashCamera.Mode>> get() {
        return FlashCamera.PROP_SUPPORTED_MODES
    }

    @AccessOnDependencyThread
    override fun onRelease() {
        // stop listening events
        this.onePlusCamera.removeCallback(OnePlusCamera.PROP_MEDIA_TYPE, this.mediaTypeChangedCB)

        // call super
        super.onRelease()
    }

    /**
     * A media type with no entry in TARGET_FLASH_MODES yields an empty list, so no flash mode is
     * targeted for it.
     */
    @AccessOnDependencyThread
    override val targetModes: List<FlashCamera.Mode>
        get() = FlashModeActionItem.TARGET_FLASH_MODES[this.onePlusCamera.mediaType] ?: emptyList()

    // Companion objects
    companion object {
        // Private members
        private val ICON_RES_ID_TABLE = HashMap<FlashCamera.Mode, Int>()
        // This table is keyed by mode and holds the drawable ids used when isSelectable is true.
        // ICON_RES_ID_TABLE holds the "_enabled" variants used otherwise.
        private val SELECTABLE_ICON_RES_ID_TABLE = HashMap<FlashCamera.Mode, Int>()
        // Photo offers OFF, AUTO and ON, while video offers only OFF and TORCH. The list order is
        // kept as given, and the base class reads these lists through targetModes.
        private val TARGET_FLASH_MODES = mapOf<MediaType, List<FlashCamera.Mode>>(Pair(MediaType.PHOTO, listOf(FlashCamera.Mode.OFF, FlashCamera.Mode.AUTO, FlashCamera.Mode.ON)),
                Pair(MediaType.VIDEO, listOf(FlashCamera.Mode.OFF, FlashCamera.Mode.TORCH)))
    }
}
