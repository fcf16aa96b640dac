/*
 * When the component search yields the capture mode manager, this stores it on the panel, forces a
 * UI refresh, and then subscribes to changes of both the current mode and the mode list.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.capturemode.CaptureModeManager

class CaptureModeManagerCallback(internal val panel: CaptureModesPanelImpl) : ComponentSearchCallback<Any> {
    override fun onComponentFound(component: Any) {
        val captureModeManager = component as CaptureModeManager
        this.panel.captureModeManager = captureModeManager
        // This runs after the assignment above, so the panel already holds the manager when the
        // refresh starts.
        this.panel.forceUpdateUI(256L)
        captureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODE, CaptureModeChangedCallback(this))
        captureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODES, CaptureModesChangedCallback(this))
    }
}
