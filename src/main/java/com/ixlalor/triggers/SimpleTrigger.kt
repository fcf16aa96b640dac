/*
 * Supplies the Editor that edit passes to its action, a new one on each call. Adding or removing
 * an enter action, or editing the exit actions, is forwarded to the trigger's own methods.
 */
package com.ixlalor.triggers

/**
 * Default implementation of [Trigger].
 */
abstract class SimpleTrigger(init: Editor.() -> Unit) : Trigger<SimpleTrigger.Editor>(init) {

    /**
     * Editor for [SimpleTrigger].
     */
    inner class Editor: TriggerEditor {

        override fun addAction(action: () -> Unit) {
            this@SimpleTrigger.addEnterAction(action)
        }

        override fun exitActions(action: TriggerActionCollectionEditor.() -> Unit) {
            this@SimpleTrigger.editExitActions(action)
        }

        override fun removeAction(action: () -> Unit) {
            this@SimpleTrigger.removeEnterAction(action)
        }
    }

    override fun edit(action: Editor.() -> Unit) {
        action(Editor())
    }
}
