/*
 * When the component search finds the touch 3A control, subscribes to its triggering event so that
 * the filter panel collapses each time touch 3A is triggered.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback

/**
 * Callback of [Touch3AControl]
 */
class Touch3AControlCallback<TComponent : Component> internal constructor(
        private val filterPanel: FilterPanelImpl) : ComponentSearchCallback<TComponent> {

    override fun onComponentFound(component: TComponent) {
        val touch3aControl = component as Touch3AControl
        touch3aControl.addHandler(Touch3AControl.EVENT_TRIGGERING_TOUCH_3A) { _, _, _ ->
            filterPanel.collapse()
        }
    }
}
