package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.R
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItemGroup
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Manual capture mode.
 */
class ManualCaptureMode : AbstractPhotoCaptureMode(BuiltInCaptureModeHandle.MANUAL), BuiltInCaptureMode {

    // Custom settings key.
    enum class CustomSettingsKey {

        /**
         * DEFAULT is also the initial value of PROP_CUSTOM_SETTINGS_KEY.
         */
        DEFAULT,
        SETTINGS_1,
        SETTINGS_2
    }

    private inner class CustomSettingsActionItem : SimpleActionItemGroup<CustomSettingsKey>(onePlusCamera.context, null, R.id.manual_custom_settings_action_item_group) {

        // Fields
        private val updateIconResourceOperation = UniqueDispatcherOperation(onePlusCamera, ::updateIconResource)
        /**
         * A unique operation collapses repeated schedules, so several key changes before it runs
         * cause one selection pass.
         */
        private val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera, ::updateSelection)
        /**
         * Any change of the custom settings key only schedules work here, so icon and selection
         * are refreshed later on the dispatcher rather than inside the property notification.
         */
        private val customSettingsChangedCallback: PropertyChangedCallback<CustomSettingsKey> = PropertyChangedCallback { _, _, _ ->
            this.updateIconResourceOperation.schedule()
            this.updateSelectionOperation.schedule()
        }
        @AccessOnDependencyThread
        override val defaultItem: ActionItem<CustomSettingsKey>

        // Constructor
        init {

            // add callback and default items
            this@ManualCaptureMode.addCallback(PROP_CUSTOM_SETTINGS_KEY, this.customSettingsChangedCallback)
            // The default item is stored before it is added, so the override is assigned during
            // init and the group's first item is always DEFAULT.
            this.defaultItem = SubItem(CustomSettingsKey.DEFAULT)
            this.addItem(this.defaultItem)
            // Items are added in enum order, which makes the group order DEFAULT, SETTINGS_1,
            // SETTINGS_2.
            this.addItem(SubItem(CustomSettingsKey.SETTINGS_1))
            this.addItem(SubItem(CustomSettingsKey.SETTINGS_2))

            // schedule operations
            this.updateIconResourceOperation.schedule()
            // Both updates run once at construction, so the group reflects the current key before
            // any change is reported.
            this.updateSelectionOperation.schedule()

            // get content description
            val contentDescription = this@ManualCaptureMode.getString(R.string.content_description_custom_settings)
            // The same localized string serves as both content description and display name.
            this.setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, contentDescription)

            // update display name
            this.setReadOnly(ActionItem.PROP_DISPLAY_NAME, contentDescription)

            //set priority
            this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
        }

        // Get icon resource ID.
        @AccessOnDependencyThread
        private fun getIconResourceId(customSettingsKey: CustomSettingsKey, selectable: Boolean = false) = when (customSettingsKey) {
            // Each key maps to two drawables, chosen by the selectable flag, which defaults to
            // false.
            CustomSettingsKey.DEFAULT -> when {
                selectable -> R.drawable.icon_manual_custom_none
                else -> R.drawable.icon_manual_custom_none_enabled
            }
            CustomSettingsKey.SETTINGS_1 -> when {
                selectable -> R.drawable.icon_manual_custom_1
                else -> R.drawable.icon_manual_custom_1_enabled
            }
            CustomSettingsKey.SETTINGS_2 -> when {
                selectable -> R.drawable.icon_manual_custom_2
                else -> R.drawable.icon_manual_custom_2_enabled
            }
        }

        // Release
        @AccessOnDependencyThread
        override fun onRelease() {
            // The callback is removed after the base release so the outer mode no longer holds
            // this group.
            super.onRelease()

            // remove callback
            this@ManualCaptureMode.removeCallback(PROP_CUSTOM_SETTINGS_KEY, this.customSettingsChangedCallback)
        }

        // Update icon resource.
        @AccessOnDependencyThread
        private fun updateIconResource() {
            // The group icon is taken with selectable set to true, so it uses the plain drawables
            // rather than the "_enabled" ones.
            this.iconResourceId = this.getIconResourceId(this@ManualCaptureMode.customSettingsKey, true)
        }

        // Update selection.
        @AccessOnDependencyThread
        private fun updateSelection() {

            // update items selection
            for (item in this.items) {
                // Exactly one item is selected, the one whose data equals the current key, because
                // each sub-item's data is its key.
                item[ActionItem.PROP_IS_SELECTED] = (this@ManualCaptureMode.customSettingsKey == item.data)
            }

            // raise icon invalidated
            this.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }

        // Sub-item.
        private inner class SubItem(val key: CustomSettingsKey) : SimpleActionItem<CustomSettingsKey>(onePlusCamera.context, key, null) {

            // View ID
            override val viewId: Int
                get() = when (this.key) {
                    CustomSettingsKey.DEFAULT -> R.id.manual_custom_settings_action_item_off
                    CustomSettingsKey.SETTINGS_1 -> R.id.manual_custom_settings_action_item_c1
                    CustomSettingsKey.SETTINGS_2 -> R.id.manual_custom_settings_action_item_c1
                }

            // Load icon.
            override fun loadIcon(flags: Int) = when (this.key) {
                // getDrawable can return null, so each case falls back to an EmptyDrawable and the
                // icon is never null.
                CustomSettingsKey.DEFAULT -> this@ManualCaptureMode.onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_custom_none)
                CustomSettingsKey.SETTINGS_1 -> this@ManualCaptureMode.onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_custom_1)
                CustomSettingsKey.SETTINGS_2 -> this@ManualCaptureMode.onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_custom_2)
            } ?: EmptyDrawable()
        }
    }

    /**
     * Holds constants.
     */
    companion object {

        // Custom settings key.
        val PROP_CUSTOM_SETTINGS_KEY: PropertyKey<CustomSettingsKey> = PropertyKey("CustomSettingsKey", CustomSettingsKey::class.java, ManualCaptureMode::class.java, CustomSettingsKey.DEFAULT)
        // Whether knob is visible or not.
        val PROP_IS_KNOB_VISIBLE: PropertyKey<Boolean> = PropertyKey("IsKnobVisible", Boolean::class.javaObjectType, ManualCaptureMode::class.java, false)
        // Picture format.
        val PROP_PICTURE_FORMAT: PropertyKey<AbstractPhotoCaptureMode.PictureFormat> = PropertyKey("PictureFormat", AbstractPhotoCaptureMode.PictureFormat::class.java, ManualCaptureMode::class.java, AbstractPhotoCaptureMode.PictureFormat.JPEG)
    }
}
