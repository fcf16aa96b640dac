/*
 * Wires the mode to the capture modes panel once a component search finds it, registering three
 * property callbacks that each hold this object to reach mode.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.ui.CaptureModesPanel

/**
 * Callback called when CaptureModesPanel is found.
 */
internal class PanelFoundCallback(
    val mode: ManualCaptureMode
): ComponentSearchCallback<Any> {

    // Called when panel found.
    override fun onComponentFound(component: Any) {
        // The unchecked cast throws ClassCastException for any other component type, before any
        // callback is added.
        val panel = component as CaptureModesPanel
        panel.addCallback(CaptureModesPanel.PROP_EXPANDING_PROGRESS, ExpandingProgressCallback(this))
        panel.addCallback(CaptureModesPanel.PROP_STATE, PanelStateCallback(this))
        panel.addCallback(CaptureModesPanel.PROP_TRANSLATION, PanelTranslationCallback(this))
    } // onComponentFound
}
