package com.ixlalor.triggers

/**
 * Represent collection of trigger actions.
 */
interface TriggerActionCollection<out TEditor: TriggerActionCollectionEditor>
{
    /**
     * Edit action collection.
     */
    fun edit(action: TEditor.()->Unit)
}
