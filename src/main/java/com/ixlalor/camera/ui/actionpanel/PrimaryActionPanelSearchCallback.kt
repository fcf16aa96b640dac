/*
 * When the primary action panel is found, stores it on the implementation and, on every later
 * change of its sub-panel state, schedules a UI update with the value 16384.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.component.ComponentSearchCallback

class PrimaryActionPanelSearchCallback(private val impl: OOS11PrimaryActionPanelImpl) : ComponentSearchCallback<PrimaryActionPanel> {
    override fun onComponentFound(component: PrimaryActionPanel) {
        impl.primaryActionPanel = component
        component.addCallback(ActionPanel.PROP_SUB_PANEL_STATE) { _, _, _ ->
            impl.scheduleUpdateUI(16384L)
        }
    }
}
