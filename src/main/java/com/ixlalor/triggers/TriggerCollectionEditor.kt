/*
 * Adds or removes triggers; TriggerGroup.Editor forwards both calls to its group.
 */
package com.ixlalor.triggers

interface TriggerCollectionEditor
{
    fun addTrigger(trigger: Trigger<*>)
    fun removeTrigger(trigger: Trigger<*>)
}
