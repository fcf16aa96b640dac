/*
 * Forwards each received event unchanged to the wrapped three-argument function, so a plain lambda
 * can be registered wherever an EventHandler of EventArgs is expected.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource

// adapts a Kotlin function to EventHandler
internal class EventHandlerWrapper(private val function: Function3<EventSource, EventKey<EventArgs>, EventArgs, Unit>): EventHandler<EventArgs> {
    override fun onEventReceived(source: EventSource, key: EventKey<EventArgs>, args: EventArgs) = this.function.invoke(source, key, args)
}
