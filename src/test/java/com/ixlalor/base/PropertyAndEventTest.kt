/*
 * Tests properties and events on BasicBaseObject through a small Counter subclass. Keys come from
 * define functions in a companion object and are passed to get, set, addCallback and addHandler.
 * Read-only properties change only through setReadOnly inside the owner, while set validates type,
 * nullness and whether the value changed. Handlers may remove themselves during dispatch, release
 * stops callbacks, and use from another thread is expected to throw.
 */
package com.ixlalor.base

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Properties and events of [BasicBaseObject], used the way the app's objects use them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PropertyAndEventTest {

    // Object with a read-only and a writable property and an event, defined like the app's objects do.
    private class Counter : BasicBaseObject() {
        companion object {
            /**
             * Defaults are 0 and "", which the tests read back as the starting values.
             */
            val PROP_COUNT = defineProperty<Counter, Int>("Count", 0)
            val PROP_LABEL = defineWritableProperty<Counter, String>("Label", "")
            val EVENT_TICK = defineEvent<Counter, EventArgs>("Tick")
        }

        fun increase() {
            // setReadOnly is how the owner changes a property that the public set refuses.
            setReadOnly(PROP_COUNT, get(PROP_COUNT) + 1)
            raise(EVENT_TICK, EventArgs.EMPTY)
        }
    }


    @Test
    fun propertyChangeReachesCallbackOnceAndNotAfterRemoval() {
        val counter = Counter()
        val changes = ArrayList<Pair<Int, Int>>()
        // The callback records the old and new values from its arguments, so one increase from 0
        // gives the pair 0 to 1.
        val callback = PropertyChangedCallback<Int> { _, _, e -> changes.add(e.oldValue to e.newValue) }
        counter.addCallback(Counter.PROP_COUNT, callback)

        counter.increase()
        assertEquals(listOf(0 to 1), changes)

        // same value again is no change
        assertFalse(counter.set(Counter.PROP_LABEL, ""))

        counter.removeCallback(Counter.PROP_COUNT, callback)
        counter.increase()
        // After removal the second increase adds nothing to changes, yet the count still reaches
        // 2.
        assertEquals(listOf(0 to 1), changes)
        assertEquals(2, counter.get(Counter.PROP_COUNT))
    }


    @Test
    fun readOnlyPropertyRefusesSetButWritableAcceptsIt() {
        val counter = Counter()
        var notified = 0
        counter.addCallback(Counter.PROP_COUNT) { _, _, _ -> ++notified }

        // set on a read-only property returns false and changes neither the value nor the callback
        // count.
        assertFalse(counter.set(Counter.PROP_COUNT, 5))
        assertEquals(0, counter.get(Counter.PROP_COUNT))
        assertEquals(0, notified)

        assertTrue(counter.set(Counter.PROP_LABEL, "A"))
        assertEquals("A", counter.get(Counter.PROP_LABEL))
    }


    @Test
    fun valueOfWrongTypeOrNullForNonNullPropertyIsRefused() {
        val counter = Counter()
        @Suppress("UNCHECKED_CAST")
        val untypedKey = Counter.PROP_LABEL as PropertyKey<Any?>
        assertFalse(counter.set(untypedKey, 3))
        assertFalse(counter.set(untypedKey, null))
        assertEquals("", counter.get(Counter.PROP_LABEL))
    }


    @Test
    fun eventReachesEachHandlerUntilRemoved() {
        val counter = Counter()
        val received = ArrayList<String>()
        lateinit var selfRemoving: EventHandler<EventArgs>
        // This handler removes itself during the first raise, yet other, added after it, still
        // receives that same event.
        selfRemoving = EventHandler { source, _, _ ->
            received.add("self")
            (source as EventSource).removeHandler(Counter.EVENT_TICK, selfRemoving)
        }
        val other = EventHandler<EventArgs> { _, key, _ -> received.add("other:${key.name}") }
        counter.addHandler(Counter.EVENT_TICK, selfRemoving)
        counter.addHandler(Counter.EVENT_TICK, other)

        counter.increase()
        counter.increase()
        // Handlers run in the order they were added: self only on the first tick, other on both.
        assertEquals(listOf("self", "other:Tick", "other:Tick"), received)

        counter.removeHandler(Counter.EVENT_TICK, other)
        counter.increase()
        assertEquals(3, received.size)
    }


    @Test
    fun releaseSetsReleasedAndDropsCallbacks() {
        val counter = Counter()
        var notified = 0
        counter.addCallback(Counter.PROP_COUNT) { _, _, _ -> ++notified }
        // After release, increase must not throw, and the callback is no longer called.
        counter.release()
        assertTrue(counter.isReleased)
        counter.increase()
        assertEquals(0, notified)
    }


    @Test
    fun accessFromOtherThreadIsRefused() {
        val counter = Counter()
        var error: Throwable? = null
        // The error is kept in a captured var and checked after join, because an exception thrown
        // on the thread would not fail the test.
        val thread = Thread {
            try {
                counter.increase()
            } catch (ex: Throwable) {
                error = ex
            }
        }
        thread.start()
        thread.join()
        // A null error also fails here, so the cross-thread call must throw a RuntimeException,
        // and the unchanged count shows the increase was not applied.
        if (error !is RuntimeException)
            fail("Cross-thread access not refused: $error")
        assertEquals(0, counter.get(Counter.PROP_COUNT))
    }
}
