/*
 * Holds a list of triggers and copies the collection's activation flag onto each one. Membership
 * changes go through edit, whose Editor forwards to the protected add and remove methods. An added
 * trigger takes the current flag, and a removed one is deactivated.
 */
package com.ixlalor.triggers

import java.util.ArrayList

/**
 * Basic implementation for collection of triggers.
 */
abstract class AbstractTriggerCollection: TriggerCollection<AbstractTriggerCollection.Editor> {

    /**
     * Editor for [TriggerCollection].
     */
    inner class Editor: TriggerCollectionEditor {

        override fun addTrigger(trigger: Trigger<*>) {
            this@AbstractTriggerCollection.addTrigger(trigger)
        }

        override fun removeTrigger(trigger: Trigger<*>) {
            this@AbstractTriggerCollection.removeTrigger(trigger)
        }
    }


    // Private members.
    private val triggers = ArrayList<Trigger<*>>()


    /**
     * Check whether this collection is activated or not.
     */
    protected open var isActivated = false
        set(value) {
            // An unchanged value returns early, so the triggers are not set again.
            if (field == value)
                return
            field = value
            for (trigger in triggers)
                trigger.isActivated = value
        }

    /**
     * Add trigger.
     */
    protected open fun addTrigger(trigger: Trigger<*>) {
        triggers.add(trigger)
        trigger.isActivated = isActivated
    }

    override fun edit(action: (AbstractTriggerCollection.Editor) -> Unit) {
        action(Editor())
    }

    /**
     * Remove trigger.
     */
    protected open fun removeTrigger(trigger: Trigger<*>): Boolean {
        // Only a trigger found in the list is deactivated; for any other, false is returned and
        // nothing changes.
        if (triggers.remove(trigger)) {
            trigger.isActivated = false
            return true
        }
        return false
    }
}
