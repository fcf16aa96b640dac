/*
 * Builds an action item from Android resource ids. The constructor and setters turn string ids
 * into read-only display properties, and loadIcon resolves iconResourceId against the context each
 * time it is asked.
 */
package com.ixlalor.camera.ui.actionpanel

import android.content.Context
import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.drawable.EmptyDrawable

open class SimpleActionItem<TData>(
    val context: Context,
    data: TData,
    override val viewId: Int?,
    contentDescriptionResId: Int? = null
) : AbstractActionItem<TData>(data) {

    // Properties
    @AccessOnDependencyThread
    var displayNameResourceId: Int? = null
        set(value) {
            field = value
            // Ids of zero or below are treated like null: they clear the display name instead of
            // being passed to getString.
            if (value != null && value > 0)
                setReadOnly(ActionItem.PROP_DISPLAY_NAME, context.getString(value))
            else
                setReadOnly(ActionItem.PROP_DISPLAY_NAME, null)
        }
    @AccessOnDependencyThread
    open var iconResourceId: Int? = null
        set(value) {
            verifyAccess()
            // Setting the same id again returns early, so no needless event is raised; a real
            // change raises EVENT_ICON_INVALIDATED so listeners call loadIcon again.
            if (field == value)
                return
            field = value
            raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }
    @AccessOnDependencyThread
    var isIconEnabled: Boolean
        get() = get(ActionItem.PROP_IS_ICON_ENABLED)!!
        set(value) {
            setReadOnly(ActionItem.PROP_IS_ICON_ENABLED, value)
        }
    @AccessOnDependencyThread
    var priority: ActionItem.Priority
        get() = get(ActionItem.PROP_PRIORITY)!!
        set(value) {
            setReadOnly(ActionItem.PROP_PRIORITY, value)
        }

    // Constructor
    init {
        if (contentDescriptionResId != null)
            setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, context.getString(contentDescriptionResId))
    }

    // Load icon.
    override fun loadIcon(flags: Int): Drawable? {
        // check state
        val resId: Int? = iconResourceId
        // An EmptyDrawable rather than null is returned when no icon id is set or the resource
        // cannot be loaded.
        if (resId == null)
            return EmptyDrawable()

        // load drawable
        return (context.getDrawable(resId) ?: EmptyDrawable())
    }
}
