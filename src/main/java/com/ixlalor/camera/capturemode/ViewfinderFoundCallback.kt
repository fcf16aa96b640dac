/*
 * When a component search yields the viewfinder, stores it on the mode, subscribes to its preview
 * output bounds, then requests the same two UI updates later bounds changes request.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.ui.Viewfinder

/**
 * Callback for search component (Viewfinder).
 */
internal class ViewfinderFoundCallback(val mode: ManualCaptureMode): ComponentSearchCallback<Any> {

    // Called when component found.
    override fun onComponentFound(component: Any) {
        val viewfinder = component as Viewfinder
        // Stored before the callback is added, so the mode already holds the viewfinder when any
        // bounds change arrives.
        this.mode.viewfinder = viewfinder
        viewfinder.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, OutputBoundsCallback(this))
        // UI update flags
        this.mode.scheduleUpdateUI(2048L)
        // Scheduled at once so the UI refreshes even if the bounds never change after
        // registration.
        this.mode.scheduleUpdateUI(8192L)
    }
}
