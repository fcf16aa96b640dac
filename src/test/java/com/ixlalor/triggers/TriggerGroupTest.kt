/*
 * Checks that a trigger added through the editor in a TriggerGroup's init block is activated when
 * the group is.
 */
package com.ixlalor.triggers

import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A [TriggerGroup] whose init adds a child trigger through its editor.
 */
class TriggerGroupTest {

    private class Child : SimpleTrigger({}) {
        override fun onActivated() {}
        override fun onDeactivated() {}
    }

    private class Group(init: TriggerGroupEditor.() -> Unit) : TriggerGroup(init) {
        /**
         * Exposes the protected onActivated so the test can activate the group directly.
         */
        fun activate() = onActivated()
    }


    @Test
    fun childAddedInInitIsActivatedWithGroup() {
        val child = Child()
        val group = Group { addTrigger(child) }
        group.activate()
        assertTrue(child.isActivated)
    }
}
