/*
 * Runs a thread with its own Looper and hands out the thread's Dispatcher for scheduling work, in
 * place of the Looper. start() blocks on startLock until run() has built the internal handler and
 * captured Dispatcher.current. After that, run() calls onStarted() and loops. When the loop ends,
 * onStopped() runs, the handler drops its owner and the dispatcher is shut down. quit() and
 * quitSafely() post a shutdown to the dispatcher instead of quitting the Looper directly.
 */
package com.ixlalor.base

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.threading.DispatcherPriority

/**
 * Extended [android.os.HandlerThread] class.
 */
@Suppress("Deprecation")
open class HandlerThread
/**
 * Initialize new HandlerThread instance.
 * @param name Thread name.
 * @param monitorThread True to monitor the thread by [ThreadMonitor].
 */
constructor(name: String, private val monitorThread: Boolean = false)
    : android.os.HandlerThread(name), ThreadDependentObject, HandlerObject, DispatcherObject {

    // Static.
    companion object {
        /**
         * Create new HandlerThread and start it.
         *
         * @param name Thread name.
         * @param monitorThread True to monitor the thread by [ThreadMonitor].
         */
        fun createAndStart(name: String, monitorThread: Boolean = false): HandlerThread {
            // start() returns only after run() has set up the handler, so the returned instance
            // already has its dispatcher captured.
            val instance = HandlerThread(name, monitorThread)
            instance.start()
            return instance
        }
    }

    // Internal class for handler.
    private class InternalHandler(owner: HandlerThread, looper: Looper) : Handler(looper) {

        /**
         * Nullable so that release() can cut the link back to the thread; after that, incoming
         * messages are dropped.
         */
        private var owner: HandlerThread? = owner;

        // Override methods.
        override fun handleMessage(msg: Message) {
            this.owner?.handleMessage(msg)
        }

        // Release.
        fun release() {
            this.owner = null
        }
    }

    // Fields.
    @JvmField
    protected val TAG: String = javaClass.simpleName.takeIf { !it.isBlank() } ?: "HandlerThread"
    private val startLock = Object()
    // Set by onStarted() only when monitoring is enabled; onStopped() closes it and resets it to
    // Handle.INVALID.
    private var threadMonitorHandle: Handle = Handle.INVALID

    // Internal fields.
    @Volatile
    private var handler: InternalHandler? = null
    @Volatile
    private var internalDispatcher: Dispatcher? = null

    // Check whether it is in dependency thread or not.
    override fun isDependencyThread(): Boolean {
        return (Thread.currentThread() == this)
    }

    // Called when thread started.
    @AccessOnDependencyThread
    protected open fun onStarted() {
        if (monitorThread)
            threadMonitorHandle = ThreadMonitor.startMonitorCurrentThread()
    }

    // Called when thread stopped.
    @AccessOnDependencyThread
    protected open fun onStopped() {
        threadMonitorHandle = threadMonitorHandle.close()
    }

    @Suppress("OverridingDeprecatedMember")
    override fun quit(): Boolean {
        // post() returns 0 when the shutdown could not be queued, which becomes false.
        return when (dispatcher.post({ dispatcher.shutdown() })) {
            0L -> false
            else -> true
        }
    }

    @Suppress("OverridingDeprecatedMember")
    override fun quitSafely(): Boolean {
        // Same as quit(), but the shutdown is posted at DispatcherPriority.IDLE instead of the
        // default priority.
        return when (dispatcher.post(DispatcherPriority.IDLE, { dispatcher.shutdown() })) {
            0L -> false
            else -> true
        }
    }

    // Entry point of thread.
    final override fun run() {
        try {
            // prepare looper
            Looper.prepare()

            // create handler
            synchronized(this.startLock) {
                val looper = Looper.myLooper() ?: throw RuntimeException("No Looper")
                this.handler = InternalHandler(this, looper)
                // Captured while running on this thread, so that other threads can read the
                // dispatcher through the getter.
                this.internalDispatcher = Dispatcher.current
                // Wakes the caller blocked in start().
                this.startLock.notifyAll()
            }

            // callback
            this.onStarted()

            // enter loop
            Log.d(TAG, "Enter message loop")
            Looper.loop()
        } finally {
            // release looper
            try {
                // Errors from onStopped() are logged, not rethrown, so that the cleanup below
                // still runs.
                this.onStopped()
            } catch (ex: Throwable) {
                Log.e(TAG, "Unhandled error occurred when stopping", ex)
            }

            // release handler
            synchronized(this.startLock) {
                this.handler?.let {
                    it.release()
                }
                // Also reached when Looper.prepare() or handler setup throws, and the notifyAll
                // below still wakes any waiter in start().
                this.dispatcher.shutdown()
                this.startLock.notifyAll()
            }
        }
    }

    @AccessOnDependencyThread
    @Deprecated(message = "Use Dispatcher instead.")
    protected open fun handleMessage(msg: Message) {
        // do nothing here
    }

    // Before run() stores the dispatcher, only the thread itself can get one (via
    // Dispatcher.current); any other thread gets a RuntimeException.
    override val dispatcher: Dispatcher
        get()= internalDispatcher ?: (if (isDependencyThread()) Dispatcher.current else throw RuntimeException("Cannot get Dispatcher"))

    @Deprecated(message = "Use Dispatcher instead.")
    override fun getHandler(): Handler? {
        return this.handler
    }

    @Deprecated(message = "Use Dispatcher instead.", replaceWith = ReplaceWith(expression = "getDispatcher()", imports = arrayOf()))
    // Always throws; callers must go through dispatcher.
    override fun getLooper(): Looper {
        // cannot get Looper here, use Dispatcher instead
        throw RuntimeException("Looper is not supported, use Dispatcher instead.")
    }

    override fun start() {
        // Fast path that returns without locking once run() has set handler.
        if (this.handler != null)
            return;

        // start thread
        synchronized(this.startLock) {
            // Checked again under the lock, since handler may have been set since the unlocked
            // check.
            if (this.handler == null) {
                Log.d(TAG, "start() - Start '" + name + "'")
                val elapsedMills = SystemClock.elapsedRealtime()
                super.start()
                // Gives up startLock while waiting, so run() can enter its synchronized block;
                // resumes after run() notifies.
                this.startLock.wait()
                Log.d(TAG, "start() - Take " + (SystemClock.elapsedRealtime() - elapsedMills) + " ms to start '" + name + "'")
            }
        }
    }
}
