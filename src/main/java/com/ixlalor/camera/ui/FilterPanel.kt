package com.ixlalor.camera.ui

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.drawable.EmptyDrawable

//============================================================================
// Interface
//============================================================================
/**
 * Filter panel.
 */
interface FilterPanel : Component
{
    //============================================================================
    // Companion
    //============================================================================
    companion object
    {
        /**
         * Flag for [collapse] and [expand], no animation.
         */
        const val FLAG_NO_ANIMATION = 0x1

        /**
         * Property for expanding progress.
         * Float, default is 0.
         */
        val PROP_EXPANDING_PROGRESS = PropertyKey<Float>("ExpandingProgress", Float::class.javaObjectType, FilterPanel::class.java, 0.0f)
        /**
         * Property for determining whether there are any usable items available or not.
         * Boolean, default is false.
         */
        val PROP_HAS_ITEMS = PropertyKey<Boolean>("HasItems", Boolean::class.javaObjectType, FilterPanel::class.java, false)
        /**
         * Property for filter item selected by user.
         * [FilterPanel.Item]?, default is null.
         */
        val PROP_SELECTED_ITEM = PropertyKey<Item>("SelectedItem", Item::class.java, FilterPanel::class.java, 0, null)
        /**
         * Property for state.
         * [State], default is [State.COLLAPSED].
         */
        val PROP_STATE = PropertyKey<State>("State", State::class.java, FilterPanel::class.java, State.COLLAPSED)


        /**
         * Raised when selection of an item has been confirmed.
         */
        val EVENT_ITEM_SELECTION_CONFIRMED = EventKey<EventArgs>("ItemSelectionConfirmed", EventArgs::class.java, FilterPanel::class.java)
    }


    //============================================================================
    // Inner Interface
    //============================================================================
    /**
     * Filter item.
     */
    interface Item : BaseObject
    {
        //============================================================================
        // Companion
        //============================================================================
        companion object
        {
            /**
             * Property indicating whether this item is the default filter or not.
             * Boolean, default is false.
             */
            val PROP_IS_DEFAULT = PropertyKey<Boolean>("IsDefault", Boolean::class.javaObjectType, Item::class.java, false)
            /**
             * Property for name.
             * String.
             */
            val PROP_NAME = PropertyKey<String>("Name", String::class.java, Item::class.java, 1, null)


            /**
             * Raised when content of preview image has been changed.
             */
            val EVENT_PREVIEW_INVALIDATED = EventKey<EventArgs>("PreviewImageInvalidated", EventArgs::class.java, Item::class.java)
        }


        //============================================================================
        // Properties
        //============================================================================
        /**
         * Filter ID.
         */
        @ThreadSafe
        var tag: Any?


        //============================================================================
        // Methods
        //============================================================================
        /**
         * Load preview image.
         * Whenever [EVENT_PREVIEW_INVALIDATED] is raised, [Drawable] returned from
         * this method should be updated by calling this method again.
         * @return Drawable of preview image, empty drawable for default.
         */
        @AccessOnDependencyThread
        fun loadPreviewImage(): Drawable
        {
            // Default preview when an implementation provides no image. Callers get an empty
            // drawable, never null.
            return EmptyDrawable()
        }
    }

    //============================================================================
    // Enumeration
    //============================================================================
    /**
     * States.
     */
    enum class State
    {
        /**
         * Collapsed.
         */
        COLLAPSED,

        /**
         * Collapsing.
         */
        COLLAPSING,

        /**
         * Expanding.
         */
        EXPANDING,

        /**
         * Expanded.
         */
        EXPANDED
    }


    //============================================================================
    // Methods
    //============================================================================
    /**
     * Collapse filter panel.
     * @param flags Flags.
     */
    @AccessOnDependencyThread
    fun collapse(flags: Int = 0)

    /**
     * Disable filter panel.
     * @param flags Flags, reserved.
     * @return Handle to enabling state.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle

    /**
     * Expand filter panel.
     * @param flags Flags.
     * @return True if filter is ready to expand, false if filter is not available.
     */
    @AccessOnDependencyThread
    fun expand(flags: Int = 0): Boolean

    /**
     * Find filter item according to give tag.
     * @param tag Tag of filter.
     * @return [FilterPanel.Item] or Null if there is no such item.
     */
    @AccessOnDependencyThread
    fun findItemByTag(tag: Any?): Item?

    /**
     * Get filter items.
     * @return List of filters.
     */
    @get:AccessOnDependencyThread
    val filterItems: List<Item>

    /**
     * Setup [FilterPanel].
     * @param items List of filter items.
     * @param flags Flags, reserved.
     * @return Handle for setup state.
     */
    @AccessOnDependencyThread
    fun setup(items: List<Item>, flags: Int = 0): Handle
}

/**
 * Read state.
 */
@ThreadSafe
val FilterPanel.state: FilterPanel.State get() = this[FilterPanel.PROP_STATE]

/**
 * Selected item.
 */
@AccessOnDependencyThread
inline var FilterPanel.selectedItem: FilterPanel.Item?
    get() = this[FilterPanel.PROP_SELECTED_ITEM]
    set(v) { this[FilterPanel.PROP_SELECTED_ITEM] = v }

/**
 * Expanding progress, 0 => collapsed state, 1 => expanded state.
 */
@ThreadSafe
inline val FilterPanel.expandingProgress: Float get() = this[FilterPanel.PROP_EXPANDING_PROGRESS]

/**
 * Check whether state is [FilterPanel.State.COLLAPSED] or not.
 */
@ThreadSafe
val FilterPanel.isCollapsed get() = (this[FilterPanel.PROP_STATE] == FilterPanel.State.COLLAPSED)

/**
 * Check whether state is [FilterPanel.State.EXPANDING] or [FilterPanel.State.EXPANDED] or not.
 */
@ThreadSafe
val FilterPanel.isExpandingOrExpanded get() = when(this[FilterPanel.PROP_STATE]) {
    // EXPANDING counts as expanded here, so callers treat a panel that has started opening the
    // same as one already open; progress may still be below 1.
    FilterPanel.State.EXPANDING, FilterPanel.State.EXPANDED -> true
    else -> false
}

/**
 * Check whether state is [FilterPanel.State.COLLAPSING] or [FilterPanel.State.COLLAPSED] or not.
 */
@ThreadSafe
val FilterPanel.isCollapsingOrCollapsed get() = when(this[FilterPanel.PROP_STATE]) {
    // COLLAPSING counts as collapsed here, unlike isCollapsed, which is true only once the state
    // is exactly COLLAPSED.
    FilterPanel.State.COLLAPSING, FilterPanel.State.COLLAPSED -> true
    else -> false
}

/**
 * Get whether panel has items or not.
 */
@ThreadSafe
val FilterPanel.hasItems: Boolean get() = this[FilterPanel.PROP_HAS_ITEMS]

/**
 * Get whether item is default or not.
 */
@AccessOnDependencyThread
inline val FilterPanel.Item.isDefault: Boolean get() = this[FilterPanel.Item.PROP_IS_DEFAULT]
