/*
 * When the component search finds the viewfinder, stores it on the filter panel and schedules a UI
 * update at once and each time the preview output bounds change.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback

/**
 * Callback of [Viewfinder]
 */
class ViewfinderCallback<TComponent : Component> internal constructor(
        private val filterPanel: FilterPanelImpl) : ComponentSearchCallback<TComponent> {

    override fun onComponentFound(component: TComponent) {
        val viewfinder = component as Viewfinder
        filterPanel.viewfinder = viewfinder
        viewfinder.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS) { _, _, _ ->
            filterPanel.scheduleUpdateUI(1024L)
        }
        // Bounds that are already set before the callback is added fire no change, so an update is
        // also scheduled right away.
        filterPanel.scheduleUpdateUI(1024L)
    }
}
