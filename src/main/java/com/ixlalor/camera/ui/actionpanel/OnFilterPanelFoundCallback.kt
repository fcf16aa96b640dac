/*
 * When a component search finds the filter panel, stores it on the primary action panel and
 * subscribes to its state property so later changes reach that panel.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.ui.FilterPanel

class OnFilterPanelFoundCallback<TComponent>(val panelImpl: PrimaryActionPanelImpl) : ComponentSearchCallback<Any> {

    override fun onComponentFound(component: Any) {
        // The cast throws ClassCastException if the found component is not a FilterPanel.
        val filterPanel = component as FilterPanel
        panelImpl.filterPanel = filterPanel
        filterPanel.addCallback(FilterPanel.PROP_STATE, FilterPanelStateCallback<FilterPanel.State>(this))
    }
}
