/*
 * Detects stalled looper threads. A daemon thread started by prepare() wakes every check interval,
 * copies the registered threads, logs a warning with a stack trace for any thread whose last
 * response is older than the threshold, and posts a ping to each thread's handler. Running the
 * ping on the looper refreshes the response time. Threads are registered by
 * startMonitorCurrentThread(), and no checks run until prepare() has been called.
 */
package com.ixlalor.base

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Monitor which reports looper threads not responding for a while.
 */
object ThreadMonitor {

    // Constants.
    private const val TAG = "ThreadMonitor"
    private const val CHECK_INTERVAL_MILLIS = 3000L
    /**
     * Worked example: a thread that answers a ping at 0 s and then blocks is not reported at the 3
     * s check (3 < 5), but is reported at 6 s, so detection takes 5 to 8 s.
     */
    private const val NOT_RESPONDING_THRESHOLD_MILLIS = 5000L


    // Monitored thread.
    private class MonitoredThread(val thread: Thread, looper: Looper) {
        val handler = Handler(looper)
        /**
         * Starts at registration time, so a new thread gets a full threshold before it can be
         * reported.
         */
        @Volatile var lastResponseTime = SystemClock.uptimeMillis()
        /**
         * Limits a stall to one report, and the ping clears it so a later stall is reported again.
         */
        @Volatile var isReported = false
        val pingRunnable = Runnable {
            this.lastResponseTime = SystemClock.uptimeMillis()
            this.isReported = false
        }
    }


    // Private fields.
    private val monitoredThreads = ArrayList<MonitoredThread>()
    private var monitorThread: Thread? = null


    // Check monitored threads.
    private fun checkThreads() {
        // The copy lets the loop log and post without holding the list lock.
        val threads = synchronized(this.monitoredThreads) { this.monitoredThreads.toTypedArray() }
        val time = SystemClock.uptimeMillis()
        for (monitoredThread in threads) {
            if (!monitoredThread.isReported && time - monitoredThread.lastResponseTime >= NOT_RESPONDING_THRESHOLD_MILLIS) {
                monitoredThread.isReported = true
                Log.w(TAG, "checkThreads() - Thread '${monitoredThread.thread.name}' has not responded for ${time - monitoredThread.lastResponseTime} ms")
                for (element in monitoredThread.thread.stackTrace)
                    Log.w(TAG, "  -> ${Log.formatStackTraceElement(element)}")
            }
            // A ping is posted even to reported threads, so recovery resets their state.
            monitoredThread.handler.post(monitoredThread.pingRunnable)
        }
    }


    /**
     * Prepare monitor, start monitoring thread if it is not started yet.
     */
    @JvmStatic
    fun prepare() {
        // The lock ensures concurrent calls start only one monitor thread.
        synchronized(this) {
            if (this.monitorThread != null)
                return
            this.monitorThread = Thread({
                while (true) {
                    try {
                        Thread.sleep(CHECK_INTERVAL_MILLIS)
                    } catch (ex: InterruptedException) {
                        break
                    }
                    this.checkThreads()
                }
            }, TAG).also {
                // As a daemon, the monitor thread does not keep the process alive.
                it.isDaemon = true
                it.start()
            }
        }
    }


    /**
     * Start monitoring current thread, which must be a looper thread.
     * @return Handle to stop monitoring, or [Handle.INVALID] if current thread has no looper.
     */
    @JvmStatic
    fun startMonitorCurrentThread(): Handle {
        val looper = Looper.myLooper()
        if (looper == null) {
            Log.e(TAG, "startMonitorCurrentThread() - No looper on thread '${Thread.currentThread().name}'")
            return Handle.INVALID
        }
        val monitoredThread = MonitoredThread(Thread.currentThread(), looper)
        synchronized(this.monitoredThreads) {
            this.monitoredThreads.add(monitoredThread)
        }
        return SimpleHandle("MonitorThread") { _: Handle ->
            synchronized(this.monitoredThreads) {
                this.monitoredThreads.remove(monitoredThread)
            }
        }
    }
}
