/*
 * Tests handle closing. A close action runs once and receives the flags of that first close, while
 * later closes through any reference do nothing. A HandleSet closes its handles in reverse order
 * of adding and closes handles added after its own close at once, and ResourceHolder closes what
 * it holds once.
 */
package com.ixlalor.base

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Closing [Handle]s the way the app does (`handle = handle.close()`).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HandleTest {

    @Test
    fun handleClosedTwiceRunsItsActionOnce() {
        var closeCount = 0
        // The action adds the flags it is given, so the final count of 2 shows that only the first
        // close, with flags 2, ran it.
        var handle: Handle = SimpleHandle("Test") { _: Handle, flags: Int -> closeCount += flags }
        val original = handle
        assertTrue(handle.isValid)

        handle = handle.close(2)
        assertSame(Handle.INVALID, handle)
        // Closing the already closed original, statically with flags 5 or with no flags, must not
        // run the action again.
        Handle.close(original, 5)
        original.close()

        assertEquals(2, closeCount)
        assertTrue(original.isInvalid)
        assertFalse(Handle.isValid(original))
        assertFalse(Handle.INVALID.isValid)
    }


    @Test
    fun closeDirectlyCompletesHandleWithoutAction() {
        var closed = false
        val handle = object : Handle("Operation") {
            fun complete() = closeDirectly()
            override fun onClose(flags: Int) {
                closed = true
            }
        }
        // closeDirectly ends the handle without calling onClose, and the later close does not call
        // it either.
        handle.complete()
        handle.close()
        assertFalse(closed)
        assertFalse(handle.isValid)
    }


    @Test
    fun handleSetClosesItsHandlesOnceAndClosesLateAdditionsAtOnce() {
        val closed = ArrayList<String>()
        val set = HandleSet()
        // SimpleHandle takes a one-argument action here and a two-argument one above; += and
        // addHandle both add to the set.
        set += SimpleHandle("A") { _: Handle -> closed.add("A") }
        set.addHandle(SimpleHandle("B") { _: Handle -> closed.add("B") })

        set.close()
        set.close()
        // B was added last and is closed first; the second close of the set runs nothing.
        assertEquals(listOf("B", "A"), closed)

        // A closed set refuses the handle, returning false, but closes it immediately.
        assertFalse(set.addHandle(SimpleHandle("C") { _: Handle -> closed.add("C") }))
        assertEquals(listOf("B", "A", "C"), closed)
    }


    @Test
    fun resourceHolderClosesHeldHandlesOnce() {
        var closeCount = 0
        val holder = ResourceHolder()
        holder += SimpleHandle("Held") { _: Handle -> ++closeCount }
        holder.close()
        holder.close()
        assertEquals(1, closeCount)
    }
}
