/*
 * When the gesture detector is found, this stores it on the panel and registers a gesture handler
 * that routes gestures back to that panel through this callback.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.component.ComponentSearchCallback

class GestureDetectorSearchCallback(internal val panel: CaptureModesPanelImpl) : ComponentSearchCallback<Any> {
    override fun onComponentFound(component: Any) {
        val gestureDetector = component as GestureDetector
        this.panel.gestureDetector = gestureDetector
        gestureDetector.registerGestureHandler(CaptureModesGestureHandler(this))
    }
}
