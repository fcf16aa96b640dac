package com.ixlalor.base

/**
 * Implementation of properties and events of a [BaseObject], used by classes which cannot extend [BasicBaseObject].
 * @param owner Object which owns the properties and events.
 * @param tag Tag for logging.
 */
class BaseObjectAdapter(private val owner: BaseObject, private val tag: String) {

    // Companion object.
    companion object {
        /** Log property changes. */
        const val LOG_PROPERTY_CHANGE = 0x1
        /** Log property call-back changes. */
        const val LOG_PROPERTY_CALLBACK_CHANGE = 0x2
        /** Log property call-back invoking. */
        const val LOG_PROPERTY_CALLBACK = 0x4
        /** Log event raising. */
        const val LOG_EVENT_RAISE = 0x100
        /** Log event handler changes. */
        const val LOG_EVENT_HANDLER_CHANGE = 0x200
        /** Log event has been handled by handler. */
        const val LOG_EVENT_HANDLER = 0x400
    }


    // Private fields.
    private val eventHandlers = HashMap<EventKey<*>, MutableList<EventHandler<*>>>()
    /**
     * The log maps have their own locks, because enabling and disabling logs does not check the
     * calling thread.
     */
    private val eventLogs = HashMap<EventKey<*>, Int>()
    /**
     * The call-back and handler maps are not locked; the methods that change them call
     * owner.verifyAccess first.
     */
    private val propertyCallbacks = HashMap<PropertyKey<*>, MutableList<PropertyChangedCallback<*>>>()
    private val propertyLogs = HashMap<PropertyKey<*>, Int>()
    /**
     * Locked because get may be called on any thread while writes happen on the owner's thread.
     */
    private val propertyValues = HashMap<PropertyKey<*>, Any?>()
    /**
     * Once true it never goes back, and later add calls are ignored.
     */
    @Volatile
    private var isReleased = false


    /**
     * Add call-back for property changes.
     * @param key Property key.
     * @param callback Call-back.
     */
    @AccessOnDependencyThread
    fun <TValue> addCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>) {
        this.owner.verifyAccess()
        // Ignoring additions after release keeps the cleared lists empty.
        if (this.isReleased) {
            Log.w(this.tag, "addCallback() - Object has been released, ignore call-back for $key")
            return
        }
        // Duplicates are allowed. A call-back added twice is called twice, and each remove drops
        // one copy.
        this.propertyCallbacks.getOrPut(key) { ArrayList() }.add(callback)
        if ((this.getPropertyLogs(key) and LOG_PROPERTY_CALLBACK_CHANGE) != 0)
            Log.v(this.tag, "addCallback() - Add call-back $callback for $key")
    }


    /**
     * Add handler for an event.
     * @param key Event key.
     * @param handler Event handler.
     */
    @AccessOnDependencyThread
    fun <TArgs : EventArgs> addHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>) {
        this.owner.verifyAccess()
        if (this.isReleased) {
            Log.w(this.tag, "addHandler() - Object has been released, ignore handler for $key")
            return
        }
        this.eventHandlers.getOrPut(key) { ArrayList() }.add(handler)
        if ((this.getEventLogs(key) and LOG_EVENT_HANDLER_CHANGE) != 0)
            Log.v(this.tag, "addHandler() - Add handler $handler for $key")
    }


    /**
     * Disable event logs.
     * @param key Event key.
     * @param logs Log(s) to disable, combination of LOG_EVENT_XXX.
     */
    fun disableEventLogs(key: EventKey<*>, logs: Int) {
        synchronized(this.eventLogs) {
            // Clears only the given bits; for example, 0x7 with 0x2 disabled leaves 0x5.
            this.eventLogs[key] = (this.eventLogs[key] ?: 0) and logs.inv()
        }
    }


    /**
     * Disable property logs.
     * @param key Property key.
     * @param logs Log(s) to disable, combination of LOG_PROPERTY_XXX.
     */
    fun disablePropertyLogs(key: PropertyKey<*>, logs: Int) {
        synchronized(this.propertyLogs) {
            this.propertyLogs[key] = (this.propertyLogs[key] ?: 0) and logs.inv()
        }
    }


    /**
     * Enable event logs.
     * @param key Event key.
     * @param logs Log(s) to enable, combination of LOG_EVENT_XXX.
     */
    fun enableEventLogs(key: EventKey<*>, logs: Int) {
        synchronized(this.eventLogs) {
            // Adds the given bits; for example, 0x1 with 0x4 enabled gives 0x5.
            this.eventLogs[key] = (this.eventLogs[key] ?: 0) or logs
        }
    }


    /**
     * Enable property logs.
     * @param key Property key.
     * @param logs Log(s) to enable, combination of LOG_PROPERTY_XXX.
     */
    fun enablePropertyLogs(key: PropertyKey<*>, logs: Int) {
        synchronized(this.propertyLogs) {
            this.propertyLogs[key] = (this.propertyLogs[key] ?: 0) or logs
        }
    }


    /**
     * Get property value.
     * @param key Property key.
     * @return Value which has been set, or default value of key.
     */
    @ThreadSafe
    @Suppress("UNCHECKED_CAST")
    operator fun <TValue> get(key: PropertyKey<TValue>): TValue {
        synchronized(this.propertyValues) {
            // containsKey tells a stored null from a value never set, so a stored null is returned
            // instead of the default.
            if (this.propertyValues.containsKey(key))
                return this.propertyValues[key] as TValue
        }
        return key.defaultValue
    }


    // Get enabled event logs.
    private fun getEventLogs(key: EventKey<*>): Int = synchronized(this.eventLogs) { this.eventLogs[key] ?: 0 }


    // Get enabled property logs.
    private fun getPropertyLogs(key: PropertyKey<*>): Int = synchronized(this.propertyLogs) { this.propertyLogs[key] ?: 0 }


    /**
     * Notify call-backs that property value has been changed.
     * @param key Property key.
     * @param oldValue Old value.
     * @param newValue New value.
     * @return True if value changed and call-backs have been notified.
     */
    @AccessOnDependencyThread
    @Suppress("UNCHECKED_CAST")
    fun <TValue> notifyPropertyChanged(key: PropertyKey<TValue>, oldValue: TValue?, newValue: TValue?): Boolean {
        // Compared with equals, and null-safe.
        if (oldValue == newValue)
            return false
        val logs = this.getPropertyLogs(key)
        if ((logs and LOG_PROPERTY_CHANGE) != 0)
            Log.d(this.tag, "notifyPropertyChanged() - $key : $oldValue -> $newValue")
        val callbacks = this.propertyCallbacks[key]
        if (callbacks.isNullOrEmpty())
            // Still true: the value did change even though no one listens.
            return true
        val e = PropertyChangeEventArgs(oldValue as TValue, newValue as TValue)
        // A snapshot is iterated so call-backs may add or remove call-backs without breaking the
        // loop. Ones added during the loop are not called until the next change.
        for (callback in callbacks.toTypedArray()) {
            // skip call-back removed by previous one
            if (!callbacks.contains(callback))
                continue
            if ((logs and LOG_PROPERTY_CALLBACK) != 0)
                Log.v(this.tag, "notifyPropertyChanged() - Call $callback for $key")
            (callback as PropertyChangedCallback<TValue>).onPropertyChanged(this.owner, key, e)
        }
        return true
    }


    /**
     * Raise event.
     * @param key Event key.
     * @param e Event data.
     */
    @AccessOnDependencyThread
    @Suppress("UNCHECKED_CAST")
    fun <TArgs : EventArgs> raise(key: EventKey<TArgs>, e: TArgs) {
        this.owner.verifyAccess()
        val logs = this.getEventLogs(key)
        if ((logs and LOG_EVENT_RAISE) != 0)
            Log.d(this.tag, "raise() - $key, args: $e")
        val handlers = this.eventHandlers[key]
        if (handlers.isNullOrEmpty())
            return
        // A snapshot, for the same reason as in notifyPropertyChanged. Handlers added during the
        // loop first run on the next raise.
        for (handler in handlers.toTypedArray()) {
            // skip handler removed by previous one
            if (!handlers.contains(handler))
                continue
            if ((logs and LOG_EVENT_HANDLER) != 0)
                Log.v(this.tag, "raise() - Call $handler for $key")
            (handler as EventHandler<TArgs>).onEventReceived(this.owner, key, e)
        }
    }


    /**
     * Release all call-backs and handlers, and set [BaseObject.PROP_IS_RELEASED] to True.
     */
    @AccessOnDependencyThread
    fun release() {
        this.owner.verifyAccess()
        if (this.isReleased)
            return
        // PROP_IS_RELEASED is set before the flag and before the lists are cleared, so its
        // call-backs still run.
        this.setReadOnly(BaseObject.PROP_IS_RELEASED, true)
        this.isReleased = true
        this.propertyCallbacks.clear()
        this.eventHandlers.clear()
    }


    /**
     * Remove call-back for property changes.
     * @param key Property key.
     * @param callback Call-back to remove.
     */
    @AccessOnDependencyThread
    fun <TValue> removeCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>?) {
        this.owner.verifyAccess()
        val callbacks = this.propertyCallbacks[key] ?: return
        // A null call-back removes nothing, but an empty list is still dropped.
        if (callback != null && callbacks.remove(callback) && (this.getPropertyLogs(key) and LOG_PROPERTY_CALLBACK_CHANGE) != 0)
            Log.v(this.tag, "removeCallback() - Remove call-back $callback for $key")
        // Empty lists are removed so the key leaves the map.
        if (callbacks.isEmpty())
            this.propertyCallbacks.remove(key)
    }


    /**
     * Remove handler for an event.
     * @param key Event key.
     * @param handler Event handler to remove.
     */
    @AccessOnDependencyThread
    fun <TArgs : EventArgs> removeHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>?) {
        this.owner.verifyAccess()
        val handlers = this.eventHandlers[key] ?: return
        if (handler != null && handlers.remove(handler) && (this.getEventLogs(key) and LOG_EVENT_HANDLER_CHANGE) != 0)
            Log.v(this.tag, "removeHandler() - Remove handler $handler for $key")
        if (handlers.isEmpty())
            this.eventHandlers.remove(key)
    }


    /**
     * Set value of a writable property.
     * @param key Property key.
     * @param value New value.
     * @return True if value has been changed.
     */
    @AccessOnDependencyThread
    operator fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Read-only keys can only be changed through setReadOnly.
        if (key.isReadOnly) {
            Log.e(this.tag, "set() - Property $key is read-only")
            return false
        }
        return this.setReadOnly(key, value)
    }


    /**
     * Set value of property, including read-only property.
     * @param key Property key.
     * @param value New value.
     * @return True if value has been changed.
     */
    @AccessOnDependencyThread
    @Suppress("UNCHECKED_CAST")
    fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean {
        this.owner.verifyAccess()
        // A rejected value keeps the old value and notifies no one.
        if (!key.isValueAcceptable(value)) {
            Log.e(this.tag, "setReadOnly() - Invalid value '$value' for $key")
            return false
        }
        val oldValue = synchronized(this.propertyValues) {
            // A key never set is compared with its default, so first setting the default returns
            // false and calls no call-back.
            val oldValue = if (this.propertyValues.containsKey(key)) this.propertyValues[key] as TValue else key.defaultValue
            if (oldValue == value)
                // Returning here leaves the synchronized block and releases the lock.
                return false
            this.propertyValues[key] = value
            oldValue
        }
        // Notifies after the lock is released, so get calls on other threads are not held while
        // call-backs run.
        return this.notifyPropertyChanged(key, oldValue, value)
    }
}
