package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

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
