package com.ixlalor.base

import android.os.Debug
import android.os.Handler
import android.os.Looper
import com.ixlalor.util.Feature
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Monitor of Java heap usage which reports memory pressure to listeners.
 */
object MemoryMonitor {

    /**
     * Listener of memory state.
     */
    interface OnMemoryStateChangedListener {
        /**
         * Called when memory pressure changes.
         * @param pressure Memory pressure: 0 for normal, 1 above warning threshold, 2 above high risk threshold, 3 above dangerous threshold.
         */
        fun onMemoryStateChanged(pressure: Int)
    }


    // Constants.
    private const val TAG = "MemoryMonitor"
    /**
     * Heap usage is sampled every 2000 ms, so pressure spikes shorter than that may go unnoticed.
     */
    private const val CHECK_INTERVAL_MILLIS = 2000L
    private val FEATURE_ENABLED = Feature.create("MemoryMonitor.Enabled")


    // Private fields.
    @Volatile
    private var heapDumpDirectory: File? = null
    /**
     * Guarded by its own monitor; notification works on a snapshot, so listeners may be added
     * during dispatch.
     */
    private val listeners = ArrayList<OnMemoryStateChangedListener>()
    @Volatile
    private var pressure = 0
    private var monitorThread: Thread? = null


    /**
     * Add listener of memory state.
     * @param listener Listener.
     */
    @JvmStatic
    fun addOnMemoryStateChangedListener(listener: OnMemoryStateChangedListener) {
        synchronized(this.listeners) {
            this.listeners.add(listener)
        }
    }


    /**
     * Dump Java heap to a new file in heap dump directory.
     * @param filePath Reference to receive path of dump file if heap has been dumped.
     * @return True if heap has been dumped.
     */
    @JvmStatic
    fun dumpHeap(filePath: Ref<String>): Boolean {
        val directory = this.heapDumpDirectory
        if (directory == null) {
            Log.e(TAG, "dumpHeap() - No heap dump directory")
            return false
        }
        return try {
            // The name has one-second resolution, so two dumps in the same second get the same
            // file name; Locale.US keeps the digits ASCII.
            val file = File(directory, "heap_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.hprof")
            Log.w(TAG, "dumpHeap() - Dump heap to ${file.absolutePath}")
            Debug.dumpHprofData(file.absolutePath)
            // The path is set only after a successful dump.
            filePath.set(file.absolutePath)
            true
        } catch (ex: Throwable) {
            Log.e(TAG, "dumpHeap() - Failed to dump heap", ex)
            false
        }
    }


    /**
     * Set directory to put heap dump files.
     * @param directory Directory.
     */
    @JvmStatic
    fun setHeapDumpDirectory(directory: File?) {
        this.heapDumpDirectory = directory
    }


    /**
     * Start monitoring if feature "MemoryMonitor.Enabled" is true. Listeners are called on the thread calling this method.
     * @param warnThreshold Heap usage in bytes for pressure 1.
     * @param highRiskThreshold Heap usage in bytes for pressure 2.
     * @param dangerousThreshold Heap usage in bytes for pressure 3.
     */
    @JvmStatic
    fun start(warnThreshold: Long, highRiskThreshold: Long, dangerousThreshold: Long) {
        // Checked before locking; when the feature is off, no thread starts and listeners are
        // never called.
        if (!FEATURE_ENABLED.isTrue)
            return
        synchronized(this) {
            // Starts at most once per process; later calls with other thresholds are ignored.
            if (this.monitorThread != null)
                return
            // The caller's looper, if any; a caller without a looper makes listeners run on the
            // monitor thread itself.
            val handler = Looper.myLooper()?.let { Handler(it) }
            Log.w(TAG, "start() - Thresholds: $warnThreshold, $highRiskThreshold, $dangerousThreshold")
            this.monitorThread = Thread({
                val runtime = Runtime.getRuntime()
                while (true) {
                    try {
                        Thread.sleep(CHECK_INTERVAL_MILLIS)
                    } catch (ex: InterruptedException) {
                        break
                    }
                    // Used heap is total allocated minus free; for example, 256 MB total and 56 MB
                    // free gives 200 MB.
                    val usage = runtime.totalMemory() - runtime.freeMemory()
                    // Tested from highest down, so thresholds should ascend; for example,
                    // 100/200/300 MB with usage 250 MB gives 2.
                    val pressure = when {
                        usage >= dangerousThreshold -> 3
                        usage >= highRiskThreshold -> 2
                        usage >= warnThreshold -> 1
                        else -> 0
                    }
                    // Listeners hear only changes of pressure, not every sample.
                    if (pressure == this.pressure)
                        continue
                    Log.w(TAG, "Memory pressure changed: ${this.pressure} -> $pressure, usage: $usage")
                    this.pressure = pressure
                    val notify = Runnable {
                        val listeners = synchronized(this.listeners) { this.listeners.toTypedArray() }
                        for (listener in listeners)
                            // This is the local value captured for this change, so a later sample
                            // cannot alter what this post reports.
                            listener.onMemoryStateChanged(pressure)
                    }
                    if (handler != null)
                        handler.post(notify)
                    else
                        notify.run()
                }
            }, TAG).also {
                // Daemon, so the loop never keeps the process alive; it ends only when interrupted
                // while sleeping.
                it.isDaemon = true
                it.start()
            }
        }
    }
}
