package com.ixlalor.flow

import android.os.SystemClock

/**
 * Wait for multiple [Condition]s.
 * @param conditions [Condition] list.
 * @param timeoutMillis Maximum waiting time in millisecond for all conditions, negative value means no time limit.
 * @param preparation Code block before waiting.
 * @return Whether all conditions opened before timeout or not.
 */
fun waitForConditions(conditions: Array<Condition>, timeoutMillis: Long, preparation: (Array<Condition>)->Unit = {}): Boolean {
    // prepare
    preparation(conditions)

    // wait for conditions
    var remainTimeoutMillis = timeoutMillis
    // Every condition is released in finally, whether all opened, one timed out or a wait threw.
    try {
        for (condition in conditions) {
            // With a time limit, stop once the budget is spent; a negative budget must not reach
            // waitForOpening, where it would mean no limit.
            if (timeoutMillis >= 0 && remainTimeoutMillis < 0) {
                return false
            }
            val startTime = SystemClock.elapsedRealtime()
            if (!condition.waitForOpening(remainTimeoutMillis))
                return false
            if (timeoutMillis >= 0)
                // Only the time actually spent waiting is deducted, so all conditions together
                // share one budget.
                remainTimeoutMillis -= (SystemClock.elapsedRealtime() - startTime)
        }
        return true
    } finally {
        conditions.forEach { it.release() }
    }
}
