@file:JvmName("EventTriggerKt")

package com.ixlalor.triggers

import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource

/**
 * Add trigger to receive client event from source.
 *
 * @param source Source which raises event.
 * @param key Event key.
 * @param init Init action.
 */
fun <TArgs: EventArgs> TriggerCollectionEditor.whenEventReceived(source: EventSource, key: EventKey<TArgs>, init: (SimpleTrigger.Editor).() -> Unit) =
        addTrigger(EventTrigger(source, key, init))
