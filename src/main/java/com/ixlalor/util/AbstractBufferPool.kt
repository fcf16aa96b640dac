package com.ixlalor.util

import android.util.Printer

/**
 * Abstract base implementation of [BufferPool].
 */
abstract class AbstractBufferPool<TBuffer>(

    /**
     * Name of pool.
     */
    val name: String,

    // Capacity.
    final override val capacity: Long,

    // Capacity of free buffers.
    freeBuffersCapacity: Long
) : BufferPool<TBuffer> {

    // Logger.
    protected val TAG: String = javaClass.simpleName


    // Printer for logging size usage.
    @Volatile var usageLoggingPrinter: Printer? = null


    // Capacity of free buffers.
    final override val freeBuffersCapacity: Long =
        if (capacity >= 0)
            /**
             * Keeps the free-buffer capacity within 0..capacity, e.g. capacity 8 with 12 requested
             * gives 8; a negative capacity only clamps the lower bound to 0.
             */
            Math.max(0, Math.min(capacity, freeBuffersCapacity))
        else
            Math.max(0, freeBuffersCapacity)


    // Size.
    override val size: Long
        get() = this.activeSize + this.freeSize


    // Convert to short state string.
    protected fun toShortStateString() = "[A: $activeSize, F: $freeSize, C: $capacity]"


    // Create buffer.
    protected abstract fun createBuffer(size: Long): TBuffer?


    // Finalizer.
    protected fun finalize() {
        // Releases the pool if it is collected without an explicit release() call.
        this.release()
    }


    // Release buffer.
    protected abstract fun releaseBuffer(buffer: TBuffer)
}
