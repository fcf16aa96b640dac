/*
 * Moves the save-custom-settings button container vertically with the capture modes panel by
 * copying each new translation value into its translationY.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Called by CaptureModesPanel when translation is changed.
 */
internal class PanelTranslationCallback(private val callback: PanelFoundCallback): PropertyChangedCallback<Float> {

    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
        // The value is assigned, not added: a translation of 40 sets translationY to 40; a null
        // container skips the update.
        this.callback.mode.saveCustomSettingsButtonContainer?.let { button ->
            button.translationY = e.newValue
        }
    }
}
