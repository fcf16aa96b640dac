package com.ixlalor.triggers

/**
 * Trigger group.
 */
abstract class TriggerGroup(init: TriggerGroupEditor.()->Unit) : Trigger<TriggerGroup.Editor>(init)
{
    /**
     * Editor of Trigger group.
     */
    inner class Editor : TriggerGroupEditor
    {
        // Plain actions added through this editor run when the group enters its state.
        override fun addAction(action: () -> Unit) = this@TriggerGroup.addEnterAction(action)
        override fun addTrigger(trigger: Trigger<*>) = this@TriggerGroup.addTrigger(trigger)
        override fun exitActions(action: (TriggerActionCollectionEditor) -> Unit) = this@TriggerGroup.editExitActions(action)
        override fun removeAction(action: () -> Unit) { this@TriggerGroup.removeEnterAction(action) }
        override fun removeTrigger(trigger: Trigger<*>) { this@TriggerGroup.removeTrigger(trigger) }
    }


    // Fields.
    /**
     * Stays null until the first add, since init adds children from the base constructor, before
     * this class's field initializers run.
     */
    private var triggers: ArrayList<Trigger<*>>? = null


    /**
     * Add trigger.
     */
    protected open fun addTrigger(trigger: Trigger<*>)
    {
        if (this.triggers == null)
            this.triggers = ArrayList()
        this.triggers!!.add(trigger)
    }


    override fun edit(action: Editor.() -> Unit)
    {
        // A new Editor is made on each call, and it writes straight into this group.
        action(Editor())
    }


    /**
     * Activate all triggers.
     */
    override fun onActivated()
    {
        // Child triggers whose flag is already true are left as they are, since their setter
        // ignores a repeated value.
        for (trigger in triggers ?: return)
            trigger.isActivated = true
    }


    /**
     * Deactivate all triggers.
     */
    override fun onDeactivated()
    {
        for (trigger in triggers ?: return)
            trigger.isActivated = false
    }


    /**
     * Remove trigger.
     */
    protected open fun removeTrigger(trigger: Trigger<*>) = this.triggers?.remove(trigger) ?: false
}
