package com.ixlalor.triggers

/**
 * Trigger which trigger actions on enter or exit state according to activation state.
 */
abstract class Trigger<TEditor : TriggerEditor>(init: TEditor.()->Unit) : TriggerActionCollection<TEditor> {


    // Editor of exit actions.
    private val exitActionEditor by lazy {
        // Lazy, so a trigger whose exit actions are never edited never builds this editor.
        object: TriggerActionCollectionEditor
        {
            override fun addAction(action: () -> Unit) = addExitAction(action)
            override fun removeAction(action: () -> Unit) { removeExitAction(action) }
        }
    }


    // Fields.
    private var enterActions: ArrayList<()->Unit>? = null
    /**
     * Both action lists stay null until the first add, and removal or firing on a null list does
     * nothing.
     */
    private var exitActions: ArrayList<()->Unit>? = null
    protected var isEntered: Boolean = false
        set(value) {
            // Assigning the current value again fires no actions, so enter and exit actions only
            // run on a real change.
            if (field == value)
                return
            field = value
            if (value)
                enterActions?.forEach { it() }
            else
                exitActions?.forEach { it() }
        }
    /**
     * Nothing in Trigger reads this, so its meaning depends on the collection that assigns it.
     */
    internal var owner: AbstractTriggerCollection? = null


    /**
     * Initialize new Trigger instance.
     */
    init {
        // This runs in the base constructor, before subclass fields are initialized, so init and
        // the edit override must not depend on subclass state.
        this.edit(init)
    }


    /**
     * Add action when trigger enters state.
     */
    protected open fun addEnterAction(action: ()->Unit) {
        if (enterActions == null)
            enterActions = ArrayList()
        // Duplicates are kept, so adding the same action twice runs it twice on enter.
        enterActions!!.add(action)
    }


    /**
     * Add action when trigger exits state.
     */
    protected open fun addExitAction(action: ()->Unit) {
        if (exitActions == null)
            exitActions = ArrayList()
        exitActions!!.add(action)
    }


    /**
     * Trigger activated.
     */
    var isActivated: Boolean = false
        /**
         * Repeated assignments of the same value are ignored, so onActivated and onDeactivated
         * only run on a real change.
         */
        internal set(value) {
            if (field == value)
                return
            field = value
            if (value)
                onActivated()
            else
                onDeactivated()
        }


    /**
     * Edit exit actions.
     */
    protected fun editExitActions(action: (TriggerActionCollectionEditor)->Unit) {
        action(this.exitActionEditor)
    }


    /**
     * Remove given action when trigger enters state.
     */
    protected open fun removeEnterAction(action: ()->Unit): Boolean = this.enterActions?.remove(action) ?: false


    /**
     * Remove given action when trigger exits state.
     */
    protected open fun removeExitAction(action: ()->Unit): Boolean = this.exitActions?.remove(action) ?: false


    /**
     * Trigger is actived.
     */
    protected abstract fun onActivated()


    /**
     * Trigger is deactived.
     */
    protected abstract fun onDeactivated()
}
