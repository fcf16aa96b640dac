/*
 * Keeps an ordered list of sub items that subclasses change only through the protected add, remove
 * and clear methods, and exposes it read-only as items, which holds the same list so reads see
 * later changes. Each change must run on the dependency thread (verifyAccess) and raises a
 * ListChangeEventArgs event: added after insertion, removing before removal. The pooled args are
 * recycled right after raising. On release the list is cleared before the base release runs.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.EventArgs
import com.ixlalor.util.ListChangeEventArgs

/**
 * Group item.
 */
abstract class AbstractActionItemGroup<TData> : AbstractActionItem<TData>, ActionItemGroup<TData> {

    // Constructor.
    constructor(data:TData?) : super(data as TData)

    // Private fields.
    private val mutableItems = ArrayList<ActionItem<TData>>()

    // Public fields.
    /**
     * Get list of sub items.
     */
    override val items: List<ActionItem<TData>> = this.mutableItems

    /**
     * Add sub item.
     */
    @AccessOnDependencyThread
    protected fun addItem(item: ActionItem<out TData>) = addItem(mutableItems.size, item)

    /**
     * Add sub item.
     */
    @AccessOnDependencyThread
    protected fun addItem(position: Int, item: ActionItem<out TData>) {
        verifyAccess()
        // Adding to a released group is ignored without an event.
        if(get(BaseObject.PROP_IS_RELEASED)) {
            return;
        }
        // Position must be within 0..size or ArrayList throws IndexOutOfBoundsException.
        mutableItems.add(position, item as ActionItem<TData>)
        val args = ListChangeEventArgs.obtain(position);
        raise(ActionItemGroup.EVENT_ITEM_ADDED, args)
        args.recycle();
    }

    /**
     * Clear sub items.
     */
    @AccessOnDependencyThread
    protected fun clearItems() {
        verifyAccess()
        // An empty list raises no removing event.
        if (mutableItems.isEmpty()) {
            return
        }
        // The whole range 0 to size is reported, and the event comes before clear so handlers can
        // still read the items.
        val args = ListChangeEventArgs.obtain(0,  mutableItems.size)
        raise(ActionItemGroup.EVENT_ITEM_REMOVING, args)
        args.recycle()
        mutableItems.clear()
    }

    /**
     * Called when release starts.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // Clearing first lets removing handlers run before the base release steps.
        clearItems()
        super.onRelease()
    }

    /**
     * Remove sub item.
     * @return True if item removed successfully, False if item not found.
     */
    @AccessOnDependencyThread
    protected fun removeItem(item: ActionItem<out TData>?): Boolean {
        verifyAccess()
        // Null or absent items give -1 and return false; with duplicates only the first match is
        // removed.
        val index = mutableItems.indexOf(item)
        if (index >= 0) {
            val args = ListChangeEventArgs.obtain(index)
            raise(ActionItemGroup.EVENT_ITEM_REMOVING, args)
            args.recycle()
            mutableItems.removeAt(index)
            return true
        }
        return false
    }
}
