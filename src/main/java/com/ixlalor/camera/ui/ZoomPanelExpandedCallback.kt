/*
 * Whenever the zoom control's expanded state changes, this asks the panel reached through its
 * owner to schedule a UI update, using the same value 1024 as the initial lookup.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

internal class ZoomPanelExpandedCallback(private val owner: ZoomControlSearchCallback) : PropertyChangedCallback<Boolean> {
    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Boolean>?, args: PropertyChangeEventArgs<Boolean>?) {
        this.owner.panel.scheduleUpdateUI(1024L)
    }
}
