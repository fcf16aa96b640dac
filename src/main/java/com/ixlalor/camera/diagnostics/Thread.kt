/*
 * Looks for threads whose name occurs more often than there are live CameraActivity instances, and
 * treats the excess as possible leakage. Every thread is listed at debug level, sorted by name and
 * then ID, and then grouped by name. Each group that outnumbers the instances is reported, and the
 * returned flag tells whether any such group was found.
 */
package com.ixlalor.camera.diagnostics

import android.util.Log

import com.ixlalor.camera.CameraActivity
import com.ixlalor.diagnostics.diagnose

/**
 * Diagnose thread usage.
 * @return Whether possible thread leakage is found or not.
 */
fun diagnoseThreadLeakage(): Boolean {
    // This flag is set inside the diagnose block and returned after it.
    var leakageFound = false
    diagnose(null, "Thread") {
        // count instances
        val instanceCount = CameraActivity.instanceCount

        // get thread list
        val threadList = ArrayList<Thread>(Thread.getAllStackTraces().keys).also {
            // Sorting keeps threads with the same name next to each other in the debug listing.
            it.sortWith(ThreadNameComparator)
        }
        describe(Log.DEBUG, "$instanceCount activities, ${threadList.size} threads:")
        threadList.forEach {
            describe(Log.DEBUG, "  * ${it.name ?: "null"} (${it.id})")
        }

        // group by name
        val threadGroups = HashMap<String, ArrayList<Thread>>()
        threadList.forEach {
            // A thread with a null name still appears in the listing above but is left out of
            // grouping.
            val name = it.name ?: return@forEach
            val threads = threadGroups[name] ?: ArrayList<Thread>().also { list ->
                threadGroups[name] = list
            }
            threads.add(it)
        }
        // For example, with one activity instance, two threads sharing a name exceed the count and
        // are both listed under that symptom.
        threadGroups.forEach { (name, threads) ->
            if (threads.size > instanceCount) {
                leakageFound = true
                describe()
                printSymptom("Thread '$name' may be leaked. Instance count: $instanceCount, thread count: ${threads.size}")
                threads.forEach { thread ->
                    describe("  * $name (${thread.id})")
                }
            }
        }
        // The all-clear message is written only when no group exceeded the instance count.
        if (!leakageFound) {
            describe(Log.DEBUG)
            describe(Log.DEBUG, "No thread leakage found")
        }
    }
    return leakageFound
}
