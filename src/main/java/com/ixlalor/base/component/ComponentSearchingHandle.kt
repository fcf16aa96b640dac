package com.ixlalor.base.component

import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.verifyAccess

internal class ComponentSearchingHandle<T : Any>(val owner: ComponentOwner, val componentType: Class<T>, val typeKey: ComponentTypeKey<*>?,
                                                 val callback: ComponentSearchCallback<in T>) : Handle("FindComponent") {

    /**
     * Stays zero until post() returns, and stays set after the posted action has run, so onClose
     * cancels the posted action and also removes the event handler that action may have added.
     */
    var operationId: Long = 0L

    val componentReadyHandler: EventHandler<ComponentEventArgs<*>> = object : EventHandler<ComponentEventArgs<*>> {
        override fun onEventReceived(source: EventSource, key: EventKey<ComponentEventArgs<*>>, e: ComponentEventArgs<*>?) {
            val component = e?.component ?: return

            // check component type
            if (!componentType.isAssignableFrom(component.javaClass))
                return

            // remove handler
            owner.removeHandler(ComponentOwner.EVENT_COMPONENT_ADDED, this as EventHandler<ComponentEventArgs<Component>>)

            // send callback
            complete()
            // The cast is unchecked but follows from the isAssignableFrom test above.
            callback.onComponentFound(component as T)
        }
    }

    fun complete() = this.closeDirectly()

    override fun onClose(flags: Int) {
        // Closing touches the owner's dispatcher and handlers, so it must run on the owner's
        // thread.
        owner.verifyAccess()
        if (this.operationId != 0L)
            this.owner.dispatcher.cancel(this.operationId)
        this.owner.removeHandler(ComponentOwner.EVENT_COMPONENT_ADDED, this.componentReadyHandler as EventHandler<ComponentEventArgs<Component>>)
    }
}
