/*
 * Reschedules the mode's clear-control-mode operation when the capture modes panel becomes
 * EXPANDING or EXPANDED while the mode is entering or entered.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.ui.CaptureModesPanel

/**
 * Called by CaptureModesPanel when state is changed.
 */
internal class PanelStateCallback(private val callback: PanelFoundCallback): PropertyChangedCallback<CaptureModesPanel.State> {

    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<CaptureModesPanel.State>, e: PropertyChangeEventArgs<CaptureModesPanel.State>) {
        val mode = this.callback.mode
        // Changes that arrive while the mode is neither entering nor entered are ignored entirely.
        if (mode.isEnteringOrEntered) {
            when (e.newValue) {
                // Only these two states act; any other state falls to the empty else branch, and a
                // change from EXPANDING to EXPANDED reschedules a second time.
                CaptureModesPanel.State.EXPANDING, CaptureModesPanel.State.EXPANDED -> mode.clearControlModeOperation.reschedule()
                else -> {}
            }
        }
    }
}
