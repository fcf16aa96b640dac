/*
 * Runs callbacks on one Android looper thread in priority order, keeping them as operations in
 * per-priority doubly linked lists: a first-in first-out ready list and a delayed list sorted by
 * ready time. Posting links an operation and schedules a handler message. High priorities go to
 * the front of the looper queue, the default priority gets one ordinary message per post, and
 * lower priorities run from an idle handler while the queue is idle. A delayed check moves due
 * operations to their ready lists. Frames let the thread block and dispatch nested, while invoke
 * and waitFor let other threads block until an operation has run.
 */
package com.ixlalor.threading

import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import android.util.LogPrinter
import android.util.Printer
import com.ixlalor.base.BasicThreadDependentObject
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.Feature
import java.lang.reflect.InvocationTargetException
import java.util.HashSet
import java.util.Locale

/**
 * Priority based operation dispatcher bound to a looper thread.
 */
class Dispatcher private constructor(val thread: Thread = Thread.currentThread()) {

    /**
     * Frame for nested dispatching.
     */
    class Frame : BasicThreadDependentObject() {

        // Companion
        companion object {

            /**
             * Next frame ID.
             */
            @Volatile private var nextFrameId = 1
        }


        // Properties
        val id: String // Frame ID
        /**
         * Set once by pop() and never cleared; pushFrame() reads it after each dispatched callback
         * and before waiting, so a popped frame ends its loop and cannot be pushed again.
         */
        var isPopped: Boolean = false // Flag of whether frame is popped or not.
            private set


        /**
         * Initialize new Frame instance.
         */
        init {
            // The counter is volatile, but ++ is a read followed by a write, so the class-level
            // lock keeps two frames created at the same moment from getting the same number; IDs
            // run Frame-1, Frame-2 and so on.
            synchronized(Frame::class.java) {
                this.id = "Frame-${nextFrameId++}"
            }
        }


        /**
         * Pop frame.
         */
        fun pop() {
            // verify access
            this.verifyAccess()

            // check pop flag
            if (this.isPopped)
                // Popping twice does nothing, so the trace below is written only for the first
                // request.
                return
            // Only the flag is set and no waiter is woken; the frame's pushFrame() loop sees it
            // after its current dispatched callback returns, or before it next waits.
            this.isPopped = true

            // trace
            if (FEATURE_TRACE_FRAMES.isTrue) {
                Log.t(TAG, "pop() - Request popping $id")
                Log.printShortStackTrace(TAG)
            }
        }


        /**
         * Push frame into operation dispatching.
         */
        fun push() {
            // verify access
            this.verifyAccess()
            // A popped frame would leave pushFrame() at once, so pushing one is refused; otherwise
            // the frame is run by the calling thread's dispatcher taken from current.
            if (this.isPopped)
                throw IllegalStateException("Frame has been popped")

            // push to current dispatcher
            current.pushFrame(this)
        }
    }


    // Internal class
    private class Operation {
        /**
         * Uptime in milliseconds after which a delayed operation may move to its ready list; it is
         * 0 for operations posted without delay.
         */
        @Volatile
        var readyTime = 0L
        /**
         * previous and next link the operation into one ready or delayed list; dequeue and
         * recycling reset both to null.
         */
        @Volatile
        var previous: Operation? = null
        @Volatile
        var next: Operation? = null
        /**
         * Positive while queued, taken from nextOperationId; recycleOperation() resets it to 0,
         * which is how waitFor() and the corruption checks tell a finished operation from the one
         * they looked up.
         */
        @Volatile
        var id = 0L
        /**
         * Selects the list index through priority.index; dequeueReadyOperation(operation) relies
         * on it matching the index the operation was enqueued under.
         */
        @Volatile
        var priority = DispatcherPriority.DEFAULT
        /**
         * Cleared after the callback runs or is cancelled, so the dispatcher no longer holds the
         * closure or what it captured.
         */
        @Volatile
        var callback: (() -> Unit)? = null
        /**
         * Number of threads blocked in waitFor() on this operation's monitor; recycleOperation()
         * notifies only when it is above zero.
         */
        @Volatile
        var waitingCount = 0
        /**
         * Set only by cancel() for default-priority operations, which stay linked;
         * dispatchOperation() skips the callback and resets the flag before recycling.
         */
        @Volatile
        var isCancelled = false

        /**
         * Reads only the ID and the hash code, so any thread can use it for logs; e.g. ID 12 with
         * hash 0x1a2b gives [12][00001a2b].
         */
        @ThreadSafe
        val tag: String
            get() {
                val id = this.id
                val hash = String.format(Locale.US, "%08x", this.hashCode())
                return "[$id][$hash]"
            }
    }


    // Companion
    companion object {


        // Private members
        private val PRINT_OPERATION_USAGE_LOG = false
        /**
         * Priority indexes grow toward lower priority: 0 is dispatched first, IDLE's index is the
         * last slot of every per-priority array, and indexes below DEFAULT's count as high
         * priority.
         */
        private val LOWEST_PRIORITY_INDEX = DispatcherPriority.IDLE.index
        private val DEFAULT_PRIORITY_INDEX = DispatcherPriority.DEFAULT.index


        // Trace features.
        val FEATURE_TRACE_FRAMES = Feature.create("Tracing.Dispatcher.Frames")
        /**
         * When true, the list operations run consistency checks, and reportStateCorruption() dumps
         * the state and throws on the first broken link or zero ID.
         */
        val FEATURE_TRACE_STATE_CORRUPTION = Feature.create("Tracing.Dispatcher.StateCorruption")

        /**
         * Get current dispatcher for current thread.
         */
        @JvmStatic val current: Dispatcher
            get() {
                // Each thread gets its own Dispatcher the first time it reads this. The dispatcher
                // is created on that thread, so its handler, looper and TAG bind to it, and later
                // reads return the same instance.
                var dispatcher: Dispatcher? = currentDispatcher.get()
                if (dispatcher == null) {
                    dispatcher = Dispatcher()
                    currentDispatcher.set(dispatcher)
                }
                return dispatcher
            }

        // Private fields
        private val currentDispatcher = ThreadLocal<Dispatcher>()
        /**
         * Posted only to wake an idle message queue so the idle handler runs again; it does
         * nothing itself.
         */
        private val EMPTY_RUNNABLE = Runnable { }
    }


    // Private members
    private val checkDelayedOpRunnable = Runnable {
        // The recorded check time is cleared first so the scan below can schedule a new check;
        // scheduleCheckingDelayedOperations() posts one only when none is recorded or the new time
        // is earlier.
        synchronized(this.dispatchingStateLock) {
            this.checkDelayedOpTime = 0L
        }
        this.checkDelayedOperations()
    }
    /**
     * Head of one delayed list per priority index, sorted by readyTime ascending; there is no tail
     * pointer because insertion walks the list.
     */
    private val delayedOperations = arrayOfNulls<Operation?>(LOWEST_PRIORITY_INDEX + 1)
    /**
     * Each default-priority post puts one of these on the looper queue, and each run dispatches at
     * most one default operation.
     */
    private val dispatchDefaultOpRunnable = Runnable { this.dispatchDefaultOperations() }
    /**
     * The flag is cleared before dispatching, so a post made by a running high-priority callback
     * schedules another front-of-queue message instead of relying on this pass.
     */
    private val dispatchHighOpRunnable = Runnable {
        synchronized(this.dispatchingStateLock) {
            this.isHighOpDispatchingScheduled = false
        }
        this@Dispatcher.dispatchHighOperations()
    }
    /**
     * Guards checkDelayedOpTime and isHighOpDispatchingScheduled, the state that decides whether a
     * handler message must be posted.
     */
    private val dispatchingStateLock = Object()
    /**
     * Guards freeOperations and the link clearing in recycleOperation().
     */
    private val freeOperationsLock = Object()
    /**
     * If this is null, no idle handler is registered, so dispatchLowOperations() is never called
     * and low-priority operations run only from a pushed frame.
     */
    private val messageQueue: MessageQueue?
    private val messageQueueIdleHandler = MessageQueue.IdleHandler {
        // Returning true keeps the handler registered, so low-priority operations are drained each
        // time the looper goes idle.
        this.dispatchLowOperations()
        true
    }
    /**
     * Guards the ready and delayed lists, highestReadyPriorityIndex, activeFrameCount and the
     * shutdown flag checks; pushFrame() also waits on it for new posts.
     */
    private val operationQueueLock = Object()
    /**
     * Ready lists per priority index, first-in first-out: enqueue appends at the tail and dispatch
     * takes from the head.
     */
    private val readyOperationsHead = arrayOfNulls<Operation?>(LOWEST_PRIORITY_INDEX + 1)
    private val readyOperationsTail = arrayOfNulls<Operation?>(LOWEST_PRIORITY_INDEX + 1)
    /**
     * Number of pushFrame() loops running on the dispatcher thread; while it is above zero, a post
     * from another thread notifies operationQueueLock to wake the waiting loop.
     */
    @Volatile
    private var activeFrameCount = 0
    /**
     * Uptime at which checkDelayedOpRunnable is due, or 0 when none is posted.
     */
    @Volatile
    private var checkDelayedOpTime = 0L
    @Volatile
    private var dispatchingLoggingPrinter: Printer? = null
    /**
     * obtainOperation() takes from this when it is not null and creates a new Operation otherwise.
     */
    @Volatile
    private var freeOperations: Operation? = null
    /**
     * Lower bound on the smallest index holding a ready operation; LOWEST_PRIORITY_INDEX + 1 means
     * nothing is ready. Enqueue lowers it, and the dispatch loops raise it as they find lists
     * empty.
     */
    @Volatile
    private var highestReadyPriorityIndex = LOWEST_PRIORITY_INDEX + 1
    /**
     * True while dispatchHighOpRunnable is on the looper queue, so a burst of high-priority posts
     * adds only one front-of-queue message.
     */
    @Volatile
    private var isHighOpDispatchingScheduled = false
    /**
     * Starts at 1 so that 0 can mean no operation, a failed post or a recycled operation.
     */
    @Volatile
    private var nextOperationId = 1L
    @Volatile
    private var schedulingLoggingPrinter: Printer? = null


    // Private members
    private val TAG = "Dispatcher-" + Thread.currentThread().id


    /**
     * Handler of current dispatcher.
     */
    val handler: Handler


    /**
     * Check make sure dispatcher shutting down has been started.
     */
    @Volatile
    var isShutdownStarted = false
        private set


    /**
     * Check make sure dispatcher shutting down has been finished.
     * All resources has been released after shutting down process has been finished.
     */
    @Volatile
    var isShutdownFinished = false
        private set


    /**
     * Looper of current dispatcher.
     */
    @ThreadSafe
    val looper : Looper?


    /**
     * Initialize new Dispatcher instance for given thread.
     */
    init {
        // Looper.myQueue() is read in a try block, so a thread without a queue leaves messageQueue
        // null instead of failing here.
        this.messageQueue = try { Looper.myQueue() }
        catch (e: Throwable) {
            Log.e(this.TAG, "Failed to get message queue of thread '${Thread.currentThread().name}'")
            null
        }
        // Handler() binds to the calling thread's Looper, which is why instances are made through
        // current on the thread they serve; the no-argument constructor throws on a thread without
        // a Looper.
        this.handler = Handler()
        this.looper = Looper.myLooper()
        this.nextOperationId = 1
        // Registered once here; this idle handler is the only caller of dispatchLowOperations().
        this.messageQueue?.addIdleHandler(this.messageQueueIdleHandler)
    }


    /**
     * Cancel operation.
     */
    fun cancel(id: Long): Boolean {
        // check id
        if (id == 0L)
            // 0 is never a live ID, so it is rejected before scanning. The method returns true
            // only the first time a queued operation is cancelled, and false when the ID is
            // unknown, already cancelled or already dispatched.
            return false

        // The whole search runs under the queue lock, so the dispatcher thread cannot dequeue or
        // recycle the operation while it is being unlinked.
        synchronized(this.operationQueueLock) {
            // prepare
            val schedulingLoggingPrinter = this.schedulingLoggingPrinter

            // remove operation from delayed queue
            for (i in 0..LOWEST_PRIORITY_INDEX) {
                // Delayed lists are searched first and ready lists second, and the method returns
                // on the first operation with a matching ID.
                var operation = this.delayedOperations[i]
                while (operation != null) {
                    if (operation.id == id) {
                        if (!operation.isCancelled) {
                            schedulingLoggingPrinter?.println("----- [$TAG]${operation.tag} Cancel ${operation.callback}, ${operation.priority}")
                            // Non-default operations are unlinked and recycled at once.
                            // Default-priority ones stay queued with isCancelled set and no
                            // callback, and they are skipped and recycled when dispatched.
                            if (i != DEFAULT_PRIORITY_INDEX) {
                                // Walks forward from the match looking for the same object again,
                                // which would mean the list loops back on itself.
                                if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
                                    var dupOp: Operation? = operation.next
                                    while (dupOp != null) {
                                        if (dupOp == operation)
                                            this.reportStateCorruption("Duplicate ${operation.tag} with priority ${operation.priority} in delayed queue")
                                        dupOp = dupOp.next
                                    }
                                }
                                // The head slot has no previous link to update, so it is moved to
                                // the next operation directly; the two lines after splice the
                                // neighbours together whether or not it was the head.
                                if (this.delayedOperations[i] == operation)
                                    this.delayedOperations[i] = operation.next
                                operation.previous?.next = operation.next
                                operation.next?.previous = operation.previous
                                operation.callback = null
                                this.recycleOperation(operation)
                            }
                            else {              // Do not remove for default operation, just mark it as cancelled.
                                operation.isCancelled = true
                                operation.callback = null
                            }
                            return true
                        }
                        return false
                    }
                    operation = operation.next
                }
            }

            // remove operation from ready queue
            for (i in 0..LOWEST_PRIORITY_INDEX) {
                var operation = this.readyOperationsHead[i]
                while (operation != null) {
                    if (operation.id == id) {
                        if (!operation.isCancelled) {
                            schedulingLoggingPrinter?.println("----- [$TAG]${operation.tag} Cancel ${operation.callback}, ${operation.priority}")
                            if (i != DEFAULT_PRIORITY_INDEX) {
                                if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
                                    var dupOp: Operation? = operation.next
                                    while (dupOp != null) {
                                        if (dupOp == operation)
                                            this.reportStateCorruption("Duplicate ${operation.tag} with priority ${operation.priority} in ready queue")
                                        dupOp = dupOp.next
                                    }
                                }
                                // Uses the object-based overload, which also moves the tail
                                // pointer when the last ready operation of a list is cancelled.
                                this.dequeueReadyOperation(operation)
                                operation.callback = null
                                this.recycleOperation(operation)
                            }
                            else {              // Do not remove for default operation, just mark it as cancelled.
                                operation.isCancelled = true
                                operation.callback = null
                            }
                            return true
                        }
                        return false
                    }
                    operation = operation.next
                }
            }
        }

        return false
    }


    /**
     * Called to check delayed operations.
     */
    private fun checkDelayedOperations() {
        // get current time
        val uptime = SystemClock.uptimeMillis()

        // scan delayed queue
        val schedulingLoggingPrinter = this.schedulingLoggingPrinter
        // Earliest readyTime left in any delayed list after the scan, or 0 if all are empty; it
        // becomes the next check time.
        var nextReadyTime = 0L
        synchronized(this.operationQueueLock) {
            // check state
            if (this.isShutdownFinished)
                // After shutdown has finished the lists are cleared, and nothing may be moved or
                // rescheduled.
                return

            // move operation from delayed queue to ready queue
            for (i in LOWEST_PRIORITY_INDEX downTo 0) {
                while (true) {
                    val operation = this.delayedOperations[i] ?: break
                    if (operation.readyTime <= uptime) {
                        schedulingLoggingPrinter?.println("***** [$TAG]${operation.tag} Ready ${operation.callback}, ${operation.priority}")
                        // The head is detached by hand because the ready list uses the same
                        // previous/next fields; next is cleared before enqueueReadyOperation()
                        // links it again.
                        this.delayedOperations[i] = operation.next
                        operation.next?.previous = null
                        operation.next = null
                        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue && operation.previous !=  null)
                            this.reportStateCorruption("Unexpected previous operation reference in ${operation.tag}")
                        this.enqueueReadyOperation(i, operation)
                        // Each moved operation schedules its own dispatch, so moving several
                        // default-priority operations posts one handler message for each.
                        if (!this.scheduleDispatchingOperations(i))
                            Log.e(TAG, "checkDelayedOperations() - Failed to schedule")
                    }
                    else {
                        // Keeps the minimum across all priority lists; 0 means none has been
                        // recorded yet.
                        if (nextReadyTime <= 0L || nextReadyTime > operation.readyTime)
                            nextReadyTime = operation.readyTime
                        break
                    }
                }
            }
        }

        // schedule next processing
        this.scheduleCheckingDelayedOperations(nextReadyTime)
    }


    /**
     * Clear all pending operations.
     */
    private fun clearOperations() {
        // Only the heads and tails are reset; the dropped operations are neither recycled nor
        // dispatched. This is called on shutdown and when a handler post is refused.
        synchronized(this.operationQueueLock) {
            for (i in 0..LOWEST_PRIORITY_INDEX) {
                this.readyOperationsHead[i] = null
                this.readyOperationsTail[i] = null
                this.delayedOperations[i] = null
            }
        }
    }


    /**
     * Called by shutdown operation to complete shutting down process.
     */
    private fun completeShuttingDown() {
        // check state
        if (!this.isShutdownStarted || this.isShutdownFinished)
            // Runs only when a shutdown has started and not yet finished, so a second completion,
            // posted or called after the first, does nothing.
            return

        // notify
        Log.d(this.TAG, "completeShuttingDown()")

        // change flags
        synchronized(this.operationQueueLock) {
            // Set under the queue lock, the same lock under which post() and
            // checkDelayedOperations() test isShutdownFinished, so neither links anything once the
            // lists are about to be cleared.
            this.isShutdownFinished = true
            this.isShutdownStarted = false
        }

        // clear operations
        this.clearOperations()

        // quit looper
        Looper.myLooper()?.quit()
    }


    /**
     * Dequeue first operation from ready queue.
     */
    private fun dequeueReadyOperation(priorityIndex: Int): Operation? {
        // get operation
        val operation = this.readyOperationsHead[priorityIndex] ?: return null
        // Returns null for an empty list; otherwise it removes the head, which must have no
        // previous link.
        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
            if (operation.id == 0L)
                this.reportStateCorruption("ID of ${operation.tag} is 0")
            if (operation.previous != null)
                this.reportStateCorruption("Unexpected previous operation reference in ${operation.tag}")
            if (operation.next != null && operation.next?.id == 0L)
                this.reportStateCorruption("ID of ${operation.next?.tag} (next operation of ${operation.tag}) is 0")
        }

        // dequeue
        this.readyOperationsHead[priorityIndex] = operation.next
        // A one-item list becomes empty, so the tail must be dropped too, or the next enqueue
        // would link behind a detached operation.
        if (this.readyOperationsTail[priorityIndex] == operation)
            this.readyOperationsTail[priorityIndex] = null
        operation.next?.previous = null
        operation.next = null
        return operation
    }


    /**
     * Dequeue given operation from ready queue.
     */
    private fun dequeueReadyOperation(operation: Operation) {
        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
            if (operation.id == 0L)
                this.reportStateCorruption("ID of ${operation.tag} is 0")
            if (operation.previous != null && operation.previous?.id == 0L)
                this.reportStateCorruption("ID of ${operation.previous?.tag} (previous operation of ${operation.tag}) is 0")
            if (operation.next != null && operation.next?.id == 0L)
                this.reportStateCorruption("ID of ${operation.next?.tag} (next operation of ${operation.tag}) is 0")
            if (operation.previous == operation)
                this.reportStateCorruption("Self previous referencing in ${operation.tag} with priority ${operation.priority}")
            if (operation.next == operation)
                this.reportStateCorruption("Self next referencing in ${operation.tag} with priority ${operation.priority}")
        }

        // dequeue
        val priorityIndex = operation.priority.index
        if (this.readyOperationsHead[priorityIndex] == operation)
            this.readyOperationsHead[priorityIndex] = operation.next
        if (this.readyOperationsTail[priorityIndex] == operation)
            this.readyOperationsTail[priorityIndex] = operation.previous
        operation.previous?.next = operation.next
        operation.next?.previous = operation.previous
        // Links are cleared so the operation carries no stale pointers into recycling or a later
        // enqueue.
        operation.previous = null
        operation.next = null
    }


    /**
     * Dispatch operations with default priority.
     */
    private fun dispatchDefaultOperations() {
        // check high operation
        this.dispatchHighOperations()

        // dispatch operation
        var operation: Operation? = null
        // High-priority operations were drained just above; if one was posted while they ran, this
        // pass schedules high-priority dispatch and returns without taking a default operation.
        synchronized(this.operationQueueLock) {
            if (this.highestReadyPriorityIndex < DEFAULT_PRIORITY_INDEX) {      // re-schedule if there are high priority operations
                if (!this.scheduleDispatchingOperations(this.highestReadyPriorityIndex))
                    Log.e(TAG, "dispatchDefaultOperations() - Failed to schedule dispatching")
                return
            }
            // Exactly one default operation is taken per handler message, matching the one message
            // posted per default operation, so other looper messages can run between them.
            operation = this.dequeueReadyOperation(DEFAULT_PRIORITY_INDEX)
            // With no further default operation, the hint moves just past DEFAULT; that is still a
            // valid lower bound because the check above found no higher index ready.
            this.highestReadyPriorityIndex = if (this.readyOperationsHead[DEFAULT_PRIORITY_INDEX] != null) DEFAULT_PRIORITY_INDEX else DEFAULT_PRIORITY_INDEX + 1
        }
        // The callback runs outside the queue lock, so other threads can post while it runs, and
        // it may itself post, cancel or push a frame.
        operation?.let { this.dispatchOperation(it) }
    }


    /**
     * Dispatch operations with high priority.
     */
    private fun dispatchHighOperations(lowestPriorityIndex: Int = DEFAULT_PRIORITY_INDEX - 1) {
        // check whether has high operation ready or not
        synchronized(this.operationQueueLock) {
            // Quick exit when the hint says no index above DEFAULT holds a ready operation.
            if (this.highestReadyPriorityIndex >= DEFAULT_PRIORITY_INDEX)
                return
        }

        // dispatch operation
        var i = 0
        // The limit is capped below DEFAULT, so this method never dispatches default or lower
        // operations, even when asked for a larger index.
        val lowestIndex = Math.min(lowestPriorityIndex, DEFAULT_PRIORITY_INDEX - 1)
        while (i <= lowestIndex) {
            // One operation is taken per lock hold and dispatched unlocked, so callbacks may post
            // more work. If a callback posted above i, the scan restarts there: e.g. while at 3, a
            // post at 1 sets the hint to 1, i becomes 0, and the ++i below makes the next pass
            // start at 1.
            val operation = synchronized(this.operationQueueLock) {
                if (this.highestReadyPriorityIndex < i) {      // restart from highest ready priority
                    i = this.highestReadyPriorityIndex - 1
                    null
                }
                else {
                    val op = this.dequeueReadyOperation(i)
                    // An empty list at i raises the hint to i + 1, which is correct because the
                    // check above showed nothing ready before i.
                    this.highestReadyPriorityIndex = if (op != null) i else i + 1
                    op
                }
            }
            if (operation == null) {
                ++i
                continue
            }
            this.dispatchOperation(operation)
        }
    }


    /**
     * Dispatch operations with low priority.
     */
    private fun dispatchLowOperations() {
        // dispatch all low operations
        var i = DEFAULT_PRIORITY_INDEX
        // Walks the indexes after DEFAULT, from DEFAULT + 1 to LOWEST_PRIORITY_INDEX, taking one
        // operation at a time.
        while (++i <= LOWEST_PRIORITY_INDEX) {
            while (true) {
                // Stops as soon as the looper has messages again, so low-priority work only fills
                // idle time; the next idle call starts the walk over.
                if (this.messageQueue != null && !this.messageQueue.isIdle)
                    return
                val operation = synchronized(this.operationQueueLock) {
                    if (this.highestReadyPriorityIndex < i) {
                        // A ready operation at DEFAULT or above needs its handler message, so one
                        // is scheduled and this pass ends.
                        if (this.highestReadyPriorityIndex <= DEFAULT_PRIORITY_INDEX) {     // re-schedule if there are operations with higher priority
                            if (!this.scheduleDispatchingOperations(this.highestReadyPriorityIndex))
                                Log.e(this.TAG, "dispatchLowOperations() - Failed to schedule dispatching")
                            return
                        }
                        // A lower index, but still one after DEFAULT, became ready, so the walk
                        // restarts there; the break below and the ++i in the loop condition bring
                        // i back to the hint.
                        i = this.highestReadyPriorityIndex - 1
                        null
                    }
                    else {
                        val op = this.dequeueReadyOperation(i)
                        this.highestReadyPriorityIndex = if (op != null) i else i + 1
                        op
                    }
                }
                this.dispatchOperation(operation ?: break)
            }
        }
    }


    /**
     * Dispatch operation.
     */
    private fun dispatchOperation(operation: Operation) {
        // check ID
        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue && operation.id == 0L)
            // A zero ID means the operation was already recycled while still linked.
            this.reportStateCorruption("ID of ${operation.tag} is 0")

        // execute
        if (!operation.isCancelled) {
            // A cancelled operation skips this block and has its flag reset instead. Here the
            // printer and callback are read once, so the logs before and after refer to the same
            // values even if setDispatchingLogging() runs meanwhile.
            val dispatchingLoggingPrinter = this.dispatchingLoggingPrinter
            val callback = operation.callback
            dispatchingLoggingPrinter?.println(">>>>> [$TAG]${operation.tag} Dispatch $callback, ${operation.priority}")
            callback?.invoke()
            // Cleared only after the callback returns; the operation is then recycled, which
            // zeroes its ID and wakes waitFor() callers.
            operation.callback = null
            dispatchingLoggingPrinter?.println("<<<<< [$TAG]${operation.tag} Finish $callback")
        }
        else
            operation.isCancelled = false

        // recycle
        this.recycleOperation(operation)
    }


    /**
     * Dispatch operations.
     *
     * @param priority Lowest priority to dispatch.
     * @return Whether all operations has been dispatched or not.
     */
    fun dispatchOperations(priority: DispatcherPriority): Boolean {
        // check thread
        if (!this.isCurrentThread)
            // Only the dispatcher's own thread may drain its lists; any other caller gets a
            // RuntimeException.
            throw RuntimeException("Cross-thread operation")

        // dispatch
        if (priority.index <= DEFAULT_PRIORITY_INDEX) {
            // For any priority up to DEFAULT, this drains ready high-priority operations down to
            // the given index (dispatchHighOperations() caps it below DEFAULT) and returns true;
            // lower priorities dispatch nothing and return false.
            this.dispatchHighOperations(priority.index)
            return true
        }

        // cannot completely dispatch
        return false
    }


    /**
     * Dump information to printer.
     */
    @ThreadSafe
    fun dump(printer: Printer) {
        // basic information
        printer.println("==================== Dispatcher ====================")
        // Header values are read without the queue lock, so they may be slightly out of step with
        // the lists printed below.
        printer.println("Thread: ${this.thread.name} (${this.thread.id})")
        printer.println("Highest operation priority index: ${this.highestReadyPriorityIndex}")
        printer.println("Current up-time: ${SystemClock.uptimeMillis()}")
        printer.println("Delayed operation checking time: ${this.checkDelayedOpTime}")

        // ready queue
        val recordedOps = HashSet<Operation>()
        // Lists are printed under the queue lock so they cannot change mid-walk; the Printer calls
        // therefore run while the lock is held.
        synchronized(this.operationQueueLock) {
            printer.println("")
            printer.println("[Ready queue]")
            for (priority in DispatcherPriority.values()) {
                val priorityIndex = priority.index
                var operation = this.readyOperationsHead[priorityIndex]
                printer.println("  [$priority] H = ${operation?.tag}, T = ${this.readyOperationsTail[priorityIndex]?.tag}")
                while (operation != null) {
                    printer.println("    ${operation.tag} ${operation.callback}, P = ${operation.previous?.tag}, N = ${operation.next?.tag}")
                    if (!recordedOps.add(operation)) {
                        printer.println("    (Circular reference detected)")
                        break
                    }
                    operation = operation.next
                }
            }

            // delayed queue
            printer.println("")
            printer.println("[Delayed queue]")
            recordedOps.clear()
            for (priority in DispatcherPriority.values()) {
                val priorityIndex = priority.index
                var operation = this.delayedOperations[priorityIndex]
                printer.println("  [$priority] H = ${operation?.tag}")
                while (operation != null) {
                    printer.println("    ${operation.tag} ${operation.callback}, R = ${operation.readyTime}, P = ${operation.previous?.tag}, N = ${operation.next?.tag}")
                    if (!recordedOps.add(operation)) {
                        printer.println("    (Circular reference detected)")
                        break
                    }
                    operation = operation.next
                }
            }
        }

        // free operations
        synchronized(this.freeOperationsLock) {
            // The free list has its own lock and is walked the same way.
            printer.println("")
            printer.println("[Free queue]")
            recordedOps.clear()
            val freeOperations = this.freeOperations
            if (freeOperations != null) {
                var operation: Operation? = freeOperations
                while (operation != null) {
                    printer.println("  ${operation!!.tag}, P = ${operation!!.previous?.tag}, N = ${operation!!.next?.tag}")
                    if (!recordedOps.add(operation!!)) {
                        printer.println("  (Circular reference detected)")
                        break
                    }
                    operation = operation!!.next
                }
                if (freeOperations == null)
                    printer.println("  (Empty)")
            }
            else
                printer.println("  (Empty)")
        }

        // end
        printer.println("====================================================")
    }


    /**
     * Enqueue operation to delayed queue.
     */
    private fun enqueueDelayedOperation(priorityIndex: Int, operation: Operation) {
        // Callers hold operationQueueLock, and readyTime must already be set.
        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue && operation.id == 0L)
            this.reportStateCorruption("ID of ${operation.tag} is 0")
        // Inserts after every operation with an equal or earlier readyTime, so operations due at
        // the same time keep their posting order. E.g. a new 200 in a list holding 100, 200 and
        // 300 goes between the old 200 and 300, and a new 50 becomes the head.
        val head = this.delayedOperations[priorityIndex]
        when {
            head == null -> this.delayedOperations[priorityIndex] = operation
            else -> {
                val readyTime = operation.readyTime
                var op = head
                var tail: Operation? = null
                while (op != null && op.readyTime <= readyTime) {
                    tail = op
                    op = tail.next
                }
                when {
                    // tail is null when the new operation is due before the current head, so it
                    // becomes the new head.
                    tail == null -> {
                        this.delayedOperations[priorityIndex] = operation
                        operation.previous = null
                    }
                    else -> {
                        tail.next = operation
                        operation.previous = tail
                    }
                }
                // op is the first later operation, or null at the end of the list, and it is
                // linked back to the new one.
                operation.next = op
                op?.previous = operation
            }
        }
    }


    /**
     * Enqueue new pending operation.
     */
    private fun enqueueReadyOperation(priorityIndex: Int, operation: Operation) {
        // update operation and check state
        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
            // Called with operationQueueLock held, from post() and checkDelayedOperations().
            if (operation.id == 0L)
                this.reportStateCorruption("ID of ${operation.tag} with priority index $priorityIndex is 0")
            val op = this.readyOperationsTail[priorityIndex]
            if (op != null && op.id == 0L)
                this.reportStateCorruption("ID of previous operation ${operation.tag} with priority index $priorityIndex is 0")
        }

        // enqueue to ready list
        operation.previous = this.readyOperationsTail[priorityIndex]
        // Appends at the tail so each priority list stays first-in first-out; the head is set only
        // when the list was empty.
        operation.next = null
        this.readyOperationsTail[priorityIndex]?.next = operation
        this.readyOperationsTail[priorityIndex] = operation
        if (this.readyOperationsHead[priorityIndex] == null)
            this.readyOperationsHead[priorityIndex] = operation

        // update highest priority index
        if (priorityIndex < this.highestReadyPriorityIndex)
            // Lowering the hint keeps it a lower bound of the most urgent ready index, which is
            // where the dispatch loops start.
            this.highestReadyPriorityIndex = priorityIndex

        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
            if (operation.previous == operation)
                this.reportStateCorruption("Self previous referencing in ${operation.tag} with priority ${operation.priority}")
            if (operation.next == operation)
                this.reportStateCorruption("Self next referencing in ${operation.tag} with priority ${operation.priority}")
        }
    }


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    fun invoke(callback: Runnable): Boolean = this.invoke(DispatcherPriority.DEFAULT, -1L, callback)


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun invoke(noinline callback: () -> Unit): Boolean = this.invoke(DispatcherPriority.DEFAULT, -1L, callback)


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    fun invoke(timeoutMillis: Long, callback: Runnable): Boolean = this.invoke(DispatcherPriority.DEFAULT, timeoutMillis, callback)


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun invoke(timeoutMillis: Long, noinline callback: () -> Unit): Boolean = this.invoke(DispatcherPriority.DEFAULT, timeoutMillis, callback)


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    fun invoke(priority: DispatcherPriority, callback: Runnable): Boolean = this.invoke(priority, -1L, callback)


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun invoke(priority: DispatcherPriority, noinline callback: () -> Unit): Boolean = this.invoke(priority, -1L, callback)


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    fun invoke(priority: DispatcherPriority, timeoutMillis: Long, callback: Runnable): Boolean =
            this.invoke(priority, timeoutMillis, { callback.run() })


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    fun invoke(priority: DispatcherPriority, timeoutMillis: Long, callback: () -> Unit): Boolean {
        // execute in current thread directly
        if (this.isCurrentThread) {
            // On the dispatcher thread the callback runs at once, ignoring priority and timeout,
            // and any exception it throws reaches the caller unwrapped.
            callback.invoke()
            return true
        }

        // no need to wait
        if (timeoutMillis == 0L)
            // A zero timeout from another thread returns false without posting anything.
            return false

        // lock for waiting
        val lock = Object()
        // The lock is held from posting until wait() releases it, so the posted wrapper cannot run
        // and call notifyAll() before this thread is waiting.
        synchronized(lock) {
            // post to dispatcher thread
            var cancelled = false
            // These flags and cancelled are written and read under lock by both threads, which is
            // how the result crosses from the dispatcher thread to the waiter.
            var completed = false
            var error: Throwable? = null
            val id = this.post(priority, {
                // The first check skips taking the lock once the waiter has given up; the second
                // check, made under the lock, covers a timeout that happened while the wrapper was
                // waiting for the lock.
                if (cancelled)
                    return@post
                synchronized(lock) {
                    if (cancelled)
                        return@post
                    try {
                        callback.invoke()
                    }
                    catch (e: Throwable) {
                        // The exception is stored rather than thrown on the dispatcher thread; the
                        // waiter rethrows it wrapped in InvocationTargetException.
                        error = e
                    }
                    finally {
                        // Set in finally so the waiter is woken even when the callback throws.
                        completed = true
                        lock.notifyAll()
                    }
                }
            })
            // 0 means post() failed or the dispatcher has shut down, so there is nothing to wait
            // for.
            if (id == 0L)
                return false

            // wait for finish
            if (timeoutMillis < 0)
                // A negative timeout waits until the wrapper notifies; a positive one waits at
                // most that many milliseconds, e.g. 200 gives up after 200 ms.
                lock.wait()
            else
                lock.wait(timeoutMillis)

            // complete
            if (completed) {
                // completed means the callback ran: a stored exception is rethrown wrapped, and
                // otherwise the result is true.
                if (error != null)
                    throw InvocationTargetException(error)
                return true
            }

            // cancel
            cancelled = true
            // After a timeout, cancelled was set under the lock, so a wrapper that runs later
            // returns without calling the callback; cancel() also unlinks the operation, or marks
            // it cancelled, if it is still queued.
            this.cancel(id)
            return false
        }
    }


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TRet> invoke(arg1: TArg1, noinline callback: (TArg1) -> TRet): Boolean =
            this.invoke(DispatcherPriority.DEFAULT, -1L, {
                // The argument is captured in a no-argument lambda, and the callback's return
                // value is discarded; the other argument overloads follow the same pattern.
                callback.invoke(arg1)
            })


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TRet> invoke(timeoutMillis: Long, arg1: TArg1, noinline callback: (TArg1) -> TRet): Boolean =
            this.invoke(DispatcherPriority.DEFAULT, timeoutMillis, {
                callback.invoke(arg1)
            })


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TRet> invoke(priority: DispatcherPriority, arg1: TArg1, noinline callback: (TArg1) -> TRet): Boolean =
            this.invoke(priority, -1L, arg1, callback)


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TRet> invoke(priority: DispatcherPriority, timeoutMillis: Long, arg1: TArg1, noinline callback: (TArg1) -> TRet): Boolean =
            this.invoke(priority, timeoutMillis, {
                callback.invoke(arg1)
            })


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TRet> invoke(arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Boolean =
            this.invoke(DispatcherPriority.DEFAULT, -1L, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TRet> invoke(timeoutMillis: Long, arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Boolean =
            this.invoke(DispatcherPriority.DEFAULT, timeoutMillis, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TRet> invoke(priority: DispatcherPriority, arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Boolean =
            this.invoke(priority, -1L, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TRet> invoke(priority: DispatcherPriority, timeoutMillis: Long, arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Boolean =
            this.invoke(priority, timeoutMillis, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TArg3, TRet> invoke(arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Boolean =
            this.invoke(DispatcherPriority.DEFAULT, -1L, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Invoke operation with default priority.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TArg3, TRet> invoke(timeoutMillis: Long, arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Boolean =
            this.invoke(DispatcherPriority.DEFAULT, timeoutMillis, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TArg3, TRet> invoke(priority: DispatcherPriority, arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Boolean =
            this.invoke(priority, -1L, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Invoke operation.
     */
    @Throws(InterruptedException::class, InvocationTargetException::class)
    inline fun <TArg1, TArg2, TArg3, TRet> invoke(priority: DispatcherPriority, timeoutMillis: Long, arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Boolean =
            this.invoke(priority, timeoutMillis, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Check whether current thread is associated with dispatcher or not.
     */
    val isCurrentThread: Boolean
        get() = this.thread == Thread.currentThread()


    /**
     * Obtain free operation.
     */
    private fun obtainOperation(priority: DispatcherPriority): Dispatcher.Operation {
        // May run on any posting thread; the free-list lock covers taking a spare operation, and
        // the ID is drawn under the dispatcher's own monitor.
        synchronized(this.freeOperationsLock) {
            // get operation
            val operation: Dispatcher.Operation
            val freeOp = this.freeOperations
            if (freeOp != null) {
                operation = freeOp
                // The spare is unlinked from the free list so it carries no next link into the
                // queue it joins.
                this.freeOperations = freeOp.next
                freeOp.next = null

                if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
                    if (freeOp.id != 0L)
                        this.reportStateCorruption("Unexpected ID of ${freeOp.tag} when reusing operation")
                    if (freeOp.previous != null)
                        this.reportStateCorruption("Unexpected previous operation reference in ${freeOp.tag}")
                }
            }
            else
                operation = Dispatcher.Operation()

            // setup operation
            operation.priority = priority
            // nextOperationId is volatile, but ++ is not atomic, so the monitor keeps concurrent
            // posts from sharing an ID; each call uses up a new ID even if the post later fails.
            synchronized(this) {
                operation.id = this.nextOperationId++
            }
            return operation
        }
    }


    /**
     * Post operation with default priority.
     */
    inline fun post(noinline callback: () -> Unit): Long = this.post(DispatcherPriority.DEFAULT, 0L, callback)


    /**
     * Post operation with default priority.
     */
    fun post(callback: Runnable): Long = this.post(DispatcherPriority.DEFAULT, 0L, callback)


    /**
     * Post operation with default priority.
     */
    inline fun post(delayMillis: Long, noinline callback: () -> Unit): Long = this.post(DispatcherPriority.DEFAULT, delayMillis, callback)


    /**
     * Post operation with default priority.
     */
    fun post(delayMillis: Long, callback: Runnable): Long = this.post(DispatcherPriority.DEFAULT, delayMillis, callback)


    /**
     * Post operation with given priority.
     */
    inline fun post(priority: DispatcherPriority, noinline callback: () -> Unit): Long =
            this.post(priority, 0L, callback)


    /**
     * Post operation with given priority.
     */
    fun post(priority: DispatcherPriority, callback: Runnable): Long =
            this.post(priority, 0L, callback)


    /**
     * Post operation.
     * @return ID of operation.
     */
    fun post(priority: DispatcherPriority, delayMillis: Long, callback: Runnable) =
            this.post(priority, delayMillis, { callback.run() })


    /**
     * Post operation.
     * @return ID of operation.
     */
    fun post(priority: DispatcherPriority, delayMillis: Long, callback: () -> Unit): Long {
        // create operation
        val operation = this.obtainOperation(priority)
        // The callback is stored before the operation is linked, so the dispatcher thread never
        // sees a queued operation without it.
        operation.callback = callback
        // readyTime is absolute uptime: a 500 ms delay posted at uptime 10000 gives 10500, while
        // zero or negative delays post immediately with readyTime 0.
        operation.readyTime = if (delayMillis <= 0) 0 else SystemClock.uptimeMillis() + delayMillis
        // The ID is read now because, once queued, the operation may run and be recycled, which
        // resets operation.id to 0.
        val operationId = operation.id

        // post operation
        val schedulingLoggingPrinter = this.schedulingLoggingPrinter
        val priorityIndex = priority.index
        if (delayMillis <= 0) {
            schedulingLoggingPrinter?.println("+++++ [$TAG]${operation.tag} Post $callback, $priority")
            synchronized(this.operationQueueLock) {
                // check state
                if (this.isShutdownFinished) {
                    // Checked under the queue lock, the same lock under which
                    // completeShuttingDown() sets the flag, so no operation is linked after the
                    // lists are cleared; the result is 0.
                    Log.w(this.TAG, "post() - Dispatcher has been shut down")
                    return 0
                }

                // enqueue operation
                this.enqueueReadyOperation(priorityIndex, operation)
                // A pushFrame() loop on the dispatcher thread may be waiting on this lock; posts
                // made from that same thread need no wake-up because it is not waiting.
                if (this.activeFrameCount > 0 && !this.isCurrentThread)
                    this.operationQueueLock.notifyAll()
            }
            // Scheduling happens after the lock is released; if it fails, all queues have been
            // cleared and 0 is returned.
            if (!this.scheduleDispatchingOperations(priorityIndex)) {
                Log.e(TAG, "post() - Failed to post")
                return 0
            }
        }
        else {
            schedulingLoggingPrinter?.println("+++++ [$TAG]${operation.tag} Post $callback, $priority, ${delayMillis}ms")
            synchronized(this.operationQueueLock) {
                // check state
                if (this.isShutdownFinished) {
                    Log.w(this.TAG, "post() - Dispatcher has been shut down")
                    return 0
                }

                // enqueue operation
                this.enqueueDelayedOperation(priorityIndex, operation)
                if (this.activeFrameCount > 0 && !this.isCurrentThread)
                    this.operationQueueLock.notifyAll()
            }
            // The check time comes from a fresh uptime read, so it can be slightly later than
            // readyTime; checkDelayedOperations() compares against readyTime itself.
            if (!this.scheduleCheckingDelayedOperations(SystemClock.uptimeMillis() + delayMillis)) {
                Log.e(TAG, "post() - Failed to post")
                return 0
            }
        }

        // complete
        return operationId
    }


    /**
     * Post operation with default priority.
     */
    inline fun <TArg1, TRet> post(arg1: TArg1, noinline callback: (TArg1) -> TRet): Long =
            this.post(DispatcherPriority.DEFAULT, 0L, {
                callback.invoke(arg1)
            })


    /**
     * Post operation with default priority.
     */
    inline fun <TArg1, TRet> post(delayMillis: Long, arg1: TArg1, noinline callback: (TArg1) -> TRet): Long =
            this.post(DispatcherPriority.DEFAULT, delayMillis, {
                callback.invoke(arg1)
            })


    /**
     * Post operation with given priority.
     */
    inline fun <TArg1, TRet> post(priority: DispatcherPriority, arg1: TArg1, noinline callback: (TArg1) -> TRet): Long =
            this.post(priority, 0L, {
                callback.invoke(arg1)
            })


    /**
     * Post operation with given priority.
     */
    inline fun <TArg1, TRet> post(priority: DispatcherPriority, delayMillis: Long, arg1: TArg1, noinline callback: (TArg1) -> TRet): Long =
            this.post(priority, delayMillis, {
                callback.invoke(arg1)
            })


    /**
     * Post operation with default priority.
     */
    inline fun <TArg1, TArg2, TRet> post(arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Long =
            this.post(DispatcherPriority.DEFAULT, 0L, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Post operation with default priority.
     */
    inline fun <TArg1, TArg2, TRet> post(delayMillis: Long, arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Long =
            this.post(DispatcherPriority.DEFAULT, delayMillis, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Post operation with given priority.
     */
    inline fun <TArg1, TArg2, TRet> post(priority: DispatcherPriority, arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Long =
            this.post(priority, 0L, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Post operation with given priority.
     */
    inline fun <TArg1, TArg2, TRet> post(priority: DispatcherPriority, delayMillis: Long, arg1: TArg1, arg2: TArg2, noinline callback: (TArg1, TArg2) -> TRet): Long =
            this.post(priority, delayMillis, {
                callback.invoke(arg1, arg2)
            })


    /**
     * Post operation with default priority.
     */
    inline fun <TArg1, TArg2, TArg3, TRet> post(arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Long =
            this.post(DispatcherPriority.DEFAULT, 0L, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Post operation with default priority.
     */
    inline fun <TArg1, TArg2, TArg3, TRet> post(delayMillis: Long, arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Long =
            this.post(DispatcherPriority.DEFAULT, delayMillis, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Post operation with given priority.
     */
    inline fun <TArg1, TArg2, TArg3, TRet> post(priority: DispatcherPriority, arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Long =
            this.post(priority, 0L, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Post operation with given priority.
     */
    inline fun <TArg1, TArg2, TArg3, TRet> post(priority: DispatcherPriority, delayMillis: Long, arg1: TArg1, arg2: TArg2, arg3: TArg3, noinline callback: (TArg1, TArg2, TArg3) -> TRet): Long =
            this.post(priority, delayMillis, {
                callback.invoke(arg1, arg2, arg3)
            })


    /**
     * Block current thread and dispatch operations until given frame is popped.
     */
    private fun pushFrame(frame: Frame) {
        // check state
        if (this.isShutdownStarted || this.isShutdownFinished) {
            // A frame pushed during or after shutdown returns at once without dispatching
            // anything.
            if (FEATURE_TRACE_FRAMES.isTrue)
                Log.w(this.TAG, "pushFrame() - Dispatcher is shutting down, cancel pushing ${frame.id}")
            else
                Log.w(this.TAG, "pushFrame() - Dispatcher is shutting down")
            return
        }

        // increase frame count
        synchronized(this.operationQueueLock) {
            // Counted under the queue lock so that post() calls from other threads know to notify
            // the waiting loop below.
            ++this.activeFrameCount
            if (FEATURE_TRACE_FRAMES.isTrue) {
                Log.t(this.TAG, "pushFrame() - Push ${frame.id}, active frame count: ${this.activeFrameCount}")
                Log.printShortStackTrace(this.TAG)
            }
        }

        // The finally block restores the count even if a callback throws out of the loop.
        try {
            // dispatch operations
            while (true) {
                // Choosing the next operation happens entirely under the queue lock, and the inner
                // loop repeats until an operation is found, the frame is popped or shutdown
                // begins.
                val operation = synchronized(this.operationQueueLock) {
                    var op: Operation? = null
                    while (true) {
                        // check delayed operations
                        this.checkDelayedOperations()

                        // dequeue operation
                        if (this.highestReadyPriorityIndex <= LOWEST_PRIORITY_INDEX) {
                            // Delayed operations are checked first so that due ones can be taken
                            // in this pass; lists are then scanned from the hint, and each empty
                            // list raises the hint, stopping at LOWEST_PRIORITY_INDEX. E.g. with
                            // the hint at 2, lists 2 and 3 empty and one operation ready at 4, the
                            // hint ends at 4 and that operation is taken.
                            for (i in this.highestReadyPriorityIndex..LOWEST_PRIORITY_INDEX) {
                                op = this.dequeueReadyOperation(i)
                                if (op != null || this.highestReadyPriorityIndex == LOWEST_PRIORITY_INDEX)
                                    break
                                ++this.highestReadyPriorityIndex
                            }
                        }
                        if (op != null)
                            break

                        // wait for new operations
                        if (!this.isShutdownStarted && !this.isShutdownFinished) {
                            if (!frame.isPopped) {
                                try {
                                    // With a delayed check pending, the wait ends at its due time
                                    // (at least 1 ms), so delayed operations become ready even
                                    // without a post; otherwise it waits for post() to notify.
                                    // wait() releases the lock so other threads can post
                                    // meanwhile.
                                    if (this.checkDelayedOpTime > 0)
                                        this.operationQueueLock.wait(Math.max(1, this.checkDelayedOpTime - SystemClock.uptimeMillis()))
                                    else
                                        this.operationQueueLock.wait()
                                }
                                catch (e: InterruptedException) {
                                    // ignore exception
                                }
                                // An interrupt or a wake-up just loops back to check delayed and
                                // ready operations again.
                                continue
                            }
                            // A popped frame with nothing ready ends the loop with no operation.
                            break
                        }
                        else {
                            Log.w(this.TAG, "pushFrame() - Dispatcher is shutting down")
                            break
                        }
                    }
                    op
                }

                // dispatch
                this.dispatchOperation(operation ?: break)

                // check state
                if (this.isShutdownStarted || this.isShutdownFinished) {
                    // A shutdown started by the callback that just ran ends the frame before the
                    // next operation.
                    Log.w(this.TAG, "pushFrame() - Dispatcher is shutting down")
                    break
                }

                // check popped flag
                if (frame.isPopped)
                    // A pop() made from inside a dispatched callback is seen here, right after
                    // that callback returns.
                    break
            }
        }
        finally {
            synchronized(this.operationQueueLock) {
                // decrease frame count
                --this.activeFrameCount
                if (FEATURE_TRACE_FRAMES.isTrue)
                    Log.t(this.TAG, "pushFrame() - Pop ${frame.id}, active frame count: ${this.activeFrameCount}")
            }
        }
    }


    /**
     * Recycle operation.
     */
    private fun recycleOperation(operation: Operation) {
        // check state
        if (FEATURE_TRACE_STATE_CORRUPTION.isTrue) {
            // With tracing on, every list is scanned to make sure the operation was unlinked
            // before it is recycled.
            synchronized(this.operationQueueLock) {
                // check ready operations
                for (i in 0..LOWEST_PRIORITY_INDEX) {
                    var op = this.readyOperationsHead[i]
                    while (op != null) {
                        if (op == operation)
                            this.reportStateCorruption("Operation ${operation.tag} is still in ready queue with priority index $i")
                        op = op.next
                    }
                }

                // check delayed operations
                for (i in 0..LOWEST_PRIORITY_INDEX) {
                    var op = this.delayedOperations[i]
                    while (op != null) {
                        if (op == operation)
                            this.reportStateCorruption("Operation ${operation.tag} is still in delayed queue with priority index $i")
                        op = op.next
                    }
                }
            }
        }

        // recycle operation
        synchronized(operation) {
            // waitFor() waits on this operation's monitor; setting id to 0 under the monitor is
            // what those waiters test to learn that the operation finished.
            if (operation.waitingCount > 0) {
                this.dispatchingLoggingPrinter?.println("{{{{{ [$TAG]${operation.tag} Notify ${operation.waitingCount} waiting thread(s)")
                operation.id = 0
                operation.waitingCount = 0
                (operation as Object).notifyAll()
            }
            else
                operation.id = 0
        }
        // Links are cleared so a recycled operation points into no list.
        synchronized(this.freeOperationsLock) {
            operation.previous = null
            operation.next = null
        }
    }


    /**
     * Report corruption of internal state.
     */
    @ThreadSafe
    private fun reportStateCorruption(message: String) {
        // Logs the message, dumps the whole state at error level, and then throws so the corrupted
        // lists are not used further.
        Log.e(this.TAG, message)
        this.dump(LogPrinter(android.util.Log.ERROR, this.TAG))
        throw RuntimeException("Internal state corruption detected: $message")
    }


    /**
     * Schedule processing delayed operations.
     */
    private fun scheduleCheckingDelayedOperations(checkTime: Long): Boolean {
        synchronized(this.dispatchingStateLock) {
            // check state
            if (checkTime <= 0)
                // A time of 0 or less means no delayed operation remains, so nothing is posted and
                // the call counts as successful.
                return true

            // check current checking time
            val schedulingLoggingPrinter = this.schedulingLoggingPrinter
            synchronized(this.dispatchingStateLock) {
                // Only an earlier time, or having no pending check, replaces the posted runnable.
                // With a check due at 1500, a request for 1200 removes it and posts again, while
                // 1800 leaves it, because the 1500 check reschedules for any later work.
                if (checkTime < this.checkDelayedOpTime || this.checkDelayedOpTime <= 0) {
                    if (this.checkDelayedOpTime > 0)
                        this.handler.removeCallbacks(this.checkDelayedOpRunnable)
                    val uptime = SystemClock.uptimeMillis()
                    // A time already past gives a delay of 0, so the check runs as soon as the
                    // looper reaches it.
                    val delay = Math.max(0, checkTime - uptime)
                    if (this.handler.postDelayed(this.checkDelayedOpRunnable, delay)) {
                        schedulingLoggingPrinter?.println("***** [$TAG] Check delayed operations $delay ms later")
                        this.checkDelayedOpTime = uptime + delay
                    }
                    else {
                        // If the handler refuses the message, checkDelayedOpTime keeps its
                        // previous value and false is returned.
                        Log.e(this.TAG, "scheduleCheckingDelayedOperations() - Failed to schedule")
                        return false
                    }
                }
            }
        }
        return true
    }


    /**
     * Schedule dispatching pending operations.
     */
    private fun scheduleDispatchingOperations(priorityIndex: Int): Boolean {
        // post operation to dispatcher thread message queue
        if (priorityIndex == DEFAULT_PRIORITY_INDEX) {
            // Default operations get one ordinary message each, so they run in order with the
            // looper's other messages.
            if (!this.handler.post(this.dispatchDefaultOpRunnable)) {
                Log.e(TAG, "scheduleDispatchingOperations() - Failed to schedule")
                // A refused post clears every queue, dropping all pending operations, and false is
                // returned to the caller.
                this.clearOperations()
                return false
            }
        }
        // post operation to front of dispatcher thread message queue
        else if (priorityIndex < DEFAULT_PRIORITY_INDEX) {
            synchronized(this.dispatchingStateLock) {
                if (!this.isHighOpDispatchingScheduled) {
                    // High-priority operations jump ahead of every queued message, and only one
                    // such message is kept pending at a time.
                    if (!this.handler.postAtFrontOfQueue(this.dispatchHighOpRunnable)) {
                        Log.e(TAG, "scheduleDispatchingOperations() - Failed to schedule")
                        this.clearOperations()
                        return false
                    }
                    this.isHighOpDispatchingScheduled = true
                }
            }
        }
        // wake up idle message queue so the idle handler runs
        else if (this.messageQueue != null && this.messageQueue.isIdle) {
            // Lower priorities need no message of their own. If the queue is idle, an empty
            // message is posted so the looper wakes and the idle handler runs again after it; a
            // busy queue reaches idle by itself.
            if (!this.handler.post(EMPTY_RUNNABLE)) {
                Log.e(TAG, "scheduleDispatchingOperations() - Failed to schedule")
                this.clearOperations()
                return false
            }
        }

        // complete
        return true
    }


    /**
     * Enable/Disable logging for dispatching.
     *
     * @param printer Printer for logging.
     */
    fun setDispatchingLogging(printer: Printer?) {
        // Passing null turns logging off; the printer is read once per dispatch, so a change
        // applies from the next operation.
        this.dispatchingLoggingPrinter = printer
    }


    /**
     * Enable/Disable logging for scheduling.
     *
     * @param printer Printer for logging.
     */
    fun setSchedulingLogging(printer: Printer?) {
        // Null turns scheduling logs off, and because the field is volatile, any thread can switch
        // it.
        this.schedulingLoggingPrinter = printer
    }


    /**
     * Start shutting down dispatcher.
     */
    fun shutdown(priority: DispatcherPriority): Boolean {
        // check state
        if (this.isShutdownStarted || this.isShutdownFinished)
            // Repeated calls, or calls after shutdown has finished, report success without posting
            // again.
            return true

        // notify
        Log.w(this.TAG, "shutdown() - Priority: $priority")

        // shut down
        this.isShutdownStarted = true
        // Completion runs as an ordinary operation at the given priority, so work queued ahead of
        // it still runs; until then pushFrame() refuses new frames and ends running ones.
        if (this.post(priority, this::completeShuttingDown) == 0L) {
            Log.e(this.TAG, "shutdown() - Failed to start process")
            return false
        }
        return true
    }


    /**
     * Immediately shutdown dispatcher.
     * Must be called in dispatcher thread.
     *
     * @return True if the shutdown process is started successfully, False otherwise.
     */
    fun shutdown(): Boolean {
        // check thread
        if (!this.isCurrentThread)
            // Only the dispatcher thread may finish shutdown in place, because
            // completeShuttingDown() quits the calling thread's looper.
            return false

        // check state
        if (this.isShutdownFinished)
            return false

        // shut down
        Log.w(this.TAG, "shutdown()")
        // The started flag must be set first, because completeShuttingDown() does nothing unless a
        // shutdown has started.
        this.isShutdownStarted = true
        this.completeShuttingDown()
        return true
    }


    /**
     * Block current thread and wait for operation.
     * If the thread is the same as dispatcher associated, it will dispatch given operation directly.
     *
     * @param operationId ID of operation.
     * @param timeoutMillis Timeout.
     * @return Whether waiting is finished properly or not.
     */
    @Throws(InterruptedException::class)
    fun waitFor(operationId: Long, timeoutMillis: Long = -1): Boolean {
        // find operation
        val isCurrentThread = this.isCurrentThread
        // The lookup runs under the queue lock, over the ready lists first and then the delayed
        // ones; on the dispatcher thread a ready match is unlinked at once so it can be run here.
        val operation = synchronized(this.operationQueueLock) {
            var op: Operation? = null
            loop@for (i in 0..LOWEST_PRIORITY_INDEX) {
                op = this.readyOperationsHead[i]
                while (op != null) {
                    if (op.id == operationId) {
                        if (isCurrentThread)
                            this.dequeueReadyOperation(op)
                        break@loop
                    }
                    op = op.next
                }
            }
            if (op == null) {
                delayedLoop@for (i in 0..LOWEST_PRIORITY_INDEX) {
                    op = this.delayedOperations[i]
                    while (op != null) {
                        if (op.id == operationId) {
                            if (isCurrentThread)
                                // On its own thread a delayed operation cannot be waited for,
                                // because blocking would stop the thread that has to run it, so
                                // false is returned.
                                return false
                            break@delayedLoop
                        }
                        op = op.next
                    }
                }
            }
            op
        }

        // dispatch in current thread
        return if (operation != null) {
            if (isCurrentThread) {
                this.dispatchingLoggingPrinter?.println("}}}}} [$TAG]${operation.tag} Wait in same thread, dispatch directly")
                // Runs the operation now, ahead of its priority, and recycles it.
                this.dispatchOperation(operation)
                true
            }
            else synchronized(operation) {
                // The queue lock was released after the lookup, so the operation may have run
                // since; a changed ID means it has finished and true is returned.
                if (operation.id != operationId) // has been recycled
                    return true
                if (timeoutMillis == 0L) // no need to wait
                    return false
                // The count tells recycleOperation() to notify. It is raised under the operation's
                // monitor, the same one recycling uses, so a notification cannot fall between this
                // check and wait().
                ++operation.waitingCount
                try {
                    if (timeoutMillis > 0) {
                        this.dispatchingLoggingPrinter?.println("}}}}} [$TAG]${operation.tag} Wait for $timeoutMillis ms")
                        (operation as Object).wait(timeoutMillis)
                    }
                    else {
                        this.dispatchingLoggingPrinter?.println("}}}}} [$TAG]${operation.tag} Wait")
                        (operation as Object).wait()
                    }
                    // True when recycling reset the ID, and false when the wait timed out with the
                    // operation still pending.
                    operation.id != operationId
                }
                finally {
                    // On a timeout the waiter removes itself from the count; after a notify,
                    // recycling has already reset the count to 0.
                    if (operation.id == operationId)
                        --operation.waitingCount
                }
            }
        }
        else // operation not found
            false
    }
}
