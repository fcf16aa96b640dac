package com.ixlalor.base

/**
 * Base class of object which acts as a wrapper of another object.
 */
open class BaseObjectWrapper<T : BaseObject> : BasicBaseObject() {

    // Private fields.
    private val eventHandlers: MutableMap<EventKey<EventArgs>, ArrayList<EventHandler<EventArgs>>>
    private val propertyCallbacks: MutableMap<PropertyKey<Any>, ArrayList<PropertyChangedCallback<Any>>>

    /**
     * Initialize new BaseObjectWrapper instance.
     */
    init {
        this.eventHandlers = HashMap()
        this.propertyCallbacks = HashMap()
    }

    /**
     * Add callback for a property.
     * @param key Property key.
     * @param callback Callback.
     * @throws IllegalArgumentException If key or callback is null.
     */
    override fun <TValue : Any?> addCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>) {
        // forward to wrapped object
        wrappedObject?.addCallback(key, callback)
        addCallbackToList(key, callback);
    }

    /**
     * Add handler for an event.
     * @param key Event key.
     * @param handler Event handler.
     * @throws IllegalArgumentException If key or handler is null.
     */
    override fun <TArgs : EventArgs> addHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>) {
        // forward to wrapped object
        wrappedObject?.addHandler(key, handler)
        addHandlerToList(key, handler)
    }

    // Add callback to list
    @Suppress("UNCHECKED_CAST")
    private fun <TValue: Any?> addCallbackToList(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>) {
        // After release nothing is recorded, but the call above may still have reached the wrapped
        // object.
        if (get(BaseObject.PROP_IS_RELEASED))
            return
        val list = propertyCallbacks.getOrPut(key as PropertyKey<Any>, { ArrayList<PropertyChangedCallback<Any>>() })
        list.add(callback as PropertyChangedCallback<Any>)
    }

    // Add handler to list
    @Suppress("UNCHECKED_CAST")
    private fun <TArgs : EventArgs> addHandlerToList(key: EventKey<TArgs>, handler: EventHandler<TArgs>) {
        if (get(BaseObject.PROP_IS_RELEASED))
            return
        val list = eventHandlers.getOrPut(key as EventKey<EventArgs>, { ArrayList<EventHandler<EventArgs>>() })
        list.add(handler as EventHandler<EventArgs>)
    }

    /**
     * Get property value.
     * @param key Property key.
     * @throws IllegalArgumentException If key is null.
     */
    override fun <TValue : Any?> get(key: PropertyKey<TValue>): TValue {
        // read from wrapped object, fall back to default value
        val wrappedObject = this.wrappedObject ?: return key.defaultValue
        // A null value from the wrapped object is replaced by the key's default, so a wrapped null
        // never passes through.
        return wrappedObject.get(key) ?: key.defaultValue
    }

    /**
     * Called to release object.
     */
    override fun onRelease() {
        // release wrapped object
        wrappedObject = null
        // clear callbacks
        propertyCallbacks.clear()
        // Clearing after setting the wrapped object to null means the setter above still detaches
        // every recorded callback first.
        eventHandlers.clear()
        // call super
        super.onRelease()
    }

    /**
     * Check whether wrapped object exists or not.
     */
    val hasWrappedObject: Boolean
        get() = wrappedObject != null

    /**
     * Get wrapped object.
     */
    open var wrappedObject = null as T?
        set(value) {
            // Re-assigning the same object is a no-op, so callbacks are never detached and
            // re-attached twice.
            if (field === value)
                return
            // remove old callbacks
            val wrappedObject = field
            // Callbacks are detached from the old object even when the new value is rejected
            // below, so the old object never keeps them.
            if (wrappedObject != null) {
                for ((key, list) in propertyCallbacks) {
                    for (callback in list)
                        wrappedObject.removeCallback(key, callback)
                }
                for ((key, list) in eventHandlers) {
                    for (handler in list)
                        wrappedObject.removeHandler(key, handler)
                }
            }
            // check state
            if (get(BaseObject.PROP_IS_RELEASED) && value != null)
                return
            // restore callback
            value?.let { wo ->
                for ((key, list) in propertyCallbacks) {
                    for (callback in list)
                        wo.addCallback(key, callback)
                }
                for ((key, list) in eventHandlers) {
                    for (handler in list)
                        wo.addHandler(key, handler)
                }
            }
            // update value
            field = value
        }

    /**
     * Remove callback from a property.
     * @param key Property key.
     * @param callback Callback to remove.
     * @throws IllegalArgumentException If key is null.
     */
    override fun <TValue : Any?> removeCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>?) {
        // forward to wrapped object
        wrappedObject?.removeCallback(key, callback)
        removeCallbackFromList(key, callback)
    }

    // Remove callback from list.
    @Suppress("UNCHECKED_CAST")
    private fun <TValue: Any?> removeCallbackFromList(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>?) {
        val list = propertyCallbacks[key as PropertyKey<Any>] ?: return
        if (!list.isEmpty())
            list.remove(callback as PropertyChangedCallback<Any>)
        // The key is dropped once its list is empty, so the map holds no empty lists; removing an
        // unknown callback leaves the map unchanged.
        if (list.isEmpty())
            propertyCallbacks.remove(key as PropertyKey<Any>)
    }

    /**
     * Remove handler from an event.
     * @param key Event key.
     * @param handler Event handler to remove.
     * @throws IllegalArgumentException If key is null.
     */
    override fun <TArgs : EventArgs> removeHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>?) {
        // forward to wrapped object
        wrappedObject?.removeHandler(key, handler)
        removeHandlerFromList(key, handler)
    }

    // Remove handler from list.
    @Suppress("UNCHECKED_CAST")
    private fun <TArgs : EventArgs> removeHandlerFromList(key: EventKey<TArgs>, handler: EventHandler<TArgs>?) {
        val list = eventHandlers[key as EventKey<EventArgs>] ?: return
        if (!list.isEmpty())
            list.remove(handler as EventHandler<EventArgs>)
        if (list.isEmpty())
            eventHandlers.remove(key as EventKey<EventArgs>)
    }

    /**
     * Set property value.
     * @param key Property key.
     * @param value Property value.
     * @throws IllegalArgumentException If key is null.
     */
    override fun <TValue : Any?> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // With no wrapped object the value is discarded and false is returned.
        val wrappedObject = this.wrappedObject ?: return false
        return wrappedObject.set(key, value)
    }
}
