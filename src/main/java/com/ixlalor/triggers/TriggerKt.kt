/*
 * Builds a SimpleTrigger with an empty setup block, whose activation hooks do nothing.
 */
@file:JvmName("TriggerKt")
package com.ixlalor.triggers

/**
 * Create an empty trigger.
 */
fun emptyTrigger(): Trigger<*> = object: SimpleTrigger({})
{
    override fun onActivated() { }
    override fun onDeactivated() { }
}
