/*
 * Builds one memory report for the current process in a single diagnose block, taking a
 * Debug.MemoryInfo from ActivityManager and checking each memory area in turn against fixed size
 * limits. An area under its limit is logged at debug level. An area over its limit is raised as a
 * symptom, and the highest tiers use error level. A Java heap at or above 95% also dumps the heap
 * and, at the very end, runs the thread leakage check. The total, totalPrivate and totalShared
 * variables are reused by each section, so every section must assign them before logging.
 */
package com.ixlalor.camera.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Process
import android.util.Log

import com.ixlalor.base.MemoryMonitor
import com.ixlalor.base.SimpleRef
import com.ixlalor.diagnostics.diagnose
import com.ixlalor.interop.IONMemory
import com.ixlalor.io.FileUtils
import com.ixlalor.util.AnonymousNativeBufferPool

import java.util.Locale

/**
 * Diagnose memory usage of the process this [Context] runs in.
 * @param message Message to describe first.
 */
@JvmName("diagnoseContextMemoryUsage")
fun Context.diagnoseMemoryUsage(message: String? = null) = diagnoseMemoryUsage(this, message)


/**
 * Diagnose memory usage.
 */
fun diagnoseMemoryUsage(context: Context, message: String? = null) {
    diagnose(null, "Memory") {
        // check argument
        if (message?.isNotBlank() == true) {
            // A null, empty or all-whitespace message is skipped, because the null-safe check then
            // gives null or false rather than true.
            describe(Log.DEBUG, message)
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // get memory info of this process, or an empty one if unavailable
        val info = activityManager.getProcessMemoryInfo(intArrayOf(Process.myPid())).let { results ->
            (if (results != null && results.isNotEmpty()) results[0] else null) ?: Debug.MemoryInfo()
        }

        // check total memory usage
        var total = info.totalPss * 1024L
        // Debug.MemoryInfo reports sizes in kilobytes, so each value is scaled by 1024 to bytes
        // before it is passed to getFileSizeDescription.
        var totalPrivate = info.totalPrivateDirty * 1024L
        var totalShared = info.totalSharedDirty * 1024L
        // When the lookup returned nothing, the fallback is a freshly built MemoryInfo with zero
        // PSS, so this branch also covers a failed lookup.
        if (total <= 0) {
            describe("Unable to get total memory usage.")
        }
        else when {
            // Tiers are tested from the highest down and the first match wins, so 600 MiB fails
            // the 768 MiB test and falls into the 512 MiB warning tier.
            total >= 768L * 1024L * 1024L ->
                printSymptom(Log.ERROR, "Large total memory usage.").apply {
                    describe(Log.ERROR, "[Total]")
                    describe(Log.ERROR, "  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe(Log.ERROR, "  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe(Log.ERROR, "  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
            total >= 512L * 1024L * 1024L ->
                printSymptom("Large total memory usage.").apply {
                    describe("[Total]")
                    describe("  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe("  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe("  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
            else ->
                describe(Log.DEBUG, "[Total]").apply {
                    describe(Log.DEBUG, "  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe(Log.DEBUG, "  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe(Log.DEBUG, "  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
        }

        // check Java memory usage
        var mayHaveMemoryLeak = false
        Runtime.getRuntime().let { runtime ->
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val usedMemory = totalMemory - runtime.freeMemory()
            // The ratio is a percentage of maxMemory, the heap ceiling, not of the currently
            // reserved totalMemory. For example, max 512 MiB with 480 MiB used gives 93.75, which
            // hits the 90 tier but not the 95 tier.
            val usageRatio = (usedMemory * 100.0f) / maxMemory
            when {
                usageRatio >= 95 -> {
                    printSymptom(Log.ERROR, "Java heap is almost full.").apply {
                        describe(Log.ERROR, "[Java memory]")
                        describe(Log.ERROR, "  Max: ${FileUtils.getFileSizeDescription(maxMemory)}")
                        describe(Log.ERROR, "  Total: ${FileUtils.getFileSizeDescription(totalMemory)}")
                        describe(Log.ERROR, "  Using: ${FileUtils.getFileSizeDescription(usedMemory)} (${String.format(Locale.US, "%.2f", usageRatio)}%)")
                    }
                    // dumpHeap fills this reference with the dump file name and returns whether
                    // the dump succeeded, so the name is read only on the success path.
                    val dumpFileName = SimpleRef<String>()
                    describe("Start dumping Java heap...")
                    if (MemoryMonitor.dumpHeap(dumpFileName))
                        describe("Java heap dumped to ${dumpFileName.get()}.")
                    else
                        describe(Log.ERROR, "Failed to dump Java heap, please check error log from MemoryMonitor.")
                    // This flag is set only in the 95% branch and decides whether the thread
                    // leakage check runs after all sections.
                    mayHaveMemoryLeak = true
                }
                usageRatio >= 90 ->
                    printSymptom("Large memory usage in Java heap.").apply {
                        describe("[Java memory]")
                        describe("  Max: ${FileUtils.getFileSizeDescription(maxMemory)}")
                        describe("  Total: ${FileUtils.getFileSizeDescription(totalMemory)}")
                        describe("  Using: ${FileUtils.getFileSizeDescription(usedMemory)} (${String.format(Locale.US, "%.2f", usageRatio)}%)")
                    }
                else ->
                    describe(Log.DEBUG, "[Java memory]").apply {
                        describe(Log.DEBUG, "  Max: ${FileUtils.getFileSizeDescription(maxMemory)}")
                        describe(Log.DEBUG, "  Total: ${FileUtils.getFileSizeDescription(totalMemory)}")
                        describe(Log.DEBUG, "  Using: ${FileUtils.getFileSizeDescription(usedMemory)} (${String.format(Locale.US, "%.2f", usageRatio)}%)")
                    }
            }
        }

        // check native memory usage
        total = info.nativePss * 1024L
        // The native section uses the same 768 MiB and 512 MiB tiers as the process total, but
        // reads native PSS and dirty pages.
        totalPrivate = info.nativePrivateDirty * 1024L
        totalShared = info.nativeSharedDirty * 1024L
        if (total <= 0L) {
            describe("Unable to get native memory usage.")
        }
        else when {
            total >= 768L * 1024L * 1024L ->
                printSymptom(Log.ERROR, "Large memory usage in native heap.").apply {
                    describe(Log.ERROR, "[Native memory]")
                    describe(Log.ERROR, "  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe(Log.ERROR, "  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe(Log.ERROR, "  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
            total >= 512L * 1024L * 1024L ->
                printSymptom("Large memory usage in native heap.").apply {
                    describe("[Native memory]")
                    describe("  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe("  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe("  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
            else ->
                describe(Log.DEBUG, "[Native memory]").apply {
                    describe(Log.DEBUG, "  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe(Log.DEBUG, "  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe(Log.DEBUG, "  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
        }

        // check anonymous native buffer usage
        val trackingSize = AnonymousNativeBufferPool.trackingSize
        // Used size is everything the pool tracks minus what it still holds free.
        val trackingUsedSize = trackingSize - AnonymousNativeBufferPool.trackingFreeSize
        val usageRatio = (trackingUsedSize * 100.0f) / trackingSize
        when {
            // Only the tracked size is compared here, against a single 512 MiB warning tier with
            // no error level.
            trackingSize >= 512L * 1024L * 1024L ->
                printSymptom("Large anonymous native buffers allocated, may be caused by memory leakage.").apply {
                    describe("[Anonymous native buffer]")
                    describe("  Total: ${FileUtils.getFileSizeDescription(trackingSize)}")
                    describe("  Using: ${FileUtils.getFileSizeDescription(trackingUsedSize)}")
                }
            else ->
                describe(Log.DEBUG, "[Anonymous native buffer]").apply {
                    describe(Log.DEBUG, "  Total: ${FileUtils.getFileSizeDescription(trackingSize)}")
                    describe(Log.DEBUG, "  Using: ${FileUtils.getFileSizeDescription(trackingUsedSize)}")
                }
        }
        // This check is separate from the size tiers and flags a pool of at least 100 MiB that is
        // mostly idle. For example, 200 MiB tracked with 15 MiB used gives 7.5%, which is
        // reported.
        if (usageRatio <= 10 && trackingSize >= 100 * 1024 * 1024)
            printSymptom("Usage ratio of anonymous native buffers is low: ${String.format(Locale.US, "%.2f", usageRatio)}%")

        // check ION memory usage
        if (IONMemory.isAllocationTracingEnabled) {
            // ION sizes are read only while allocation tracing is enabled. Here totalPrivate holds
            // the mapped size, and only the allocated size is compared with the 300 MiB limit.
            total = IONMemory.totalAllocated
            totalPrivate = IONMemory.totalMapped
            when {
                total >= 300L * 1024L * 1024L ->
                    printSymptom("Large ION memory usage.").apply {
                        describe("[ION memory]")
                        describe("  Allocated: ${FileUtils.getFileSizeDescription(total)}")
                        describe("  Mapped: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    }
                else ->
                    describe(Log.DEBUG, "[ION memory]").apply {
                        describe(Log.DEBUG, "  Allocated: ${FileUtils.getFileSizeDescription(total)}")
                        describe(Log.DEBUG, "  Mapped: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    }
            }
        }
        else {
            describe("Unable to get ION memory usage.")
        }

        // check graphics memory usage
        total = (info.memoryStats["summary.graphics"]?.toLongOrNull() ?: 0L) * 1024L
        // memoryStats holds kilobyte counts as strings. A missing or non-numeric entry becomes 0
        // and is reported as unavailable. Graphics memory has no limit and is only logged at debug
        // level.
        if (total <= 0L) {
            describe("Unable to get graphics memory usage.")
        }
        else {
            describe(Log.DEBUG, "[Graphics memory]").apply {
                describe(Log.DEBUG, "  Total: ${FileUtils.getFileSizeDescription(total)}")
            }
        }

        // check system memory usage
        total = (info.memoryStats["summary.system"]?.toLongOrNull() ?: 0L) * 1024L
        // Read the same way as graphics memory, and likewise logged without any limit.
        if (total <= 0L) {
            describe("Unable to get system memory usage.")
        }
        else {
            describe(Log.DEBUG, "[System memory]").apply {
                describe(Log.DEBUG, "  Total: ${FileUtils.getFileSizeDescription(total)}")
            }
        }

        // check other memory usage
        total = info.otherPss * 1024L
        // Other memory has a single, lower warning tier of 256 MiB and no error level.
        totalPrivate = info.otherPrivateDirty * 1024L
        totalShared = info.otherSharedDirty * 1024L
        if (total <= 0) {
            describe("Unable to get other memory usage.")
        }
        else when {
            total >= 256L * 1024L * 1024L ->
                printSymptom("Large other memory usage.").apply {
                    describe("[Other memory]")
                    describe("  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe("  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe("  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
            else ->
                describe(Log.DEBUG, "[Other memory]").apply {
                    describe(Log.DEBUG, "  Total: ${FileUtils.getFileSizeDescription(total)}")
                    describe(Log.DEBUG, "  Private: ${FileUtils.getFileSizeDescription(totalPrivate)}")
                    describe(Log.DEBUG, "  Shared: ${FileUtils.getFileSizeDescription(totalShared)}")
                }
        }

        // check thread leakage
        if (mayHaveMemoryLeak)
        {
            // This runs only after the Java heap reached 95%. The thread check writes its own
            // report under the Thread tag, and its Boolean result is not used here.
            describe()
            describe("May have memory leakage, check activity and thread leakage.")
            diagnoseThreadLeakage()
        }
    }
}
