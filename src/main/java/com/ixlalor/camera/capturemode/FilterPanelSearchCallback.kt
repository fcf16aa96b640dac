/*
 * When the filter panel component is found, this stores the panel on the video capture mode and
 * attaches three listeners. Selected-item changes go straight to the mode. Panel state changes set
 * the filter action item's selected flag. Confirmed selections save the chosen filter ID into
 * settings. The state and confirmation listeners do nothing unless the mode is entering or has
 * entered. setupFilterPanel runs only after the panel is stored and all listeners are attached.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.actionpanel.isSelected
import com.ixlalor.camera.ui.selectedItem

class FilterPanelSearchCallback(private val mode: VideoCaptureMode) : ComponentSearchCallback<Any> {

    override fun onComponentFound(component: Any?) {
        // The cast is unchecked, so a null component or one of another type makes this throw.
        val panel = component as FilterPanel
        mode.filterPanel = panel
        panel.addCallback(FilterPanel.PROP_SELECTED_ITEM, object : PropertyChangedCallback<FilterPanel.Item> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FilterPanel.Item>, args: PropertyChangeEventArgs<FilterPanel.Item>) {
                mode.onFilterPanelItemChanged(args.newValue)
            }
        })
        panel.addCallback(FilterPanel.PROP_STATE, object : PropertyChangedCallback<FilterPanel.State> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FilterPanel.State>, args: PropertyChangeEventArgs<FilterPanel.State>) {
                if (!mode.isEnteringOrEntered) {
                    return
                }
                if (mode.filterActionItem != null) {
                    val state = args.newValue
                    // For example, EXPANDING or EXPANDED marks the item selected, while any other
                    // state or null clears it.
                    val selected = if (state != null) state == FilterPanel.State.EXPANDING || state == FilterPanel.State.EXPANDED else false
                    mode.filterActionItem!!.isSelected = selected
                }
            }
        })
        panel.addHandler(FilterPanel.EVENT_ITEM_SELECTION_CONFIRMED, object : EventHandler<EventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<EventArgs>, e: EventArgs) {
                if (!mode.isEnteringOrEntered) {
                    return
                }
                if (mode.camera == null) {
                    return
                }
                val item = panel.selectedItem
                val filterId = item?.tag
                // A missing selected item or a tag that is not a String skips saving.
                if (filterId is String) {
                    Log.d(mode.javaClass.simpleName, "Filter panel item selection confirmed, save filter : " + filterId)
                    // The back and front filter keys both receive the same ID.
                    mode.settings.set("Filter.Back", filterId)
                    mode.settings.set("Filter.Front", filterId)
                }
            }
        })
        mode.setupFilterPanel()
    }
}
