/*
 * Represents the flash action as a high-priority item in the flash mode group view, showing the
 * disabled-flash icon while its icon-enabled property reads false and cannot be changed.
 */
package com.ixlalor.camera.ui.actionpanel

import android.content.Context

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.getBuiltInResourceId

/**
 * Representing disabled flash mode.
 */
class DisabledFlashActionItem(context: Context) : SimpleActionItem<Any?>(context,null,
    context.getBuiltInResourceId("id", "flash_mode_action_item_group")) {

    // Constructor.
    init {
        this.iconResourceId = context.getBuiltInResourceId("drawable", "icon_flash_disabled")
        this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }

    // Get property.
    @ThreadSafe
    override fun <TValue : Any?> get(key: PropertyKey<TValue>): TValue {
        // Reads of the icon-enabled property return false no matter what is stored.
        if (key == ActionItem.PROP_IS_ICON_ENABLED)
            return false as TValue
        return super.get(key)
    }

    // Change read-only property.
    @AccessOnDependencyThread
    override fun <TValue : Any?> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Writes to the icon-enabled property are rejected and report false, leaving the forced
        // value unchanged.
        if (key == ActionItem.PROP_IS_ICON_ENABLED)
            return false
        return super.setReadOnly<TValue>(key, value)
    }
}
