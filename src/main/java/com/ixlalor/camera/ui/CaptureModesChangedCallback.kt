/*
 * Reacts to a change in the list of available capture modes by asking the panel behind its owner
 * to schedule a UI update with the value 256. The event details are ignored.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.capturemode.CaptureMode

internal class CaptureModesChangedCallback(private val owner: CaptureModeManagerCallback) : PropertyChangedCallback<List<CaptureMode>> {
    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<List<CaptureMode>>?, args: PropertyChangeEventArgs<List<CaptureMode>>?) {
        this.owner.panel.scheduleUpdateUI(256L)
    }
}
