@file:JvmName("PropertyChangeTriggerKt")

package com.ixlalor.triggers

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Add trigger to monitor property change to source.
 * Entered action will run whenever value is changed.
 *
 * @param source [PropertySource] to be monitored.
 * @param key Key of property value which used to monitoring.
 * @param init Init action.
 */
fun <TValue> TriggerCollectionEditor.whenPropertyChanged(source: PropertySource, key: PropertyKey<TValue>, init: SimpleTrigger.Editor.() -> Unit) =
        addTrigger(PropertyChangeTrigger(source, key, init))
