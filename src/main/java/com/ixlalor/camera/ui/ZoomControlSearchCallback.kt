/*
 * When the zoom control is found, this stores it on the panel, subscribes to its panel-expanded
 * property and schedules a UI update.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.component.ComponentSearchCallback

class ZoomControlSearchCallback(internal val panel: CaptureModesPanelImpl) : ComponentSearchCallback<Any> {
    override fun onComponentFound(component: Any) {
        val zoomControl = component as ZoomControl
        this.panel.zoomControl = zoomControl
        zoomControl.addCallback(ZoomControl.PROP_IS_PANEL_EXPANDED, ZoomPanelExpandedCallback(this))
        this.panel.scheduleUpdateUI(1024L)
    }
}
