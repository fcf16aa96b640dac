package com.ixlalor.triggers

/**
 * Represent collection of triggers.
 */
interface TriggerCollection<TEditor : TriggerCollectionEditor>
{
    /**
     * Edit trigger collection.
     */
    fun edit(action: TEditor.() -> Unit)
}
