package com.ixlalor.camera.ui

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback

/**
 * Callback of [CaptureModesPanel]
 */
class CaptureModesPanelCallback<TComponent : Component> internal constructor(
        private val filterPanel: FilterPanelImpl) : ComponentSearchCallback<TComponent> {

    override fun onComponentFound(component: TComponent) {
        val panel = component as CaptureModesPanel
        filterPanel.captureModesPanel = panel
        panel.addCallback(CaptureModesPanel.PROP_EXPANDING_PROGRESS) { _, _, _ ->
            filterPanel.scheduleUpdateUI(2304L)
        }
        panel.addCallback(CaptureModesPanel.PROP_STATE) { _, _, oldNew ->
            if (oldNew.newValue == CaptureModesPanel.State.EXPANDED) // Hide filter panel when capture modes panel is expanded
            {
                // When the capture modes panel expands, the filter panel collapses and a refresh
                // with flag 2048 follows.
                filterPanel.collapse(1)
                filterPanel.scheduleUpdateUI(2048L)
            } else if (oldNew.oldValue == CaptureModesPanel.State.COLLAPSED) {
                // Any transition that leaves COLLAPSED sets scroll mode -1, and this check runs
                // before the check for a new COLLAPSED state.
                filterPanel.itemFilmstripView?.setScrollMode(-1)
            } else if (oldNew.newValue == CaptureModesPanel.State.COLLAPSED) {
                // This runs only when the old state was neither EXPANDED nor COLLAPSED and the new
                // state is COLLAPSED.
                filterPanel.itemFilmstripView?.setScrollMode(1)
            }
        }
        panel.addCallback(CaptureModesPanel.PROP_TRANSLATION) { _, _, _ ->
            filterPanel.scheduleUpdateUI(512L)
        }
    }
}
