/*
 * Works as the group counterpart of SimpleActionItem. One string resource id supplies both the
 * content description and the display name, and the group icon comes from iconResourceId.
 */
package com.ixlalor.camera.ui.actionpanel

import android.content.Context
import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.drawable.EmptyDrawable

abstract class SimpleActionItemGroup<TData>(
    val context: Context,
    data: TData?,
    override val viewId: Int?,
    contentDescriptionResId: Int? = null
) : AbstractActionItemGroup<TData>(data) {

    // Properties
    @AccessOnDependencyThread
    open var iconResourceId: Int? = null
        set(value) {
            verifyAccess()
            // Equal values are ignored, and only a real change raises EVENT_ICON_INVALIDATED,
            // after verifyAccess has run.
            if (field == value)
                return
            field = value
            raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }

    // Constructor
    init {
        if (contentDescriptionResId != null) {
            setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, context.getString(contentDescriptionResId))
            setReadOnly(ActionItem.PROP_DISPLAY_NAME, context.getString(contentDescriptionResId))
        }
    }

    /**
     * Load icon.
     */
    override fun loadIcon(flags: Int): Drawable? {
        // check state
        val resId: Int? = iconResourceId
        // As in SimpleActionItem, a missing id or an unloadable resource yields an EmptyDrawable,
        // so this method does not return null.
        if (resId == null)
            return EmptyDrawable()

        // load drawable
        return (context.getDrawable(resId) ?: EmptyDrawable())
    }
}
