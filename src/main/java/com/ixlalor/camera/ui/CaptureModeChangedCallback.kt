/*
 * Reacts to a change of the current capture mode by asking the panel behind its owner to schedule
 * a UI update.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.capturemode.CaptureMode

internal class CaptureModeChangedCallback(private val owner: CaptureModeManagerCallback) : PropertyChangedCallback<CaptureMode> {
    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<CaptureMode>?, args: PropertyChangeEventArgs<CaptureMode>?) {
        // The event arguments are unused, so null values make no difference here.
        this.owner.panel.scheduleUpdateUI(512L)
    }
}
