/*
 * Lets a three-argument lambda be registered anywhere an EventHandler for EventArgs is expected.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource

// Adapts a Kotlin function to the EventHandler interface.
class EventHandlerFunction(private val function: (EventSource, EventKey<EventArgs>, EventArgs) -> Any) : EventHandler<EventArgs> {

    override fun onEventReceived(source: EventSource, key: EventKey<EventArgs>, e: EventArgs) {
        // The lambda's result is discarded, because onEventReceived returns nothing.
        function(source, key, e)
    }
}
