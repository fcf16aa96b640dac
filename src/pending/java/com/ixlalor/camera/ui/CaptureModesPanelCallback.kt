package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.base.component.ComponentSearchCallback

private class CaptureModesPanelCallback(captureBar: CaptureBarImpl) : ComponentSearchCallback {

    // Private members
    private val captureBar = captureBar

    // Called when CaptureModesPanel found.
    override fun onComponentFound(component: Any) {
        // get capture modes panel
        val captureModesPanel = component as CaptureModesPanel
        // Stored before callbacks are added so the capture bar holds the panel reference before
        // any property change arrives.
        this.captureBar.captureModesPanel = captureModesPanel

        // add callbacks to capture modes panel
        captureModesPanel.addCallback(CaptureModesPanel.PROP_EXPANDING_PROGRESS, PropertyChangedCallback<Float> { _, _, e ->
            // use expanding progress [0->1] to change alpha of base view
            captureBar.baseView?.alpha = 1.0f - e.newValue
        })
        captureModesPanel.addCallback(CaptureModesPanel.PROP_STATE, PropertyChangedCallback<CaptureModesPanel.State> { _, _, e ->
            if (e.newValue == CaptureModesPanel.State.EXPANDED) {
                // INVISIBLE rather than GONE keeps the base view's layout space while the panel
                // covers it.
                captureBar.baseView?.visibility = View.INVISIBLE
            }
            // Branches on the old state, so these actions run only when leaving EXPANDED or
            // COLLAPSED, not on entering them.
            when (e.oldValue) {
                CaptureModesPanel.State.EXPANDED -> {
                    // update visibility of base view
                    captureBar.baseView?.visibility = View.VISIBLE
                }
                CaptureModesPanel.State.COLLAPSED -> {
                    // close button pressing for primary button
                    captureBar.defaultPrimaryButtonPressingHandle = close(captureBar.defaultPrimaryButtonPressingHandle)
                }
            }
        })
        // Base view follows the panel's translation, so both move together.
        captureModesPanel.addCallback(CaptureModesPanel.PROP_TRANSLATION, PropertyChangedCallback<Float> { _, _, e ->
            // update translation of base view
            captureBar.baseView?.translationY = e.newValue
        })
    }
}
