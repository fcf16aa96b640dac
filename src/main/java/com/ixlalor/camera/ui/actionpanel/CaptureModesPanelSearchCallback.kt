/*
 * When a capture-modes panel component is found, subscribes to its state changes and then stores
 * the panel on the action panel implementation. From then on, any change to EXPANDED or EXPANDING
 * makes the implementation collapse its drawer.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.ui.CaptureModesPanel

class CaptureModesPanelSearchCallback<TComponent : Component>(private val impl: OOS11PrimaryActionPanelImpl) : ComponentSearchCallback<TComponent> {

    // Called when an instance of component has been found.
    override fun onComponentFound(component: TComponent) {
        // An unchecked cast: a component that is not a CaptureModesPanel throws ClassCastException
        // here, before any callback is added or the field is set.
        val panel = component as CaptureModesPanel

        // Track panel state
        panel.addCallback(CaptureModesPanel.PROP_STATE, object : PropertyChangedCallback<CaptureModesPanel.State> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModesPanel.State>, e: PropertyChangeEventArgs<CaptureModesPanel.State>) {
                // A null new state is ignored, and so is every state other than the two below.
                val state = e.newValue ?: return
                when (state) {
                    CaptureModesPanel.State.EXPANDED,
                    CaptureModesPanel.State.EXPANDING -> impl.collapseDrawer()
                    else -> {}
                }
            }
        })

        // bind
        impl.captureModesPanel = panel
    }
}
