/*
 * Adapts a Kotlin function to the EventHandler interface: each event received is handed, with its
 * source, key and arguments unchanged, to the wrapped function.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource

class EventHandlerWrapper(
        private val function: (source: EventSource, key: EventKey<EventArgs>, e: EventArgs) -> Unit
) : EventHandler<EventArgs> {
    // Callback.
    override fun onEventReceived(source: EventSource, key: EventKey<EventArgs>, e: EventArgs) {
        function(source, key, e)
    }
}
