package com.ixlalor.util

import com.ixlalor.base.Handle
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

/**
 * Buffer pool for anonymous native buffer.
 */
interface AnonymousNativeBufferPool: BufferPool<ByteBuffer> {

    /**
     * Registry shared by all tracked pools; every read and write of the set holds its lock.
     */
    companion object {

        // Tracking pools, weakly held so a pool dropped without release() can still be finalized.
        private val trackingPools: MutableSet<AnonymousNativeBufferPool> by lazy { Collections.newSetFromMap(WeakHashMap<AnonymousNativeBufferPool, Boolean>()) }

        // Total free size of tracking pools.
        val trackingFreeSize: Long get() = synchronized(trackingPools) {
            // Summing under the lock means tracking changes cannot alter the set mid-iteration.
            var freeSize = 0L
            trackingPools.forEach { freeSize += it.freeSize }
            freeSize
        }

        // Total size of tracking pools.
        val trackingSize: Long get() = synchronized(trackingPools) {
            var size = 0L
            trackingPools.forEach { size += it.size }
            size
        }

        // Start tracking usage of given pool.
        fun track(bufferPool: AnonymousNativeBufferPool): Handle = synchronized(trackingPools) {
            // Tracking an already tracked pool returns Handle.INVALID, so only the first handle
            // removes the pool when closed.
            if (trackingPools.add(bufferPool))
                TrackingHandle(bufferPool)
            else
                Handle.INVALID
        }

        // Stop tracking usage of given pool.
        private fun stopTracking(handle: TrackingHandle) {
            synchronized(trackingPools) {
                trackingPools.remove(handle.bufferPool)
            }
        }

        // Handle for tracking.
        private class TrackingHandle(val bufferPool: AnonymousNativeBufferPool): Handle("TrackingAnonymousNativeBufferPool") {
            /**
             * Closing the handle drops the pool from the tracked totals.
             */
            override fun onClose(flags: Int) {
                stopTracking(this)
            }
        }
    }
}
