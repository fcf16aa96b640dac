package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.ListChangeEventArgs

/**
 * Menu item group.
 */
interface ActionItemGroup<TData> : ActionItem<TData> {
    /**
     * Added and removing events carry ListChangeEventArgs with the start index and, when given,
     * the count of affected items.
     */
    companion object {
        /**
         * [EventKey] for notification of adding sub item.
         */
        val EVENT_ITEM_ADDED = EventKey("ItemAdded", ListChangeEventArgs::class.java, ActionItemGroup::class.java)

        /**
         * [EventKey] for notification of removing sub item.
         */
        val EVENT_ITEM_REMOVING = EventKey("ItemRemoving", ListChangeEventArgs::class.java, ActionItemGroup::class.java)
    }

    /**
     * Get default item.
     */
    @ThreadSafe
    val defaultItem: ActionItem<TData>?

    /**
     * Get list of items of menu group.
     */
    @AccessOnDependencyThread
    val items: List<ActionItem<TData>>
}
