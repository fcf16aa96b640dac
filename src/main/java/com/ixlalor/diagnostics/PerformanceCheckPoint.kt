package com.ixlalor.diagnostics

import android.os.SystemClock
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe

class PerformanceCheckPoint(val name: String) {
    // Properties.
    @Volatile
    var timeNanos: Long = 0
        private set


    // Record current time and run optional action.
    @ThreadSafe
    fun check(action: (PerformanceCheckPoint.(PerformanceCheckPoint)->Unit)? = null) {
        // Nanoseconds since boot, including deep sleep; a value of 0 is reserved to mean
        // unchecked.
        this.timeNanos = SystemClock.elapsedRealtimeNanos()
        action?.invoke(this, this)
    }


    /**
     * Record current time and run an action object taking the check point, e.g. a duration logger.
     * A lambda goes to the other overload, which gives the check point as receiver and parameter.
     * @param action Action to run after recording.
     */
    @ThreadSafe
    @JvmName("checkWithAction")
    fun <TAction : (PerformanceCheckPoint)->Unit> check(action: TAction) = this.check { action(it) }


    // Calculate check point time duration.
    @ThreadSafe
    fun durationFrom(from: PerformanceCheckPoint): Long {
        val duration = this.durationFromNanos(from)
        // Converts to whole milliseconds by truncation, e.g. 2,999,999 ns gives 2 ms, and passes
        // -1 through.
        return if (duration >= 0)
            duration / 1000000
        else
            -1L
    }


    // Calculate check point time duration with nano second precision.
    @ThreadSafe
    fun durationFromNanos(from: PerformanceCheckPoint): Long {
        val fromTime = from.timeNanos
        val toTime = this.timeNanos
        // Either point unchecked gives -1; a negative difference is clamped to -1, so -1 also
        // means the order was reversed.
        return if (fromTime > 0 && toTime > 0)
            Math.max(toTime - fromTime, -1L)
        else
            -1L
    }


    // Check whether check point is checked or not.
    @ThreadSafe
    val isChecked : Boolean
        get() = this.timeNanos > 0


    // Log duration from given check point.
    @ThreadSafe
    fun logDuration(tag: String, from: PerformanceCheckPoint) {
        if (this.durationFrom(from) >= 0)
            // Duration is computed twice; a concurrent check() in between can make the logged
            // value differ from the tested one.
            Log.p(tag, "${from.name} -> ${this.name}: ${this.durationFrom(from)} ms")
    }


    // Log duration from given check point with nano second precision.
    @ThreadSafe
    fun logDurationNanos(tag: String, from: PerformanceCheckPoint) {
        if (this.durationFromNanos(from) >= 0)
            Log.p(tag, "${from.name} -> ${this.name}: ${this.durationFromNanos(from)} ns")
    }


    // Reset current check point.
    @ThreadSafe
    fun reset() {
        this.timeNanos = 0
    }


    // Get checked time.
    val time: Long
        get() = timeNanos / 1000000


    // Get string representation.
    override fun toString(): String = this.name
}
