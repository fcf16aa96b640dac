/*
 * Adapts a three-argument lambda into an EventHandler: each received event's source, key and
 * arguments go straight to that lambda.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource

private class ManualCaptureModeSamEventHandler(private val function: (source: EventSource, key: EventKey<EventArgs>, args: EventArgs) -> Unit) : EventHandler<EventArgs> {
    override fun onEventReceived(source: EventSource, key: EventKey<EventArgs>, args: EventArgs) = function(source, key, args)
}
