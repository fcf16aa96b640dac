package com.ixlalor.threading

import android.util.Printer

/**
 * Operation in dispatcher. Only one instance of same operation can be scheduled at one time.
 *
 * @property dispatcher Dispatcher.
 * @property operation Operation to invoke later.
 */
class UniqueDispatcherOperation(private val dispatcher: Dispatcher = Dispatcher.current, private val operation: () -> Unit) {

    // Properties.
    @Volatile private var operationId: Long = 0
    /**
     * Volatile so the unlocked checks in cancel, schedule and isScheduled see the latest ID
     * written by another thread.
     */
    @Volatile private var loggingPrinter: Printer? = null

    // Private fields.
    private val operationEntry: () -> Unit = {
        synchronized(this@UniqueDispatcherOperation) {
            // The ID is cleared before the operation runs, so the operation can schedule itself
            // again. Otherwise schedule() would see the spent ID and not post.
            operationId = 0 }
        val printer = loggingPrinter
        printer?.let { it.println(">>>>> Run $operation") }
        operation()
        printer?.let { it.println("<<<<< Finish $operation") }
    }

    // Constructor.
    constructor(dispatcherObject: DispatcherObject, operation: () -> Unit) : this(dispatcherObject.dispatcher, operation)

    // Cancel scheduled operation.
    fun cancel() = cancel("Cancel")
    private fun cancel(operationName: String): Boolean {
        // Unlocked fast path. The ID is checked again under the lock because another thread may
        // clear it in between.
        if (operationId == 0L)
            return false
        synchronized(this) {

            // check operation ID
            if (operationId == 0L)
                return false

            // cancel operation
            loggingPrinter?.let { it.println("----- [$operationName] Cancel $operation, operation ID = ${operationId}") }
            dispatcher.cancel(operationId)
            // Zeroing after the dispatcher cancel keeps isScheduled() false from here on.
            operationId = 0L
            return true
        }
    }

    // Invoke immediately without scheduling.
    operator fun invoke(cancelScheduled: Boolean = true) = invoke("Invoke", cancelScheduled)
    private fun invoke(operationName: String, cancelScheduled: Boolean = true) {
        // Direct invocation is allowed only on the dispatcher's own thread; any other caller gets
        // an exception.
        if (!dispatcher.isCurrentThread)
            throw RuntimeException("Cross-thread invocation")
        if (cancelScheduled)
            cancel(operationName)
        val printer = loggingPrinter
        printer?.let { it.println(">>>>> [$operationName] Run $operation") }
        operation()
        printer?.let { it.println("<<<<< [$operationName] Finish $operation") }
    }

    // Invoke immediately only if already scheduled.
    fun invokeIfScheduled(): Boolean {
        synchronized(this) {
            // The lock stays held through the operation, so other threads calling schedule,
            // reschedule or cancel wait until it finishes.
            if (cancel("InvokeIfScheduled")) {
                invoke("InvokeIfScheduled", false)
                return true
            }
            return false
        }
    }

    // Check whether operation is scheduled.
    val isScheduled: Boolean
        get() = operationId != 0L

    // Schedule or reschedule operation.
    fun reschedule(delayMillis: Long = 0L) = reschedule(DispatcherPriority.DEFAULT, delayMillis)
    fun reschedule(priority: DispatcherPriority = DispatcherPriority.DEFAULT, delayMillis: Long = 0L): Boolean {
        synchronized(this) {

            // cancel previous scheduled operation
            val printer = loggingPrinter
            if (operationId != 0L) {
                printer?.println("----- [Reschedule] Cancel $operation, operation ID = ${operationId}")
                // The old post is cancelled first, so at most one entry stays pending.
                dispatcher.cancel(operationId)
            }

            // post new operation
            operationId = dispatcher.post(priority, delayMillis, operationEntry)
            printer?.println("+++++ [Reschedule] Post $operation, operation ID = ${operationId}, delay = ${delayMillis}")
            // A zero ID from post counts as not scheduled, so this returns false and isScheduled()
            // stays false.
            return operationId != 0L
        }
    }

    // Schedule operation only if it is not scheduled before.
    fun schedule(delayMillis: Long = 0L) = schedule(DispatcherPriority.DEFAULT, delayMillis)
    fun schedule(priority: DispatcherPriority = DispatcherPriority.DEFAULT, delayMillis: Long = 0L): Boolean {
        // Already pending: returns true and keeps the old delay and priority.
        if (operationId != 0L)
            return true
        synchronized(this) {
            if (operationId == 0L) {
                operationId = dispatcher.post(priority, delayMillis, operationEntry)
                loggingPrinter?.let { it.println("+++++ Post $operation, operation ID = ${operationId}, delay = ${delayMillis}") }
                return operationId != 0L
            }
        }
        // Reached when another thread scheduled between the unlocked check and the lock.
        return true
    }

    // Set a printer for logging purposes only.
    fun setLogging(printer: Printer?) {
        this.loggingPrinter = printer
    }
}
