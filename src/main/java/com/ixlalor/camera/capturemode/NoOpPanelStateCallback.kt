/*
 * Declares one shared instance, as an object, of an ActionPanel.PanelState change callback whose
 * handler discards every event.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.ui.actionpanel.ActionPanel

/**
 * No-op callback for action panel state.
 */
internal object NoOpPanelStateCallback: PropertyChangedCallback<ActionPanel.PanelState> {

    /**
     * Unlike the other callbacks here, the source parameter is declared non-null.
     */
    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<ActionPanel.PanelState>, e: PropertyChangeEventArgs<ActionPanel.PanelState>) {}
}
