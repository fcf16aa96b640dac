@file:JvmName("PropertyValueTriggerKt")

package com.ixlalor.triggers

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Add trigger to monitor specific value of property of target.
 *
 * @param source Source of property.
 * @param key Key of property value.
 * @param target Target value.
 * @param init Init action.
 */
fun <TValue> TriggerCollectionEditor.whenPropertyIs(source: PropertySource, key: PropertyKey<TValue>, target: TValue, init: SimpleTrigger.Editor.() -> Unit) =
        addTrigger(PropertyValueTrigger(source, key, target, false, init))


/**
 * Add trigger to monitor value of property of target to be one of targets.
 *
 * @param source Source of property.
 * @param key Key of property value.
 * @param targets Target value.
 * @param init Init action.
 */
fun <TValue> TriggerCollectionEditor.whenPropertyIs(source: PropertySource, key: PropertyKey<TValue>, targets: Array<TValue>, init: SimpleTrigger.Editor.() -> Unit) {
    // An empty array adds no trigger and never runs init. A multi-value trigger with no targets
    // would never enter here.
    if (targets.isNotEmpty())
        addTrigger(MultiPropertyValueTrigger(source, key, targets, false, init))
}


/**
 * Add trigger to monitor specific value of property of target.
 *
 * @param source Source of property.
 * @param key Key of property value.
 * @param target Target value.
 * @param init Init action.
 */
fun <TValue> TriggerCollectionEditor.whenPropertyIsNot(source: PropertySource, key: PropertyKey<TValue>, target: TValue, init: SimpleTrigger.Editor.() -> Unit) =
        addTrigger(PropertyValueTrigger(source, key, target, true, init))


/**
 * Add trigger to monitor value of property of target to be one of targets.
 *
 * @param source Source of property.
 * @param key Key of property value.
 * @param targets Target value.
 * @param init Init action.
 */
fun <TValue> TriggerCollectionEditor.whenPropertyIsNot(source: PropertySource, key: PropertyKey<TValue>, targets: Array<TValue>, init: SimpleTrigger.Editor.() -> Unit) {
    // An empty array adds no trigger. With inverse and no targets the trigger would be entered for
    // every value.
    if (targets.isNotEmpty())
        addTrigger(MultiPropertyValueTrigger(source, key, targets, true, init))
}
