package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BasicBaseObject
import com.ixlalor.base.PropertyKey

/**
 * Base class of [ActionItem].
 */
abstract class AbstractActionItem<TData> : BasicBaseObject, ActionItem<TData> {

    /**
     * Create AbstractActionItem.
     * @param data Data of the item.
     */
    constructor(data: TData) : super() {
        _data = data
    }

    // Private fields.
    private val _data: TData

    /**
     * Get data of the item.
     */
    override val data: TData
        get() = _data

    /**
     * Set property value. Changing enabled state also updates icon enabled state.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Enabled state is intercepted so the icon enabled state follows it; any other key goes
        // straight to the base implementation.
        if (key == ActionItem.PROP_IS_ENABLED) {
            if (super.set(key as PropertyKey<TValue>, value)) {
                // Only runs when the enabled value actually changed, so an unchanged set never
                // touches the icon state and returns false.
                setReadOnly(ActionItem.PROP_IS_ICON_ENABLED, value as Boolean)
                return true
            }
            return false;
        }
        return super.set(key, value)
    }

    /**
     * Get view ID associated with this action item.
     */
    override val viewId: Int?
        get() = null
}
