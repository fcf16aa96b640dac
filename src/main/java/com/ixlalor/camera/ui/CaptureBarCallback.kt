/*
 * When the component search finds the capture bar, watches its primary-button-pressed property and
 * sets the filter panel's pressed flag each time the new value is true.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback

/**
 * Callback of [CaptureBar]
 */
class CaptureBarCallback<TComponent : Component> internal constructor(
        private val filterPanel: FilterPanelImpl) : ComponentSearchCallback<TComponent> {

    override fun onComponentFound(component: TComponent) {
        val captureBar = component as CaptureBar
        // Only a change to true is passed on; a change back to false leaves the panel's flag as it
        // was.
        captureBar.addCallback(CaptureBar.PROP_IS_PRIMARY_BUTTON_PRESSED) { _, _, oldNew ->
            if (oldNew.newValue)
                filterPanel.isPrimaryButtonPressed = true
        }
    }
}
