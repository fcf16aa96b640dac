package com.ixlalor.triggers

/**
 * Represent editor of trigger.
 */
interface TriggerEditor : TriggerActionCollectionEditor
{
    /**
     * Configure actions when trigger exits.
     */
    fun exitActions(action: (TriggerActionCollectionEditor)->Unit)
}
