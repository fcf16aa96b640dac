package com.ixlalor.triggers

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource

/**
 * Trigger for event raised on specific [EventSource].
 *
 * @property source Source which raises event.
 * @property key Key of event which can be used to check sanity.
 */
class EventTrigger<TArgs: EventArgs>: SimpleTrigger, EventHandler<TArgs> {
    private val source: EventSource
    private val key: EventKey<TArgs>

    /**
     * Initialize new [EventTrigger] instance.
     *
     * @param source Source which raises event.
     * @param key Key of event which can be used to check sanity.
     * @param init Init action.
     */
    constructor(source: EventSource, key: EventKey<TArgs>, init: (Editor) -> Unit): super(init) {
        this.source = source
        this.key = key
    }

    /**
     * Called when trigger activated.
     */
    override fun onActivated() {
        // The handler stays registered only while active. onDeactivated removes it with the same
        // key and handler.
        this.source.addHandler(this.key, this)
    }

    /**
     * Called when trigger deactivated.
     */
    override fun onDeactivated() {
        this.source.removeHandler(this.key, this)
    }

    /**
     * Called when event received from source.
     *
     * @param source Source raising event.
     * @param key Event key.
     * @param e Event data.
     */
    override fun onEventReceived(source: EventSource, key: EventKey<TArgs>, e: TArgs) {
        // Entering and then leaving at once makes each event a pulse. Enter actions run, then exit
        // actions, with no state left behind.
        isEntered = true
        isEntered = false
    }
}
