/*
 * Keeps a camera action panel's registry of ActionItem objects and leaves building their views to
 * subclasses. The public addItem wraps each item in an ActionItemHandle, and closing that handle
 * removes the item again. Unless the sub panel is COLLAPSED, or expanded with
 * DO_NOT_COLLAPSE_DRAWER on, adds and removals are queued and then flushed once
 * PROP_SUB_PANEL_STATE turns COLLAPSED. Registering an item sets its owner, hooks its property
 * callbacks and event handlers, and walks ActionItemGroup children recursively, giving each child
 * its own handle that points to its parent. Views and view holders are made lazily by
 * findItemViewHolder, and a click travels from a view back to its handle's click callback.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.util.Feature
import com.ixlalor.util.ListChangeEventArgs
import kotlin.collections.AbstractList

/**
 * Abstract action panel.
 */
abstract class AbstractActionPanel(name: String, activity: CameraActivity)
    : CameraActivityComponent(name, activity), ActionPanel {

    /**
     * Abstract item view holder.
     */
    abstract class ItemViewHolder<TData>(item: ActionItem<out TData>, val view: View) {

        /**
         * Underlying item.
         */
        val item = item as ActionItem<TData>
    }


    /**
     * Whether the panel is closed (neither running nor initializing), so it takes no item clicks.
     */
    val isClosed: Boolean
        get() = !this.isRunningOrInitializing

    // [ActionItem] handle.
    private inner class ActionItemHandle<TData>(item: ActionItem<out TData>, val clickCallback: (ActionItem<out TData>) -> Unit) : Handle("ActionItem") {

        /**
         * Handle of the group this item belongs to; null marks a first-level item, which
         * removeItem uses to decide whether to touch firstLevelItemHandles.
         */
        var parentHandle: ActionItemHandle<TData>? = null
        /**
         * Created lazily by findItemViewHolder and also keyed in itemHandlesByView, so clicks on
         * it can be traced back to this handle.
         */
        var view: View? = null
        /**
         * Also created lazily; notifyItemViewClick drops clicks while this is still null.
         */
        var viewHolder: ItemViewHolder<TData>? = null

        /**
         * Underlying item.
         */
        val item = item as ActionItem<TData>

        // Close.
        override fun onClose(flags: Int) {
            // Handles given to callers come from the public addItem and are first-level ones, so
            // the index lookup in removeItem can find them; if the item is still queued for
            // adding, it is just dropped from the queue.
            this@AbstractActionPanel.removeItem(this)
        }
    }


    /**
     * Holds the shared feature switch that lets adds and removals go straight through while the
     * sub panel is expanded.
     */
    companion object {

        /**
         * Feature to notify [ActionPanel] do not collapse drawer before adding/removing items.
         */
        val DO_NOT_COLLAPSE_DRAWER = Feature.create("AbstractActionPanel.DoNotCollapseDrawer")
    }


    // Private fields.
    private val firstLevelItemHandles = ArrayList<ActionItemHandle<*>>()
    /**
     * Maps each registered item, first-level or nested, to its one live handle; duplicate
     * detection and the stale-handle check in removeItem both rely on this being unique per item.
     */
    private val itemHandles = HashMap<ActionItem<*>, ActionItemHandle<*>>()
    /**
     * Reverse lookup used by notifyItemViewClick; entries are added when a view is created and
     * dropped on removal.
     */
    private val itemHandlesByView = HashMap<View, ActionItemHandle<*>>()
    /**
     * Lazy, so the inflater is only obtained once the first item view is built.
     */
    private val layoutInflater: LayoutInflater by lazy { LayoutInflater.from(cameraActivity) }
    /**
     * First-level handles waiting for the sub panel to collapse; their items are not yet in
     * itemHandles.
     */
    private val pendingAddingItems = ArrayList<ActionItemHandle<*>>()
    /**
     * Handles whose removal waits for the sub panel to collapse; a set, so asking twice queues one
     * removal.
     */
    private val pendingRemovingItems = HashSet<ActionItemHandle<*>>()

    // Protected properties.
    /**
     * First level items.
     */
    @AccessOnDependencyThread
    protected val firstLevelItems: List<ActionItem<*>> = object : AbstractList<ActionItem<*>>() {
        // A read-only live view over the handle list: it copies nothing, so its contents follow
        // later adds and removals.
        override fun get(index: Int) = firstLevelItemHandles[index].item
        override val size get() = firstLevelItemHandles.size
    }


    // Method of adding item to panel.
    @AccessOnDependencyThread
    override fun <TData> addItem(item: ActionItem<out TData>, flags: Int, clickCallback: (ActionItem<out TData>) -> Unit): Handle? {
        // check state
        verifyAccess()
        // Returns null while the panel is closed, which differs from Handle.INVALID, returned when
        // the item could not be registered.
        if (!isRunningOrInitializing)
            return null

        // create and setup ActionItemHandle
        val itemHandle = ActionItemHandle(item, clickCallback)

        // add item
        return if (this.addItem(itemHandle)) itemHandle else Handle.INVALID
    }

    /**
     * Add item to panel.
     * @param itemHandle [ActionItemHandle] instance.
     * @return True on success, False on fail.
     */
    @AccessOnDependencyThread
    private fun addItem(itemHandle: ActionItemHandle<*>): Boolean {
        // Items go in at once when the sub panel is collapsed, or when it is expanded and
        // DO_NOT_COLLAPSE_DRAWER is on; any other state defers the change.
        if (this[ActionPanel.PROP_SUB_PANEL_STATE] == ActionPanel.PanelState.COLLAPSED
                || (this.isSubPanelExpanded && DO_NOT_COLLAPSE_DRAWER.isTrue)) {    // Add item to first level list directly.
            // New first-level items are always appended; with three items already present,
            // position is 3.
            val position = firstLevelItemHandles.size
            this.firstLevelItemHandles.add(itemHandle)
            // The handle is added to the list first, so a failed registration must undo it;
            // removeAt(position) takes back exactly the slot just appended.
            if (!this.addItem(itemHandle, position)) {
                Log.e(TAG, "addItem() - Failed to add item ${itemHandle.item} as position $position")
                this.firstLevelItemHandles.removeAt(position)
                return false
            }
        } else {    // Delay adding over child sub panel
            // A deferred item counts as success and the caller gets a valid handle before the item
            // is actually registered.
            this.pendingAddingItems.add(itemHandle)
        }
        return true
    }

    /**
     * Add item to panel.
     * @param itemHandle [ActionItemHandle] instance.
     * @param position item's position
     * @return True on success, False on fail.
     */
    @AccessOnDependencyThread
    private fun <TData> addItem(itemHandle: ActionItemHandle<TData>, position: Int): Boolean {
        val item = itemHandle.item

        // check duplication
        val prevItemHandle = this.itemHandles.put(item, itemHandle)
        // put both inserts and reports a clash in one step, so on a duplicate the earlier handle
        // is put back and the map keeps the first registration.
        if (prevItemHandle != null) {
            Log.e(TAG, "addItem() - Duplicate item $item")
            this.itemHandles.put(prevItemHandle.item, prevItemHandle)
            return false
        }

        // setup ActionItem
        this.attachToItem(item)

        // call interface callback
        val parentItem = itemHandle.parentHandle?.item
        this.onItemAdded(item, parentItem, position)

        // Group children are registered recursively right after the group itself, each with the
        // group's click callback and its index in the group as position.
        if (item is ActionItemGroup<*>) {
            val group = item as ActionItemGroup<TData>
            for (i in 0 until group.items.size) {
                val groupItem = group.items[i] as ActionItem<TData>
                val groupItemHandle = ActionItemHandle(groupItem, itemHandle.clickCallback)
                groupItemHandle.parentHandle = itemHandle
                if (!this.addItem(groupItemHandle, i)) {
                    // If child i fails, children 0 to i-1 are removed again, so for a failure at
                    // index 2 only children 0 and 1 are undone.
                    for (j in 0 until i) {
                        val groupItem2 = group.items[j] as ActionItem<TData>
                        val groupItemHandle2 = this.itemHandles[groupItem2]
                        if (groupItemHandle2 != null)
                            this.removeItem(groupItemHandle2, j)
                    }
                    // The group itself is then unregistered and onItemRemoving is called to pair
                    // the onItemAdded it already received.
                    this.itemHandles.remove(item)
                    this.detachFromItem(item)
                    this.onItemRemoving(item, parentItem, position)
                    return false
                }
            }
        }

        return true
    }

    /**
     * Setup [ActionItem].
     */
    @AccessOnDependencyThread
    private fun attachToItem(item: ActionItem<*>) {
        // Owner is cleared again in detachFromItem; the callbacks added here must be the same
        // instances removed there, which is why they are stored in fields.
        item.set(ActionItem.PROP_OWNER, this)
        item.addCallback(ActionItem.PROP_CONTENT_DESCRIPTION, this.itemContentDescriptionChangedCB)
        item.addCallback(ActionItem.PROP_ICON_SCALE, this.itemIconScaleChangedCB)
        item.addCallback(ActionItem.PROP_IS_ENABLED, this.itemEnablingChangedCB)
        item.addCallback(ActionItem.PROP_IS_SELECTED, this.itemSelectionChangedCB)
        item.addCallback(ActionItem.PROP_IS_VISIBLE, this.itemVisibilityChangedCB)
        item.addHandler(ActionItem.EVENT_ICON_INVALIDATED, this.itemIconInvalidatedHandler)
        // Only groups get the child add and remove handlers, which keep nested handles in step
        // with the group's list.
        if (item is ActionItemGroup<*>) {
            item.addHandler(ActionItemGroup.EVENT_ITEM_ADDED, this.subItemAddedHandler)
            item.addHandler(ActionItemGroup.EVENT_ITEM_REMOVING, this.subItemRemovingHandler)
        }
    }

    /**
     * Find [ItemViewHolder] of given [ActionItem].
     */
    @AccessOnDependencyThread
    protected fun <TData, TViewHolder : ItemViewHolder<TData>> findItemViewHolder(item: ActionItem<out TData>, create: Boolean = true): TViewHolder? {
        // check state
        verifyAccess()
        // A closed panel hands out no view holders, even for views it built earlier.
        if (!this.isRunningOrInitializing)
            return null

        // find item handle
        @Suppress("UNCHECKED_CAST")
        val itemHandle = this.itemHandles[item] as? ActionItemHandle<TData> ?: return null

        // check view
        var view = itemHandle.view
        // The view is built on first demand; with create false a missing view ends the lookup with
        // null.
        if (view == null) {
            if (!create)
                return null
            val parentItem = itemHandle.parentHandle?.item
            view = this.onCreateItemView(item, parentItem, this.layoutInflater)
            val viewId = item.viewId
            // A null viewId keeps whatever id the subclass gave the inflated view.
            if (viewId != null)
                view.id = viewId
            // The content description is copied once here; later changes reach subclasses only
            // through onItemContentDescriptionChanged.
            view.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)
            itemHandle.view = view
            // Registering the view lets notifyItemViewClick find this handle from the clicked
            // view.
            this.itemHandlesByView[view] = itemHandle
        }

        // check view holder
        var viewHolder = itemHandle.viewHolder
        // With create false, an existing view without a holder still yields null.
        if (viewHolder == null && create) {
            val parentItem = itemHandle.parentHandle?.item
            viewHolder = this.onCreateItemViewHolder(item, parentItem, view)
            itemHandle.viewHolder = viewHolder
        }

        // TViewHolder is not reified, so this cast is unchecked and the real type check happens
        // where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return viewHolder as? TViewHolder
    }

    /**
     * Get view bounds of given action item.
     */
    @AccessOnDependencyThread
    override fun <TData> getItemViewBounds(item: ActionItem<out TData>, flags: Int): Rect? {
        // check state
        verifyAccess()

        // get view
        val viewHolder = this.findItemViewHolder<TData, ItemViewHolder<TData>>(item, false)
        // Bounds are only given for items whose view holder already exists; nothing is created
        // here.
        if (viewHolder != null) {
            val view = viewHolder.view
            // getLocationOnScreen fills x then y, so a view at (100, 200) sized 40 by 30 yields
            // Rect(100, 200, 140, 230).
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }

        return null
    }

    /**
     * Registers the sub-panel state callback, which drives the flush of queued adds and removals.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {
        // call super
        super.onInitialize()

        // setup properties
        this.addCallback(ActionPanel.PROP_SUB_PANEL_STATE, PropertyChangedCallback<ActionPanel.PanelState> { _, _, e ->
            this.onSubPanelStateChanged(e.newValue)
        })
    }

    /**
     * This method will be called after an [ActionItem] being added.
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemAdded(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, position: Int) {
        // Tracing is off unless FEATURE_TRACE_ITEMS is on; subclasses override this to build or
        // insert item views.
        if (ActionPanel.FEATURE_TRACE_ITEMS.isTrue)
            Log.d(TAG, "[ActionPanel] Added item: $item, parent: $parentItem")
    }

    /**
     * This method will be called when view of [ActionItem] clicked.
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemClick(item: ActionItem<out TData>, viewHolder: ItemViewHolder<TData>) {
        (this.itemHandles[item] as? ActionItemHandle<TData>)?.clickCallback?.invoke(item)
    }

    /**
     * This method will be called before an [ActionItem] being removed.
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemRemoving(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, position: Int) {
        if (ActionPanel.FEATURE_TRACE_ITEMS.isTrue)
            Log.d(TAG, "[ActionPanel] Removing item: $item, parent: $parentItem")
    }

    /**
     * This method will be called when [ActionItem] in [ActionItemGroup]
     * was added.
     */
    @AccessOnDependencyThread
    private fun <TData> onSubItemAdded(item: ActionItem<out TData>, parentItemHandle: ActionItemHandle<TData>, position: Int): Boolean {
        // A child added to a group after registration inherits the group's click callback and
        // parent link, like children registered with the group.
        val itemHandle = ActionItemHandle(item, parentItemHandle.clickCallback)
        itemHandle.parentHandle = parentItemHandle
        return this.addItem(itemHandle, position)
    }

    /**
     * This method will be called before an [ActionItem] in [ActionItemGroup]
     * being removed.
     */
    @AccessOnDependencyThread
    private fun <TData> onSubItemRemoving(item: ActionItem<out TData>, parentItemHandle: ActionItemHandle<TData>, position: Int): Boolean {
        // Unknown children report false and are skipped; the parent handle is not consulted.
        val itemHandle = this.itemHandles[item] as? ActionItemHandle<*>
        if (itemHandle != null) {
            this.removeItem(itemHandle, position)
            return true
        }
        return false
    }

    /**
     * Called when [ActionPanel.PROP_SUB_PANEL_STATE] changed.
     */
    @AccessOnDependencyThread
    private fun onSubPanelStateChanged(newState: ActionPanel.PanelState) {
        // Queued changes only flush on the change to COLLAPSED; other state changes leave both
        // queues alone.
        if (newState == ActionPanel.PanelState.COLLAPSED) {
            // Removals run before additions so that removing an item frees its key in itemHandles,
            // letting a queued re-add of the same item pass the duplicate check.
            if (!this.pendingRemovingItems.isEmpty()) {
                Log.d(TAG, "onSubPanelStateChanged() - Remove ${this.pendingRemovingItems.size} item(s)")
                for (itemHandle in this.pendingRemovingItems)
                    this.removeItem(itemHandle)
                this.pendingRemovingItems.clear()
            }
            // With the state now COLLAPSED, addItem takes its direct branch and does not touch the
            // queue being iterated.
            if (!this.pendingAddingItems.isEmpty()) {
                Log.d(TAG, "onSubPanelStateChanged() - Add ${this.pendingAddingItems.size} item(s)")
                for (itemHandle in this.pendingAddingItems)
                    this.addItem(itemHandle)
                this.pendingAddingItems.clear()
            }
        }
    }

    /**
     * Called when view of [ActionItem] is changing [ActionItem.PROP_CONTENT_DESCRIPTION].
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemContentDescriptionChanged(item: ActionItem<out TData>) {
    }

    /**
     * Called when view of [ActionItem] is changing [ActionItem.PROP_IS_ENABLED].
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemEnablingStateChanged(item: ActionItem<out TData>, isEnabled: Boolean) {
    }

    /**
     * Called when icon of [ActionItem] invalidated.
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemIconInvalidated(item: ActionItem<out TData>) {
    }

    /**
     * Called when view of [ActionItem] is changing [ActionItem.PROP_ICON_SCALE].
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemIconScaleChanged(item: ActionItem<out TData>, scale: Float) {
    }

    /**
     * Called when view of [ActionItem] is changing [ActionItem.PROP_IS_SELECTED].
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemSelectionChanged(item: ActionItem<out TData>, isSelected: Boolean) {
    }

    /**
     * Called when view of [ActionItem] is changing [ActionItem.PROP_IS_VISIBLE].
     */
    @AccessOnDependencyThread
    protected open fun <TData> onItemVisibilityChanged(item: ActionItem<out TData>, isVisible: Boolean) {
    }

    /**
     * Method to create view of given [ActionItem].
     */
    @AccessOnDependencyThread
    protected abstract fun <TData> onCreateItemView(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, layoutInflater: LayoutInflater): View

    /**
     * Method to create view holder of given [ActionItem].
     */
    @AccessOnDependencyThread
    protected abstract fun <TData> onCreateItemViewHolder(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, view: View): ItemViewHolder<TData>

    /**
     * Called when view of given [ActionItem] was clicked.
     */
    @AccessOnDependencyThread
    internal fun notifyItemViewClick(view: View) {
        // check state
        verifyAccess()

        // find item handle
        @Suppress("UNCHECKED_CAST")
        val itemHandle = this.itemHandlesByView[view] as? ActionItemHandle<Any> ?: return

        // notify click
        val viewHolder = itemHandle.viewHolder
        // Clicks are ignored until a view holder exists, which findItemViewHolder creates together
        // with the view.
        if (viewHolder != null)
            this.onItemClick(itemHandle.item, viewHolder)
    }

    /**
     * Method to remove item from panel.
     */
    @AccessOnDependencyThread
    private fun removeItem(itemHandle: ActionItemHandle<*>) {
        // check state
        verifyAccess()

        // Uses the same condition as the private addItem, so additions and removals are either
        // both immediate or both deferred.
        if (this[ActionPanel.PROP_SUB_PANEL_STATE] == ActionPanel.PanelState.COLLAPSED
                || (this.isSubPanelExpanded && DO_NOT_COLLAPSE_DRAWER.isTrue)) {    // Remove from first-level directly
            // Only first-level handles are in this list; a negative index means there is nothing
            // to remove on this path.
            val position = this.firstLevelItemHandles.indexOf(itemHandle)
            if (position >= 0)
                this.removeItem(itemHandle, position)
        } else { // Delay removing if need over sub panel
            // An item closed before its deferred add ran is just taken off the add queue, so it
            // reaches the panel neither way.
            if (!this.pendingAddingItems.remove(itemHandle))
                this.pendingRemovingItems.add(itemHandle)
        }
    }

    /**
     * Method to remove item from panel.
     */
    @AccessOnDependencyThread
    private fun removeItem(itemHandle: ActionItemHandle<*>, position: Int) {
        // check item handle
        val item = itemHandle.item
        // Only the handle currently registered for the item may remove it; a rejected duplicate or
        // already removed handle is ignored.
        if (this.itemHandles[item] != itemHandle) {
            Log.e(TAG, "removeItem() - Unexpected handle for $item")
            return
        }

        // call interface callback
        val parentItem = itemHandle.parentHandle?.item
        // Subclasses are told before any bookkeeping changes, so they can still look up the item's
        // view holder.
        this.onItemRemoving(item, parentItem, position)

        // remove from item handle map
        this.itemHandles.remove(item)

        // remove from view mapping
        val view = itemHandle.view
        // The view may be null if none was ever created.
        this.itemHandlesByView.remove(view)

        // remove from first level item list
        if (parentItem == null)
            // For first-level items position is the list index; for children it is the group index
            // and serves only the callback.
            this.firstLevelItemHandles.removeAt(position)

        // detach from item
        this.detachFromItem(item)

        // Children are removed after their parent; their parentHandle still points to it, so they
        // never touch the first-level list.
        if (item is ActionItemGroup<*>) {
            @Suppress("UNCHECKED_CAST")
            val itemGroup = item as ActionItemGroup<Any>
            // Each child is removed with its index in the group; children without a registered
            // handle are skipped.
            for (i in 0 until itemGroup.items.size) {
                val groupItem = itemGroup.items[i]
                val groupItemHandle = this.itemHandles[groupItem]
                if (groupItemHandle != null)
                    this.removeItem(groupItemHandle, i)
            }
        }
    }

    /**
     * Release [ActionItem].
     */
    @AccessOnDependencyThread
    private fun detachFromItem(item: ActionItem<*>) {
        // Undoes every step of attachToItem, so the item no longer reports to this panel.
        item.set(ActionItem.PROP_OWNER, null)
        item.removeCallback(ActionItem.PROP_CONTENT_DESCRIPTION, this.itemContentDescriptionChangedCB)
        item.removeCallback(ActionItem.PROP_ICON_SCALE, this.itemIconScaleChangedCB)
        item.removeCallback(ActionItem.PROP_IS_ENABLED, this.itemEnablingChangedCB)
        item.removeCallback(ActionItem.PROP_IS_SELECTED, this.itemSelectionChangedCB)
        item.removeCallback(ActionItem.PROP_IS_VISIBLE, this.itemVisibilityChangedCB)
        item.removeHandler(ActionItem.EVENT_ICON_INVALIDATED, this.itemIconInvalidatedHandler)
        if (item is ActionItemGroup<*>) {
            item.removeHandler(ActionItemGroup.EVENT_ITEM_ADDED, this.subItemAddedHandler)
            item.removeHandler(ActionItemGroup.EVENT_ITEM_REMOVING, this.subItemRemovingHandler)
        }
    }

    // CALLBACKS ------------------------------------------------------------

    /**
     * Called when property [ActionItem.PROP_CONTENT_DESCRIPTION] changed.
     */
    private val itemContentDescriptionChangedCB = PropertyChangedCallback<CharSequence> { source, _, _ ->
        this.onItemContentDescriptionChanged(source as ActionItem<*>)
    }

    /**
     * Called when property [ActionItem.PROP_IS_ENABLED] changed.
     */
    private val itemEnablingChangedCB = PropertyChangedCallback<Boolean> { source, _, e ->
        this.onItemEnablingStateChanged(source as ActionItem<*>, e.newValue)
    }

    /**
     * Called when event [ActionItem.EVENT_ICON_INVALIDATED] raised.
     */
    private val itemIconInvalidatedHandler = EventHandler<EventArgs> { source, _, _ ->
        this.onItemIconInvalidated(source as ActionItem<*>)
    }

    /**
     * Called when property [ActionItem.PROP_IS_SELECTED] changed.
     */
    private val itemSelectionChangedCB = PropertyChangedCallback<Boolean> { source, _, e ->
        this.onItemSelectionChanged(source as ActionItem<*>, e.newValue)
    }

    /**
     * Called when property [ActionItem.PROP_ICON_SCALE] changed.
     */
    private val itemIconScaleChangedCB = PropertyChangedCallback<Float> { source, _, e ->
        this.onItemIconScaleChanged(source as ActionItem<*>, e.newValue)
    }

    /**
     * Called when property [ActionItem.PROP_IS_VISIBLE] changed.
     */
    private val itemVisibilityChangedCB = PropertyChangedCallback<Boolean> { source, _, e ->
        this.onItemVisibilityChanged(source as ActionItem<*>, e.newValue)
    }

    /**
     * Called when item was added to [ActionItemGroup] item.
     */
    private val subItemAddedHandler = EventHandler<ListChangeEventArgs> { source, _, e ->
        val itemGroup = source as ActionItemGroup<*>
        // Events from groups this panel has not registered are ignored.
        @Suppress("UNCHECKED_CAST")
        val itemHandle = this.itemHandles[source] as? ActionItemHandle<Any>
        if (itemHandle != null) {
            // The range is half-open, so endPosition itself is not added.
            for (i in e.startPosition until e.endPosition) {
                val groupItem = itemGroup.items[i] as ActionItem<Any>
                // Adding stops at the first failure; children added before it stay registered.
                if (!this.onSubItemAdded(groupItem, itemHandle, i)) {
                    Log.e(TAG, "Failed to add sub item")
                    break
                }
            }
        }
    }

    /**
     * Called when item was removing from [ActionItemGroup] item.
     */
    private val subItemRemovingHandler = EventHandler<ListChangeEventArgs> { source, _, e ->
        val itemGroup = source as ActionItemGroup<*>
        // Reads itemGroup.items[i], so it relies on the removed children still being in the list
        // when this event arrives.
        @Suppress("UNCHECKED_CAST")
        val itemHandle = this.itemHandles[source] as? ActionItemHandle<Any>
        if (itemHandle != null) {
            // Each child in the half-open range is unregistered with its group index; unknown
            // children are skipped.
            for (i in e.startPosition until e.endPosition) {
                val groupItem = itemGroup.items[i] as ActionItem<Any>
                this.onSubItemRemoving(groupItem, itemHandle, i)
            }
        }
    }
}
