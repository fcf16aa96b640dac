package com.ixlalor.util

import android.util.Printer
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherPriority
import java.util.ArrayDeque

/**
 * Queue which designed to transfer objects with type [T] between threads.
 * Some states or data of objects can only be modified in same threads
 * where the objects be consumed and released,
 * we can only get objects from [acquireReadyObject]
 * and set these objects back by [releaseReadyObject].
 */
abstract class ReusableObjectQueue<T>
/**
 * Create queue with maximum capacity.
 * @param capacity Maximum capacity. [onCreateObject] will not be called for producer if reach this limit.
 */
constructor(val capacity: Int) {

    companion object {
        // Empty action.
        private val EMPTY_ACTION = {}

        // Next queue ID.
        @Volatile
        private var nextId = 1L
    }


    /**
     * Listener on any object freed in queue.
     * The events should not be fired if queue has been released.
     */
    interface OnObjectFreedListener<T> {
        /**
         * Called when any object is freed.
         * @param queue Source queue.
         */
        fun onObjectFreed(queue: ReusableObjectQueue<T>): Unit
    }


    /**
     * Listener on getting object ready for [acquireReadyObject].
     * The events should not be fired if queue has been released.
     */
    interface OnObjectReadyListener<T> {
        /**
         * Called when any object is ready.
         * @param queue Source queue.
         */
        fun onObjectReady(queue: ReusableObjectQueue<T>): Unit
    }


    // Private fields.
    @Volatile
    private var consumerObjectCount = 0
    @Volatile
    private var isReleased = false
    @Volatile
    private var loggingPrinter: Printer? = null
    private val lock = Object()
    @Volatile
    private var onObjectFreedListener: OnObjectFreedListener<T>? = null
    @Volatile
    private var onObjectFreedListenerDispatcher: Dispatcher? = null
    @Volatile
    private var onObjectFreedListenerPriority: DispatcherPriority = DispatcherPriority.DEFAULT
    @Volatile
    private var onObjectReadyListener: OnObjectReadyListener<T>? = null
    @Volatile
    private var onObjectReadyListenerDispatcher: Dispatcher? = null
    @Volatile
    private var onObjectReadyListenerPriority: DispatcherPriority = DispatcherPriority.DEFAULT
    private val freeQueue = ArrayDeque<T>(capacity)
    private val readyQueue = ArrayDeque<T>(capacity)
    @Volatile
    private var producerObjectCount = 0
    private val tag = synchronized(ReusableObjectQueue::class.java) { "ReusableObjectQueue-${nextId++}" }
    private var notifyObjectFreedOperation: () -> Unit = EMPTY_ACTION
    private var notifyObjectReadyOperation: () -> Unit = EMPTY_ACTION


    /**
     * Get and remove last ready object from queue.
     * @return Last ready object with type [T].
     */
    @ThreadSafe
    fun acquireLastReadyObject(): T? = synchronized(this.lock) {
        // release
        if (this.isReleased) {
            Log.e(this.tag, "acquireLastReadyObject() - Queue has been released")
            return null
        }

        // check state
        if (this.readyQueue.isEmpty()) {
            this.loggingPrinter?.println("[$this] +++++ No ready object")
            return null
        }

        // get last ready object
        var object1 = this.readyQueue.pollFirst()
        var releaseCount = 0
        while (!this.readyQueue.isEmpty()) {
            ++releaseCount
            this.onResetObject(object1)
            this.freeQueue.addLast(object1)
            this.notifyObjectFreed()
            this.lock.notify()
            object1 = this.readyQueue.pollFirst()
        }

        // update count
        ++this.consumerObjectCount

        // logging
        this.loggingPrinter?.also {
            if (releaseCount > 0) {
                it.println("[$this] +++++ Release $releaseCount object(s) directly, ${this.freeQueue.size} free object(s)")
            }
            it.println("[$this] +++++ Acquire ready object, ${this.readyQueue.size} remains, ${this.consumerObjectCount} object(s) consumed")
        }

        // complete
        return object1
    }


    /**
     * Get and remove first ready object from queue.
     * @return First ready object with type [T].
     */
    @ThreadSafe
    fun acquireReadyObject(): T? = synchronized(this.lock) {
        // release
        if (this.isReleased) {
            Log.e(this.tag, "acquireReadyObject() - Queue has been released")
            return null
        }

        // check state
        if (this.readyQueue.isEmpty()) {
            this.loggingPrinter?.println("[$this] +++++ No ready object")
            return null
        }

        // get first ready object
        val obj = this.readyQueue.pollFirst()

        // increase count
        ++this.consumerObjectCount

        // logging
        this.loggingPrinter?.println("[$this] +++++ Acquire ready object, ${this.readyQueue.size} remains, ${this.consumerObjectCount} object(s) consumed")

        // complete
        return obj
    }


    /**
     * Get count of objects which are active in this queue.
     */
    @ThreadSafe
    private val activeObjectCount
        get() = this.freeQueue.size + this.readyQueue.size + this.consumerObjectCount + this.producerObjectCount


    /**
     * Get and remove first free object from queue.
     * This method should be called in producer thread only.
     * @param timeoutMillis Maximum time to wait in milliseconds, 0 to return immediately or negative to wait until an object is freed.
     * @return First free object with type [T].
     */
    @ThreadSafe
    fun dequeueFreeObject(timeoutMillis: Long = 0): T? = synchronized(this.lock) {
        // release
        if (this.isReleased) {
            Log.e(this.tag, "dequeueFreeObject() - Queue has been released")
            return null
        }

        // check state
        var object1 = this.freeQueue.pollFirst()
        if (object1 != null) {
            this.loggingPrinter?.println("[$this] <<<<< Dequeue free object, ${this.freeQueue.size} remains")
            ++this.producerObjectCount
            return object1
        }
        // New objects are only made while the total stays under capacity. After that, producers
        // must reuse freed objects.
        if (this.activeObjectCount < this.capacity) {
            this.loggingPrinter?.println("[$this] <<<<< Create free object, total ${this.activeObjectCount} active object(s)")
            ++this.producerObjectCount
            return this.onCreateObject()
        }
        if (timeoutMillis == 0L) {
            this.loggingPrinter?.println("[$this] <<<<< No free object")
            return null
        }

        // wait
        if (timeoutMillis < 0L) {
            // The loop handles spurious wakeups and wakeups where another producer took the object
            // first. It also stops once release() runs.
            while (object1 == null) {
                this.lock.wait()
                if (this.isReleased)
                    break
                object1 = this.freeQueue.pollFirst()
            }
        } else {
            // A timed wait is tried once. A spurious or lost wakeup can return null before the
            // timeout ends.
            this.lock.wait(timeoutMillis)
            object1 = this.freeQueue.pollFirst()
        }

        // check state
        if (this.isReleased) {
            Log.w(this.tag, "dequeueFreeObject() - Queue has been released")
            return null
        }
        if (object1 == null) {
            this.loggingPrinter?.println("[$this] <<<<< No free object in $timeoutMillis ms")
            return null
        }

        // logging
        this.loggingPrinter?.println("[$this] <<<<< Dequeue free object, ${this.freeQueue.size} remains")

        // increase count
        ++this.producerObjectCount

        // complete
        return object1
    }


    /**
     * Add ready object to queue.
     * @param obj Object to enqueue.
     * @return Whether object enqueued or not.
     */
    @ThreadSafe
    fun enqueueReadyObject(obj: T): Boolean = synchronized(this.lock) {
        // release
        if (this.isReleased) {
            Log.e(this.tag, "enqueueReadyObject() - Queue has been released")
            return false
        }

        // verify object
        if (!this.onVerifyObject(obj)) {
            Log.e(this.tag, "enqueueReadyObject() - Invalid object")
            return false
        }

        // check capacity
        if (this.activeObjectCount > this.capacity) {
            Log.e(this.tag, "enqueueReadyObject() - Queue is full: ${this.capacity}")
            return false
        }

        // enqueue
        this.readyQueue.addLast(obj)

        // decrease count
        --this.producerObjectCount

        // logging
        this.loggingPrinter?.println("[$this] >>>>> Enqueue ready object, ${this.readyQueue.size} object(s) ready, ${this.producerObjectCount} object(s) producing")

        // notify
        this.notifyObjectReady()

        // complete
        return true
    }


    /**
     * Called to notify any object in free queue.
     */
    @ThreadSafe
    private fun notifyObjectFreed() {
        this.onObjectFreedListener?.also {
            // With a dispatcher, the callback is posted through the prepared operation. Otherwise
            // it runs right away on the calling thread while still holding the lock.
            this.onObjectFreedListenerDispatcher?.also {
                it.post(this.onObjectFreedListenerPriority, this.notifyObjectFreedOperation)
            } ?: run {
                it.onObjectFreed(this)
            }
        }
    }


    /**
     * Called to notify any object in ready queue.
     */
    @ThreadSafe
    private fun notifyObjectReady() {
        this.onObjectReadyListener?.also {
            this.onObjectReadyListenerDispatcher?.also {
                it.post(this.onObjectReadyListenerPriority, this.notifyObjectReadyOperation)
            } ?: run {
                it.onObjectReady(this)
            }
        }
    }


    /**
     * Called to create queued object.
     * @return Created object.
     */
    @ThreadSafe
    protected abstract fun onCreateObject(): T


    /**
     * Called to verify queued object before enqueue or release.
     * @param obj Object to verify.
     * @return Whether verification succeeded or not.
     */
    @ThreadSafe
    protected abstract fun onVerifyObject(obj: T): Boolean


    /**
     * Called to reset state of object before release.
     * @param obj Object to reset.
     */
    @ThreadSafe
    protected open fun onResetObject(obj: T): Unit {}


    /**
     * Release all internal resource and listeners.
     */
    @ThreadSafe
    fun release(): Unit = synchronized(this.lock) {
        if (this.isReleased)
            return
        // The counts are zeroed and both queues emptied. Objects still held by producers or
        // consumers are forgotten, and any later enqueue or release is rejected by the isReleased
        // check.
        this.isReleased = true
        this.consumerObjectCount = 0
        this.producerObjectCount = 0
        this.loggingPrinter?.println("[$this] Release")
        this.readyQueue.forEach {
            this.onResetObject(it)
        }
        this.readyQueue.clear()
        this.freeQueue.clear()
        this.onObjectFreedListener = null
        this.onObjectFreedListenerDispatcher = null
        this.onObjectReadyListener = null
        this.onObjectReadyListenerDispatcher = null
        this.loggingPrinter = null
        // Wakes every producer blocked in dequeueFreeObject so each one sees the release and
        // returns null.
        this.lock.notifyAll()
    }


    /**
     * Return object which get from [acquireReadyObject] to queue.
     * @param obj Object which get from [acquireReadyObject].
     */
    @ThreadSafe
    fun releaseReadyObject(obj: T): Unit = synchronized(this.lock) {
        // release
        if (this.isReleased) {
            Log.e(this.tag, "releaseReadyObject() - Queue has been released")
            return
        }

        // verify object
        if (!this.onVerifyObject(obj)) {
            Log.e(this.tag, "releaseReadyObject() - Invalid object")
            return
        }

        // check capacity
        if (this.activeObjectCount > this.capacity) {
            Log.e(this.tag, "releaseReadyObject() - Queue is full: ${this.capacity}")
            return
        }

        // release
        this.onResetObject(obj)
        this.freeQueue.addLast(obj)

        // decrease count
        --this.consumerObjectCount

        // notify
        this.notifyObjectFreed()

        // logging
        this.loggingPrinter?.println("[$this] ----- Release ready object, ${this.freeQueue.size} free object(s), ${this.consumerObjectCount} object(s) consumed")

        // wake up waiting threads
        this.lock.notify()
    }


    /**
     * Set logging output.
     * @param printer Printer to print log, or Null to stop logging.
     */
    @ThreadSafe
    fun setLogging(printer: Printer?): Unit = synchronized(this.lock) {
        if (this.isReleased)
            return
        this.loggingPrinter = printer
    }


    /**
     * Set listener on any object freed in queue.
     * @param listener Listener to set or remove (Null).
     * @param dispatcher [Dispatcher] to post notification or Null to send notification in current thread.
     * @param priority Priority of notification operation.
     */
    @ThreadSafe
    fun setOnObjectFreedListener(listener: OnObjectFreedListener<T>?, dispatcher: Dispatcher?, priority: DispatcherPriority = DispatcherPriority.DEFAULT): Unit = synchronized(this.lock) {
        if (this.isReleased)
            return
        this.onObjectFreedListener = listener
        this.onObjectFreedListenerDispatcher = dispatcher
        this.onObjectFreedListenerPriority = priority
        // The lambda is built once here so each notification posts the same object rather than
        // making a new closure.
        this.notifyObjectFreedOperation = if (listener != null) {
            { listener.onObjectFreed(this) }
        } else {
            EMPTY_ACTION
        }
    }


    /**
     * Set listener on any object ready in queue.
     * @param listener Listener to set or remove (Null).
     * @param dispatcher [Dispatcher] to post notification or Null to send notification in current thread.
     * @param priority Priority of notification operation.
     */
    @ThreadSafe
    fun setOnObjectReadyListener(listener: OnObjectReadyListener<T>?, dispatcher: Dispatcher?, priority: DispatcherPriority = DispatcherPriority.DEFAULT): Unit = synchronized(this.lock) {
        if (this.isReleased)
            return
        this.onObjectReadyListener = listener
        this.onObjectReadyListenerDispatcher = dispatcher
        this.onObjectReadyListenerPriority = priority
        this.notifyObjectReadyOperation = if (listener != null) {
            { listener.onObjectReady(this) }
        } else {
            EMPTY_ACTION
        }
    }


    // Get internal tag.
    override fun toString(): String = this.tag
}
