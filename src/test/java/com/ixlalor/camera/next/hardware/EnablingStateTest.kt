/*
 * Checks EnablingState with plain JUnit and no Android runtime, reading the flags as properties
 * and, for a null value and the filter, through the isEnabled() and isDisabled() function forms.
 */
package com.ixlalor.camera.next.hardware

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Rules of [EnablingState] as the UI reads them (enabled, disabled, preemptible).
 */
class EnablingStateTest {

    @Test
    fun preemptibleStatesKeepTheirEnabledSide() {
        assertTrue(EnablingState.PREEMPTIBLE_ENABLED.isEnabled)
        assertFalse(EnablingState.PREEMPTIBLE_ENABLED.isDisabled)
        assertTrue(EnablingState.PREEMPTIBLE_DISABLED.isDisabled)
        assertFalse(EnablingState.PREEMPTIBLE_DISABLED.isEnabled)
        // Preemptible is a flag of its own: PREEMPTIBLE_DISABLED has it and plain DISABLED does
        // not.
        assertTrue(EnablingState.PREEMPTIBLE_DISABLED.isPreemptible)
        assertFalse(EnablingState.DISABLED.isPreemptible)
    }


    @Test
    fun unknownOrMissingStateIsNeitherEnabledNorDisabled() {
        val missing: EnablingState? = null
        assertFalse(missing.isEnabled())
        assertFalse(missing.isDisabled())
        assertFalse(EnablingState.UNKNOWN.isEnabled)
        assertFalse(EnablingState.UNKNOWN.isDisabled)
        // Filtering every enum value keeps exactly these two states, in declaration order, so any
        // state later made enabled fails here until it is listed.
        assertEquals(listOf(EnablingState.ENABLED, EnablingState.PREEMPTIBLE_ENABLED),
                EnablingState.values().filter { it.isEnabled() })
    }
}
