/*
 * Fades the mode's save-custom-settings button container as the capture modes panel expands,
 * setting its alpha to one minus the new progress.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Called by CaptureModesPanel when expanding progress is changed.
 */
internal class ExpandingProgressCallback(private val callback: PanelFoundCallback): PropertyChangedCallback<Float> {

    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
        // A null container skips the update; progress 0.25 gives alpha 0.75, and progress 1 gives
        // alpha 0.
        this.callback.mode.saveCustomSettingsButtonContainer?.let { button ->
            button.alpha = 1.0f - e.newValue
        }
    }
}
