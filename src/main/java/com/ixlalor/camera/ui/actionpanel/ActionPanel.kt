package com.ixlalor.camera.ui.actionpanel

import android.graphics.Rect

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.util.Feature

/**
 * Action panel.
 */
interface ActionPanel : Component{
	/**
	 * Panel state.
	 */
	enum class PanelState{
		/** Unavailable. */
		UNAVAILABLE,
		/** Expanding. */
		EXPANDING,
		/** Expanded. */
		EXPANDED,
		/** Collapsing. */
		COLLAPSING,
		/** Collapsed. */
		COLLAPSED
	}
	
	
	/**
	 * Panel property defaults: hidden, and both panel states UNAVAILABLE until the panel reports
	 * otherwise.
	 */
	companion object{
		/** Feature to trace enabling state of all action items. */
		val FEATURE_TRACE_ENABLING_STATE = Feature.create("Tracing.ActionPanel.EnablingState")
		/** Feature to trace item icons. */
		val FEATURE_TRACE_ITEM_ICON = Feature.create("Tracing.ActionPanel.ItemIcon")
		/** Feature to trace action items. */
		val FEATURE_TRACE_ITEMS = Feature.create("Tracing.ActionPanel.Items")
		/** Property key for panel visibility.
		  * Type: Boolean
		  * Default: false */
		val PROP_IS_VISIBLE = PropertyKey("IsVisible", Boolean::class.java, ActionPanel::class.java, false);
		/** Property key for whether the panel takes clicks on its items.
		  * Type: Boolean
		  * Default: true */
		val PROP_IS_ENABLED = PropertyKey("IsEnabled", Boolean::class.java, ActionPanel::class.java, true)
		/** Extended property key for panel state.
		  * Type: PanelState
		  * Default: PanelState.UNAVAILABLE */
		val PROP_PANEL_STATE = PropertyKey("PanelState", PanelState::class.java, ActionPanel::class.java, PanelState.UNAVAILABLE)
		/** Extended property key for sub-panel state.
		  * Type: PanelState
		  * Default: PanelState.UNAVAILABLE*/
		val PROP_SUB_PANEL_STATE = PropertyKey("SubPanelState", PanelState::class.java, ActionPanel::class.java, PanelState.UNAVAILABLE);
	
		/** Do not collapse drawer when tap action item. */
		const val FLAG_DO_NOT_COLLAPSE_DRAWER = 0x1
	}
	
	
	// Functions.
	/**
	 * Add action item.
	 * @param item Item to be added.
	 * @param flags Flags indicating additional behavior.
	 * @param clickCallback Callback action when item being clicked/tap.
	 * @return Handle for this item object.
	 */
	@AccessOnDependencyThread
	fun <TData> addItem(item: ActionItem<out TData>, flags: Int = 0, clickCallback: (ActionItem<out TData>)-> Unit): Handle?;
	
	
	/**
	 * Collapse sub-panel.
	 * @param animate Animate when collapsing.
	 * @param flags Flags indicating additional behavior.
	 */
	@AccessOnDependencyThread
	fun collapseSubPanel(animate: Boolean = true, flags: Int = 0);
	
	
	/**
	 * Get view bounds of given action item.
	 * @param item Action item to query view bounds.
	 * @param flags Flags indicates additional operation.
	 * @return View bounds.
	 */
	@AccessOnDependencyThread
	fun <TData> getItemViewBounds(item: ActionItem<out TData>, flags: Int = 0): Rect?;
}
