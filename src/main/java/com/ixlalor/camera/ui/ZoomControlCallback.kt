/*
 * When the component search finds the zoom control, stores it on the filter panel and schedules a
 * UI update each time the zoom panel's expanded state changes.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback

/**
 * Callback of [ZoomControl]
 */
class ZoomControlCallback<TComponent : Component> internal constructor(
        private val filterPanel: FilterPanelImpl) : ComponentSearchCallback<TComponent> {

    override fun onComponentFound(component: TComponent) {
        val zoomControl = component as ZoomControl
        filterPanel.zoomControl = zoomControl
        // No update is scheduled right away here, so the first one waits for an expanded-state
        // change.
        zoomControl.addCallback(ZoomControl.PROP_IS_PANEL_EXPANDED) { _, _, _ ->
            filterPanel.scheduleUpdateUI(2048L)
        }
    }
}
