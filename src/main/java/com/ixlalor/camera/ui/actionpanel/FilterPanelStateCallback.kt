/*
 * Relays filter-panel state changes to the PrimaryActionPanelImpl held by the
 * OnFilterPanelFoundCallback that registered this listener.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.ui.FilterPanel

internal class FilterPanelStateCallback<TValue>(val finder: OnFilterPanelFoundCallback<*>) : PropertyChangedCallback<FilterPanel.State> {

    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FilterPanel.State>, e: PropertyChangeEventArgs<FilterPanel.State>) {
        // Only the fact of a change is passed on; the source, key and old or new values are not
        // forwarded.
        finder.panelImpl.onFilterPanelStateChanged()
    }
}
