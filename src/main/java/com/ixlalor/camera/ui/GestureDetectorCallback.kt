package com.ixlalor.camera.ui

import com.ixlalor.base.component.ComponentSearchCallback

internal class GestureDetectorCallback(captureBar: CaptureBarImpl) : ComponentSearchCallback<Any> {

    // Private members.
    private val captureBar = captureBar

    // Called when gesture detector found.
    override fun onComponentFound(component: Any) {
        (component as GestureDetector).registerGestureHandler(object : GestureHandler {
            // Check whether handler should in dependency thread.
            override fun isDependencyThread(): Boolean {
                // Answer is taken from the capture bar, so gestures are handled on whatever thread
                // the capture bar is bound to.
                return this@GestureDetectorCallback.captureBar.isDependencyThread
            }

            // Called when double tap detected.
            override fun onDoubleTap(x: Float, y: Float): GestureDetector.GestureResult {
                // handle double tap gesture
                return this@GestureDetectorCallback.captureBar.onDoubleTap(x, y)
            }
        })
    }
}
