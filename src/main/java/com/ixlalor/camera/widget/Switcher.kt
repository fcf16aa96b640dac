package com.ixlalor.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.ixlalor.base.AccessOnDependencyThread

/**
 * Class representing switcher, which can display list of items.
 */
abstract class Switcher<TItem : SwitcherItem<*>>(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
{
	// Fields
    private val _items = ArrayList<TItem>()
	/**
	 * Orders items by their data; every binarySearch below relies on _items staying sorted with
	 * this comparator, and two items with equal data count as the same item.
	 */
	private val comparator = Comparator<TItem> {lhs, rhs ->
		@Suppress("UNCHECKED_CAST")
		(lhs.data as Comparable<Any?>).compareTo(rhs.data)
	}
    private var touchListener: View.OnTouchListener? = null


	// Properties
	/**
	 * Get or set item click listener.
	 */
	var itemClickListener : OnItemClickListener? = null
    /**
     * Get all items. Any changes made in Switcher will also be reflected.
     */
	val items : List<TItem> = _items
    /**
     * Get selected item.
     */
	@AccessOnDependencyThread
	var selectedItem : TItem? = null
		private set


	/**
	 * Add item.
	 */
	@AccessOnDependencyThread
	fun addItem(item: TItem)
	{
		// A non-negative index means an item with equal data is already present, so duplicates are
		// dropped without calling onItemAdded.
		val index = _items.binarySearch(item, comparator)
		if (index >= 0)
        {
            return // Already added
        }
		// binarySearch returns -(insertion point) - 1 when absent, so inv() recovers the insertion
		// point; e.g. -3 becomes 2, keeping _items sorted by data.
		val insertionIndex = index.inv()
        _items.add(insertionIndex, item)
		onItemAdded(insertionIndex, item)
	}


	/**
	 * Add multiple items at one time.
	 */
	@AccessOnDependencyThread
	fun addItems(items: Iterable<TItem>)
	{
		for (item in items)
		{
			val index = _items.binarySearch(item, comparator)
			if (index >= 0)
			{
				// Already added
				continue
			}
			val insertionIndex = index.inv()
            _items.add(insertionIndex, item)
			this.onItemAdded(insertionIndex, item)
		}
	}


    /**
     * Clear items.
     */
    @AccessOnDependencyThread
    fun clearItems()
    {
		// Selection is cleared without calling onItemSelected.
		selectedItem = null
		// A copy is taken so onItemRemoved still receives every item after _items is cleared.
		val items = this._items.toList()
        this._items.clear()
        // Removals are reported from the last position down, so each position still matches the
        // list as it was before the items after it were removed.
        for (i in items.indices.reversed()) {
			onItemRemoved(i, items[i])
		}
    }


	/**
     * Invalidate given item.
     *
     * @param item: Item dataset
     */
	@AccessOnDependencyThread
	abstract fun invalidateItem(item: TItem)


	/**
     * Dispatch touch event, then pass it to the touch listener set by setOnTouchListener().
	 *
     * @param event: Motion event
	 *
     * @return Whether event is handled
     */
	@AccessOnDependencyThread
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean
	{
		val dispatched = super.dispatchTouchEvent(event)
        // The listener always runs after normal dispatch, even when a child already handled the
        // event; either one handling it makes the result true.
        return (this.touchListener?.onTouch(this, event) ?: false) || dispatched
    }


    /**
     * Handle item added
     *
     * @param position: Position of new item
     * @param item: Item dataset
     */
	@AccessOnDependencyThread
	protected open fun onItemAdded(position: Int, item: TItem) {}


    /**
     * Handle item removed
     *
     * @param position: Position of removed item
     * @param item: Item dataset
     */
	@AccessOnDependencyThread
	protected open fun onItemRemoved(position: Int, item: TItem) {}


	/**
     * Handle item clicked
     *
     * @param position: Position of clicked item
     * @param item: Item dataset
     * @param fromUser: User clicked
     */
	@AccessOnDependencyThread
	protected open fun onItemClick(position: Int, item: TItem, fromUser: Boolean)
	{
		this.itemClickListener?.onClick(this, position, item)
	}


    /**
     * Handle item clicked for long touch
     *
     * @param position: Position of clicked item
     * @param item: Item dataset
     * @param fromUser: User clicked
     */
	@AccessOnDependencyThread
	protected open fun onItemLongClick(position: Int, item: TItem, fromUser: Boolean)
	{
		this.itemClickListener?.onLongClick(this, position, item)
	}


	/**
	 * Handle item selected
	 */
	@AccessOnDependencyThread
    protected open fun onItemSelected(prevPosition: Int, prevItem: TItem?, position: Int, item: TItem?, animate: Boolean) {}


	/**
	 * Perform item click operation to simulate user response.
	 */
	@AccessOnDependencyThread
	fun performItemClick(item: TItem, fromUser: Boolean)
	{
		val position = this._items.binarySearch(item, comparator)
		if(position >= 0)
		{
			this.onItemClick(position, item, fromUser)
		}
	}


	/**
	 * Perform item long click operation to simulate user response.
	 */
	@AccessOnDependencyThread
    fun performItemLongClick(item: TItem, fromUser: Boolean)
	{
		val position = _items.binarySearch(item, comparator)
		if(position >= 0)
		{
			this.onItemLongClick(position, item, fromUser)
		}
	}


    /**
     * Remove item.
     *
     * @param item: Item dataset
     */
	@AccessOnDependencyThread
	fun removeItem(item: TItem)
	{
		val index = _items.binarySearch(item, comparator)
		if(index >= 0)
        {
            // Identity, not equal data, decides whether the selection is cleared; it is cleared
            // before onItemRemoved runs.
            if (_items[index] === selectedItem)
            {
                selectedItem = null
            }
            val removedItem = _items.removeAt(index)

            onItemRemoved(index, removedItem)
        }
	}


	/**
	 * Remove multiple items at one time.
	 */
	@AccessOnDependencyThread
	fun removeItems(items: Iterable<TItem>)
	{
		for (item in items)
        {
            removeItem(item)
        }
    }


    /**
     * Select item. If item is null, selection will be cleared.
     *
     * @param item: Item to select. Can be null to clear selection.
     * @param animate: Defines whether perform animation on item selection or not.
     */
	fun selectItem(item: TItem?, animate: Boolean = true)
	{
		val curSelItem = selectedItem
		// Reselecting the same instance, or clearing an empty selection, does nothing.
		if (curSelItem === item)
			return
		var index = -1
		if (item != null)
		{
			index = this.items.binarySearch(item, comparator)
			// An item not in the list leaves the selection unchanged.
			if (index < 0)
				return
		}
		var curSelIdx = -1
		if (curSelItem != null)
		{
			curSelIdx = items.binarySearch(curSelItem, comparator)
			// If the current selection is no longer in the list, the call returns without changing
			// the selection.
			if (curSelIdx < 0)
				return
		}
		selectedItem = item
		// Position -1 stands for no item on either side.
		this.onItemSelected(curSelIdx, curSelItem, index, item, animate)
    }


	@AccessOnDependencyThread
    override fun setOnTouchListener(listener: View.OnTouchListener?)
    {
        // The listener is kept here instead of being passed to View, so only dispatchTouchEvent
        // invokes it.
        this.touchListener = listener
    }


	// Item click listener interface
	abstract class OnItemClickListener
	{
		open fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {}
		open fun onLongClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {}
	}
}
