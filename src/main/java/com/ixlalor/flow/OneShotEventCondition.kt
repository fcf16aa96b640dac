package com.ixlalor.flow

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.HandlerObject
import com.ixlalor.base.post

/**
 * Condition to listen event of an owner and filter one event until something happened.
 * @param owner Event source.
 * @param key Event key to listen.
 * @property predicate A predicate to filter event. Returning true means target event occurred.
 */
class OneShotEventCondition<TArg : EventArgs>(private val owner: EventSource, private val key: EventKey<TArg>, predicate: (TArg) -> Boolean) : OneShotCondition() {

    // Private fields
    private val eventHandler = object : EventHandler<TArg> {
        // Once the predicate matches, the handler removes itself from the source, so it fires only
        // once, and then opens.
        override fun onEventReceived(source: EventSource?, key: EventKey<TArg>?, e: TArg) {
            key ?: return
            if (predicate(e)) {
                source?.removeHandler(key, this)
                this@OneShotEventCondition.open()
            }
        }
    }

    /**
     * For a HandlerObject owner, registration is posted to its thread, so events sent before it
     * runs are missed.
     */
    init {
        (owner as? HandlerObject)?.let {
            it.post { owner.addHandler(key, eventHandler) }
        } ?: run {
            owner.addHandler(key, eventHandler)
        }
    }


    /**
     * Called to release condition.
     */
    override fun release() {
        (owner as? HandlerObject)?.let {
            it.post { owner.removeHandler(key, eventHandler) }
        } ?: run {
            owner.removeHandler(key, eventHandler)
        }
        super.release()
    }
}
