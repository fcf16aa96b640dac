package com.ixlalor.flow

/**
 * Interface to provide opening/closing state.
 */
interface Condition {

    /**
     * Check whether condition is open or not.
     */
    val isOpen: Boolean

    /**
     * Called to release condition.
     */
    fun release()

    /**
     * Wait until condition opened.
     * @param timeoutMillis Timeout in millisecond.
     * @return If there is no timeout or condition opened before timeout, returns true will be returned.
     * Otherwise, false will be returned. Before calling this method, check current state via "isOpen" property to prevent dead lock.
     */
    fun waitForOpening(timeoutMillis: Long = -1): Boolean
}
