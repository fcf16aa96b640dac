package com.ixlalor.triggers

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Trigger which monitors property change to [PropertySource].
 * Entered action will run whenever value is changed.
 *
 * @property source [PropertySource] to monitor.
 * @property key Key of property value which used to monitoring.
 */
class PropertyChangeTrigger<TValue> : SimpleTrigger, PropertyChangedCallback<TValue> {
    private val source: PropertySource
    private val key: PropertyKey<TValue>

    /**
     * Initialize new [PropertyChangeTrigger] instance.
     *
     * @param source [PropertySource] to monitor.
     * @param key Key of property value which used to monitoring.
     * @param init Init action.
     */
    constructor(source: PropertySource, key: PropertyKey<TValue>, init: Editor.() -> Unit) : super(init) {
        this.source = source
        this.key = key
    }

    /**
     * Called when trigger activated.
     */
    override fun onActivated() {
        // No initial setEntered here, so only changes after activation fire.
        this.source.addCallback(this.key, this)
    }

    /**
     * Called when trigger deactivated.
     */
    override fun onDeactivated() {
        this.source.removeCallback(this.key, this)
    }

    /**
     * Called when property value changes.
     *
     * @param source Property source.
     * @param key Property key.
     * @param e Event data.
     */
    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<TValue>, e: PropertyChangeEventArgs<TValue>) {
        // Every change is a pulse: enter actions then exit actions, once per change, whatever the
        // new value is.
        isEntered = true
        isEntered = false
    }
}
