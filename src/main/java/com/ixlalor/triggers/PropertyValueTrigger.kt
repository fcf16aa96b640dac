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
 * @property target Target value.
 * @property inverse Fire entered action only when value is **NOT** equals to [target].
 */
class PropertyValueTrigger<TValue> : SimpleTrigger,  PropertyChangedCallback<TValue> {
    private val source: PropertySource
    private val key: PropertyKey<TValue>
    private val target: TValue
    private val inverse: Boolean

    /**
     * Initialize new [PropertyValueTrigger] instance.
     *
     * @param source Source of property value.
     * @param key Key of property value.
     * @param target Target value.
     * @param inverse Fire entered action only when value is **NOT** equals to [target].
     * @param init Init action.
     */
    constructor(source: PropertySource, key: PropertyKey<TValue>, target: TValue, inverse: Boolean, init: Editor.() -> Unit) : super(init) {
        this.source = source
        this.key = key
        this.target = target
        this.inverse = inverse
    }

    /**
     * Called when trigger activated.
     */
    override fun onActivated() {
        this.source.addCallback(this.key, this)
        // Uses ==, so a null target matches a null current value.
        val isEquals = this.source.get(this.key) == this.target
        @Suppress("SimplifiableIf")
        if (this.inverse)
            // With inverse set, the trigger is entered whenever the value differs from the target,
            // including while it is null and the target is not.
            this.isEntered = !isEquals
        else
            this.isEntered = isEquals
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
        // Same rule as on activation, applied to the new value.
        val isEquals = (e.newValue == this.target)
        @Suppress("SimplifiableIf")
        if (this.inverse)
            this.isEntered = !isEquals
        else
            this.isEntered = isEquals
    }
}
