package com.ixlalor.triggers

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Trigger for specific value of property of [PropertySource].
 *
 * @property source Source of property value.
 * @property key Key of property value.
 * @property targets Target values.
 * @property inverse Fire entered action only when value is **NOT** equals to [targets].
 */
class MultiPropertyValueTrigger<TValue> : SimpleTrigger,  PropertyChangedCallback<TValue> {
    private val source: PropertySource
    private val key: PropertyKey<TValue>
    private val targets: Array<TValue>
    private val inverse: Boolean

    /**
     * Initialize new [MultiPropertyValueTrigger] instance.
     *
     * @param source Source of property value.
     * @param key Key of property value.
     * @param targets Target values.
     * @param inverse Fire entered action only when value is **NOT** equals to [targets].
     * @param init Init action.
     */
    constructor(source: PropertySource, key: PropertyKey<TValue>, targets: Array<TValue>, inverse: Boolean, init: Editor.() -> Unit) : super(init) {
        this.source = source
        this.key = key
        this.targets = targets
        this.inverse = inverse
    }

    /**
     * Compares by equality. With targets [A, B] and value B this gives true, or false when
     * inverse. With empty targets it is always false, or always true when inverse.
     */
    private fun checkValue(value: TValue): Boolean {
        var isIn = false
        for (target in targets) {
            if (value == target) {
                isIn = true
                break
            }
        }
        return if (inverse) !isIn else isIn
    }

    /**
     * Called when trigger activated.
     */
    override fun onActivated() {
        // The callback is added before the current value is read, so a change in between is still
        // delivered. The initial setEntered makes the state match the value at activation.
        this.source.addCallback(this.key, this)
        this.isEntered = this.checkValue(this.source.get(this.key))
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
        // Only the new value counts. The old value is not compared.
        isEntered = checkValue(e.newValue)
    }
}
