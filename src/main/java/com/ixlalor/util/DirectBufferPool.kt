/*
 * Hands out a freshly created buffer for each obtain request and frees it when its holder is
 * closed, keeping no buffers for reuse. Each successful obtain wraps the buffer in an
 * ActiveBufferHolder, pushes it onto the head of a doubly linked list and adds its size to the
 * active size. Closing the holder unlinks it, calls releaseBuffer and subtracts that size.
 * Releasing the pool frees every listed buffer at once. All changes to the list, the active size
 * and the released flag happen under the pool's monitor.
 */
package com.ixlalor.util

import android.util.Printer
import com.ixlalor.base.Log

/**
 * Class representing abstract buffer pool which creates a new buffer for each request and releases it when the holder is closed.
 */
abstract class DirectBufferPool<TBuffer>(name: String, capacity: Long, private val canBeReleased: Boolean = true) : AbstractBufferPool<TBuffer>(name, capacity, 0)
{
    /**
     * Holder for active buffers.
     */
    private inner class ActiveBufferHolder(buffer: TBuffer, override val size: Long): BufferPool.BufferHolder<TBuffer>
    {
        // Public fields.
        @Volatile
        var next:ActiveBufferHolder? = null
        @Volatile
        var previous:ActiveBufferHolder? = null

        // Private fields.
        @Volatile
        private var _buffer: TBuffer? = buffer
        @Volatile
        private var _isValid = true

        // Implementations.
        override val buffer: TBuffer
            get() = this._buffer?:throw IllegalStateException("Buffer has been released")
        override fun close()
        {
            synchronized(this)
            {
                // The validity flag makes repeated close calls do nothing after the first.
                if (!this._isValid)
                    return
                this._isValid = false
                // The pool's release reads holder.buffer, so the buffer may only be cleared
                // afterwards. This step takes the pool's monitor while this holder's monitor is
                // still held.
                release(this)
                this._buffer = null
            }
        }
        override val isValid: Boolean
            get() = this._isValid
        override val pool: BufferPool<TBuffer>
            get() = this@DirectBufferPool
    }


    // Private fields.
    @Volatile
    private var activeBufferHolders:ActiveBufferHolder? = null
    @Volatile
    private var _activeSize:Long = 0
    @Volatile
    private var _isReleased = false

    // Properties.
    override val activeSize: Long
        get() = this._activeSize
    /**
     * Stays zero, since no buffer is kept after its holder closes.
     */
    override val freeSize: Long = 0
    override val isReleased: Boolean
        get() = this._isReleased

    /**
     * Obtain buffer from pool with specific size.
     */
    override fun obtain(size: Long): BufferPool.BufferHolder<TBuffer>?
    {
        synchronized(this)
        {
            if (this._isReleased)
            {
                Log.e(TAG, "[$name] has been released")
                return null
            }
            if (size <= 0)
            {
                Log.e(TAG, "[$name] Invalid size: $size")
                return null
            }

            // check capacity
            if (this.capacity >= 0 && this._activeSize + size > this.capacity)
            {
                Log.e(TAG, "[$name] No enough space to create buffer with $size bytes. ${toShortStateString()}")
                return null
            }

            // create buffer
            val buffer:TBuffer?
            try
            {
                // Any exception from createBuffer is logged and turned into a null result, leaving
                // the active size unchanged.
                buffer = this.createBuffer(size)
            }
            catch (e: Throwable)
            {
                Log.e(TAG, "[$name] Failed to create new buffer with $size bytes", e)
                return null
            }

            // add hold
            if (buffer != null)
            {
                this._activeSize += size
                this.usageLoggingPrinter?.println("[$name] +++++ Obtain $size bytes, create new buffer. ${toShortStateString()}")

                val holder = ActiveBufferHolder(buffer, size)
                // Pushes the new holder at the head of the list, so the previous head points back
                // to it.
                holder.next = this.activeBufferHolders
                this.activeBufferHolders?.let { it.previous = holder }
                this.activeBufferHolders = holder

                return holder
            }
            Log.e(TAG, "[$name] Failed to create new buffer with $size bytes")
            return null
        }
    }

    /**
     * Release pool and all active buffers.
     */
    override fun release()
    {
        // When canBeReleased is false, this call is a no-op. The unlocked check is a shortcut and
        // is repeated under the lock.
        if (!this.canBeReleased || this._isReleased)
            return
        synchronized(this)
        {
            if (this._isReleased)
                return

            // mark as released
            this._isReleased = true

            val logPrinter = this.usageLoggingPrinter

            // release all active buffers
            var holder = this.activeBufferHolders
            while (holder != null)
            {
                this.releaseBuffer(holder.buffer)
                logPrinter?.println("[$name] >>>>> Release active ${holder.size} bytes for releasing pool")
                holder = holder.next
            }
            // Drops all holders at once. Their buffers were already released above, so the
            // released check in release(holder) stops them from being released twice.
            this.activeBufferHolders = null
            this._activeSize = 0
        }
    }

    /**
     * Release buffer holder.
     */
    private fun release(activeHolder: ActiveBufferHolder)
    {
        synchronized(this)
        {
            if (this._isReleased)
                return

            // remove hold from list of active
            activeHolder.previous?.let { it.next = activeHolder.next }
            activeHolder.next?.let { it.previous = activeHolder.previous }
            if (this.activeBufferHolders == activeHolder)
                this.activeBufferHolders = activeHolder.next
            activeHolder.previous = null
            activeHolder.next = null

            // release
            val buffer = activeHolder.buffer
            val size = activeHolder.size
            this.releaseBuffer(buffer)
            this._activeSize -= size
            this.usageLoggingPrinter?.println("[$name] >>>>> Release $size bytes. ${toShortStateString()}")
        }
    }
}
