package com.ixlalor.triggers

/**
 * Represent editor of trigger action collection.
 */
interface TriggerActionCollectionEditor
{
    /**
     * Add action.
     */
    fun addAction(action: ()->Unit)


    /**
     * Remove action.
     */
    fun removeAction(action: ()->Unit)
}
