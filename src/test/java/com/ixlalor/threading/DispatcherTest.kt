/*
 * Tests a HandlerThread's Dispatcher: posted operations run in priority order, cancelled ones
 * never run, and a UniqueDispatcherOperation scheduled twice runs once. Each test queues its work
 * from inside the dispatcher thread through onDispatcherThread. That helper then posts an IDLE
 * marker and blocks the test thread on a latch until the marker runs. Results are written on the
 * dispatcher thread and read only after the latch returns, and the latch makes those writes
 * visible.
 */
package com.ixlalor.threading

import com.ixlalor.base.HandlerThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Operations posted to the [Dispatcher] of a [HandlerThread] run by [DispatcherPriority].
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DispatcherTest {

    private val thread = HandlerThread.createAndStart("DispatcherTest")
    private val order = ArrayList<String>()

    @After
    fun tearDown() {
        thread.quitSafely()
    }

    // Run action on dispatcher thread, then wait until operations of higher priority than IDLE have been dispatched.
    private fun onDispatcherThread(action: (Dispatcher) -> Unit) {
        val done = CountDownLatch(1)
        // The action runs as one dispatched operation, so everything it posts waits in the queue
        // together and is then ordered by priority rather than by posting time.
        this.thread.dispatcher.post {
            action(Dispatcher.current)
            Dispatcher.current.post(DispatcherPriority.IDLE) { done.countDown() }
        }
        // A false await fails the test instead of letting it hang when the marker never runs.
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }


    @Test
    fun operationsRunByPriority() {
        onDispatcherThread { dispatcher ->
            dispatcher.post(DispatcherPriority.IDLE) { order.add("idle") }
            dispatcher.post(DispatcherPriority.BACKGROUND) { order.add("background") }
            dispatcher.post { order.add("default-1") }
            dispatcher.post(DispatcherPriority.SEND) { order.add("send") }
            dispatcher.post { order.add("default-2") }
        }
        // SEND runs first although it is posted fourth, and the two default posts keep their
        // posting order.
        assertEquals(listOf("send", "default-1", "default-2", "background", "idle"), order)
    }


    @Test
    fun cancelledOperationsDoNotRun() {
        var results = listOf<Boolean>()
        onDispatcherThread { dispatcher ->
            val defaultId = dispatcher.post { order.add("default") }
            val renderId = dispatcher.post(DispatcherPriority.RENDER) { order.add("render") }
            dispatcher.post(DispatcherPriority.BACKGROUND) { order.add("background") }
            // The second cancel of defaultId returns false because that operation is already
            // cancelled.
            results = listOf(dispatcher.cancel(defaultId), dispatcher.cancel(renderId), dispatcher.cancel(defaultId))
        }
        assertEquals(listOf(true, true, false), results)
        assertEquals(listOf("background"), order)
    }


    @Test
    fun uniqueOperationRunsOnceForManySchedules() {
        var count = 0
        var isScheduled = false
        onDispatcherThread { dispatcher ->
            val operation = UniqueDispatcherOperation(dispatcher) { ++count }
            operation.schedule(DispatcherPriority.LAYOUT)
            operation.schedule(DispatcherPriority.LAYOUT)
            // This is read inside the action, before the operation has had a chance to run.
            isScheduled = operation.isScheduled
        }
        assertTrue(isScheduled)
        // A count of 1 shows that the second schedule added no extra run.
        assertEquals(1, count)
    }
}
