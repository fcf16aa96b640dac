/*
 * Wires a capture bar and a filter panel to a CaptureModesPanel once a component search finds it.
 * Each callback class stores the panel on its owner, then registers handlers for three panel
 * properties: expanding progress, state and translation. The capture bar fades its base view as
 * the panel expands, hides it while the panel is expanded and moves it with the panel. The filter
 * panel instead schedules UI updates, collapses when the panel expands, and switches its filmstrip
 * scroll mode as the panel leaves or enters the collapsed state.
 */
package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback

internal class CaptureModesPanelCallback(captureBar: CaptureBarImpl) : ComponentSearchCallback<Any> {

    // Private members
    private val captureBar = captureBar

    // Called when CaptureModesPanel found.
    override fun onComponentFound(component: Any) {
        // get capture modes panel
        val captureModesPanel = component as CaptureModesPanel
        // The panel is stored on the capture bar before any callbacks are registered, so the bar
        // already refers to it when the first property change arrives.
        this.captureBar.captureModesPanel = captureModesPanel

        // add callbacks to capture modes panel
        captureModesPanel.addCallback(CaptureModesPanel.PROP_EXPANDING_PROGRESS, PropertyChangedCallback<Float> { _, _, e ->
            // use expanding progress [0->1] to change alpha of base view
            captureBar.baseView?.alpha = 1.0f - e.newValue
        })
        // With a COLLAPSED to EXPANDED change, the view is first made invisible and then the
        // COLLAPSED branch below also runs, so both effects apply.
        captureModesPanel.addCallback(CaptureModesPanel.PROP_STATE, PropertyChangedCallback<CaptureModesPanel.State> { _, _, e ->
            if (e.newValue == CaptureModesPanel.State.EXPANDED) {
                // INVISIBLE rather than GONE, so the base view keeps its layout space while it is
                // hidden.
                captureBar.baseView?.visibility = View.INVISIBLE
            }
            // This branches on the state being left: leaving EXPANDED shows the base view again,
            // and leaving COLLAPSED closes any held primary button press. The handle is replaced
            // with whatever close() returns.
            when (e.oldValue) {
                CaptureModesPanel.State.EXPANDED -> {
                    // update visibility of base view
                    captureBar.baseView?.visibility = View.VISIBLE
                }
                CaptureModesPanel.State.COLLAPSED -> {
                    // close button pressing for primary button
                    captureBar.defaultPrimaryButtonPressingHandle = captureBar.defaultPrimaryButtonPressingHandle.close()
                }
                else -> {}
            }
        })
        // The base view's vertical offset follows the panel's translation value exactly.
        captureModesPanel.addCallback(CaptureModesPanel.PROP_TRANSLATION, PropertyChangedCallback<Float> { _, _, e ->
            // update translation of base view
            captureBar.baseView?.translationY = e.newValue
        })
    }
}

/**
 * Callback of [CaptureModesPanel]
 */
class CaptureModesPanelCallback2<TComponent : Component> internal constructor(
        private val filterPanel: FilterPanelImpl) : ComponentSearchCallback<TComponent> {

    override fun onComponentFound(component: TComponent) {
        // The cast throws ClassCastException if the found component is not a CaptureModesPanel.
        val panel = component as CaptureModesPanel
        filterPanel.captureModesPanel = panel
        panel.addCallback(CaptureModesPanel.PROP_EXPANDING_PROGRESS) { _, _, _ ->
            filterPanel.scheduleUpdateUI(2304L)
        }
        // Only the first matching branch runs, and EXPANDED takes precedence. For COLLAPSED to
        // EXPANDED, the filter panel collapses but the scroll mode is left unchanged.
        panel.addCallback(CaptureModesPanel.PROP_STATE) { _, _, oldNew ->
            if (oldNew.newValue == CaptureModesPanel.State.EXPANDED) // Hide filter panel when capture modes panel is expanded
            {
                filterPanel.collapse(1)
                filterPanel.scheduleUpdateUI(2048L)
            } else if (oldNew.oldValue == CaptureModesPanel.State.COLLAPSED) {
                // Leaving COLLAPSED for any state other than EXPANDED sets scroll mode -1, and
                // returning to COLLAPSED sets it back to 1.
                filterPanel.itemFilmstripView?.setScrollMode(-1)
            } else if (oldNew.newValue == CaptureModesPanel.State.COLLAPSED) {
                filterPanel.itemFilmstripView?.setScrollMode(1)
            }
        }
        panel.addCallback(CaptureModesPanel.PROP_TRANSLATION) { _, _, _ ->
            filterPanel.scheduleUpdateUI(512L)
        }
    }
}
