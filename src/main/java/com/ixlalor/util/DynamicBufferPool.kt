/*
 * Keeps a pool of buffers whose sizes are whole multiples of a granularity of at least 1 MB, so
 * each request is rounded up to a size index and the buffer is that many granules long. obtain
 * first reuses a free buffer of the same index, then one of a somewhat larger index, and otherwise
 * creates a new one, evicting free buffers from the largest index down when the pool capacity
 * would be exceeded. Handed-out buffers live in ActiveBufferHolder objects kept in a doubly linked
 * list. Closing one calls the private release(holder), which either releases the buffer outright
 * or files it in the per-index free chains for reuse. All list and size updates happen while
 * holding the pool's monitor, and release() tears the whole pool down.
 */
package com.ixlalor.util

import android.util.Printer
import com.ixlalor.base.Log
import kotlin.math.roundToInt

/**
 * Buffer pool with dynamic size
 */
abstract class DynamicBufferPool<TBuffer>(name: String, capacity: Long, freeBuffersCapacity: Long, preferredGranularity: Long = GRANULARITY_DEFAULT, private val canBeReleased: Boolean = true): AbstractBufferPool<TBuffer>(name, capacity, freeBuffersCapacity) {

    /**
     * Active buffer holder
     */
    private inner class ActiveBufferHolder(buffer: TBuffer, override val size: Long): BufferPool.BufferHolder<TBuffer> {


        /** Next active holder */
        @Volatile var next: ActiveBufferHolder? = null
        /** Previous active holder */
        @Volatile var previous: ActiveBufferHolder? = null

        // Private fields.
        @Volatile private var _buffer: TBuffer? = buffer
        /**
         * Guards close so that only the first call returns the buffer to the pool; later calls do
         * nothing.
         */
        @Volatile private var _isValid = true


        override val buffer: TBuffer
            get() {
                // Once close has run, _buffer is null, so reading the buffer of a closed holder
                // throws.
                return this._buffer ?: throw IllegalStateException("Buffer has been released")
            }


        override fun close() {
            synchronized(this) {
                if (this._isValid) {
                    this._isValid = false
                    // The pool must run before _buffer is cleared, because release(holder) reads
                    // bufferHolder.buffer, which would throw if it were already null.
                    this@DynamicBufferPool.release(this)
                    this._buffer = null
                }
            }
        }


        override val isValid: Boolean
            get() = this._isValid


        override val pool: BufferPool<TBuffer>
            get() = this@DynamicBufferPool
    }


    /**
     * Free buffer holder
     */
    private inner class FreeBufferHolder: BufferPool.BufferHolder<TBuffer> {


        /**
         * Cleared when the holder is emptied and pushed onto reusableFreeBufferHolders, so an
         * emptied holder does not keep its buffer reachable.
         */
        @Volatile var actualBuffer: TBuffer? = null
        // Next free holder
        @Volatile var next: FreeBufferHolder? = null
        /**
         * Doubles as the slot in freeBufferHolders whose chain holds this holder; size is derived
         * from it instead of being stored.
         */
        @Volatile var sizeIndex = 0


        override val buffer: TBuffer
            get() = this.actualBuffer ?: throw RuntimeException("No buffer")


        /**
         * Free holders are owned by the pool's chains, so closing one has no effect.
         */
        override fun close() {}


        override val isValid: Boolean
            get() = true


        override val pool: BufferPool<TBuffer>
            get() = this@DynamicBufferPool


        override val size: Long
            get() = this.sizeIndex * this@DynamicBufferPool.granularity
    }


    companion object {


        /** Default value for granularity */
        const val GRANULARITY_DEFAULT = 1048576L // 1MB
    }


    // Private fields.
    @Volatile private var _activeSize = 0L
    /**
     * Head of the doubly linked list of handed-out holders, newest first; release() walks it to
     * free every active buffer.
     */
    @Volatile private var activeBufferHolders: ActiveBufferHolder? = null
    @Volatile private var _freeSize = 0L
    /**
     * Indexed by size index, each slot heads a singly linked chain of free holders with that many
     * granules; it starts with 16 slots and grows in release(holder) when a larger index arrives.
     */
    @Volatile private var freeBufferHolders = arrayOfNulls<FreeBufferHolder>(16)
    @Volatile private var _isReleased = false
    /**
     * Stack of emptied FreeBufferHolder objects kept so that recycling a buffer later needs no new
     * holder allocation.
     */
    @Volatile private var reusableFreeBufferHolders: FreeBufferHolder? = null


    /** Size granularity */
    val granularity = if (preferredGranularity < GRANULARITY_DEFAULT) GRANULARITY_DEFAULT else preferredGranularity
    /** Maximum size of each buffer */
    val maxBufferSize = this.granularity * (Int.MAX_VALUE - 1)


    /**
     * Calculate free buffer holder index with given size
     */
    private fun calcSizeIndex(size: Long) = Math.ceil((size.toDouble() / this.granularity).toDouble()).roundToInt()


    override val activeSize: Long
        get() = this._activeSize


    override val freeSize: Long
        get() = this._freeSize


    override val isReleased: Boolean
        get() = this._isReleased


    override fun obtain(size: Long): BufferPool.BufferHolder<TBuffer>? {
        // Locks the pool, the same monitor that release(holder) takes when a holder is closed, so
        // chains and sizes never change mid-search.
        synchronized(this) {
            // check state
            if (this._isReleased) {
                Log.e(TAG, "[$name] has been released")
                return null
            }

            // check size
            if (size <= 0 || size > this.maxBufferSize) {
                Log.e(TAG, "[$name] Invalid size: $size")
                return null
            }

            // get size index
            val sizeIndex = this.calcSizeIndex(size)

            // get free buffer with exactly size
            var holder: BufferPool.BufferHolder<TBuffer>?
            holder = this.obtainInternal(sizeIndex)
            if (holder != null) {
                this.usageLoggingPrinter?.println("[$name] <<<<< Obtain $size bytes ($sizeIndex, ${sizeIndex * this.granularity}), use buffer with exact size index. ${this.toShortStateString()}")
                return holder
            }

            // find suitable free buffer
            val maxSizeInside = if (sizeIndex <= 64)
                // Bounds how much bigger a reused buffer may be: with a 1 MB granularity, a 1.5 MB
                // request gets size index ceil(1.5) = 2 and may take free buffers of index 3 or 4,
                // while index 100 may go up to 164.
                sizeIndex * 2
            else if (sizeIndex < Int.MAX_VALUE - 64)
                sizeIndex + 64
            else
                Int.MAX_VALUE - 1
            // The first non-empty chain wins. The holder reports the larger size, so activeSize
            // grows by the whole reused buffer, not by the requested bytes.
            for (i in (sizeIndex + 1)..maxSizeInside) {
                holder = this.obtainInternal(i)
                if (holder != null) {
                    this.usageLoggingPrinter?.println("[$name] <<<<< Obtain $size bytes ($sizeIndex, ${sizeIndex * this.granularity}), use buffer with greater size index: $i. ${this.toShortStateString()}")
                    return holder
                }
            }

            // create new buffer if needed
            val newBufferSize = sizeIndex * this.granularity
            // Past capacity, free buffers are evicted from the largest size index down until
            // active and free size plus the new buffer fits. Size 0 is never scanned, and neither is
            // anything above this.size, which is assumed to count free and active bytes.
            if (this.capacity >= 0 && this.size + newBufferSize > this.capacity) {
                // If active bytes plus the new buffer already exceed capacity, evicting free
                // buffers cannot help, so the request fails at once.
                if (this.activeSize + newBufferSize > this.capacity) {
                    Log.e(TAG, "[$name] No enough space to create buffer with $size bytes. ${this.toShortStateString()}")
                    return null
                }
                loop@ for (i in this.freeBufferHolders.size - 1 downTo 1) {
                    var freeBufferHolder = this.freeBufferHolders[i]
                    if (freeBufferHolder != null) {
                        // release all buffers in chain
                        while (this.size + newBufferSize > this.capacity) {
                            // remove buffer holder from chain
                            val buffer = freeBufferHolder!!.buffer
                            val bufferSize = freeBufferHolder!!.size
                            val nextHolder = freeBufferHolder!!.next
                            // The head holder is unlinked from its chain and pushed, emptied, onto
                            // the reusable stack before its buffer is released.
                            this.freeBufferHolders[i] = nextHolder
                            freeBufferHolder!!.actualBuffer = null
                            freeBufferHolder!!.next = this.reusableFreeBufferHolders
                            this.reusableFreeBufferHolders = freeBufferHolder
                            this._freeSize -= bufferSize

                            // release buffer
                            this.releaseBuffer(buffer)

                            // print log
                            this.usageLoggingPrinter?.println("[$name] ----- Release buffer with $bufferSize bytes ($i, $bufferSize) for obtaining $size bytes ($sizeIndex, $newBufferSize). ${this.toShortStateString()}")

                            // move to next holder
                            freeBufferHolder = nextHolder
                            // The chain for this index is exhausted, so the outer loop moves on to
                            // the next smaller index.
                            if (freeBufferHolder == null)
                                break
                        }

                        // check result
                        if (this.size + newBufferSize <= this.capacity)
                            // Scanning stops as soon as the new buffer fits, so smaller free
                            // buffers are kept.
                            break
                    }
                }
                // The combined size is checked again after eviction, in case the free buffers
                // released were not enough.
                if (this.size + newBufferSize > this.capacity){
                    Log.e(TAG, "[$name] No enough space to create buffer with $size bytes. ${this.toShortStateString()}")
                    return null
                }
            }

            // create new buffer
            val newBuffer: TBuffer?
            try {
                // Exceptions from createBuffer are caught and turn into a null result, leaving
                // active size and the lists unchanged.
                newBuffer = this.createBuffer(newBufferSize)
            } catch (e: Throwable) {
                Log.e(TAG, "[$name] Failed to create new buffer with $size ($sizeIndex, $newBufferSize) bytes", e)
                return null
            }
            // createBuffer may also return null; only a real buffer is counted and tracked.
            if (newBuffer != null) {
                this._activeSize += newBufferSize

                // print log
                this.usageLoggingPrinter?.println("[$name] +++++ Obtain $size bytes ($sizeIndex, $newBufferSize), create new buffer. ${this.toShortStateString()}")

                // create holder
                val newBufferHolder = ActiveBufferHolder(newBuffer, newBufferSize)
                // The new holder is pushed onto the head of the active list.
                newBufferHolder.next = this.activeBufferHolders
                this.activeBufferHolders?.previous = newBufferHolder
                this.activeBufferHolders = newBufferHolder
                return newBufferHolder
            }

            // failed
            Log.e(TAG, "[$name] Failed to create new buffer with $size ($sizeIndex, $newBufferSize) bytes")
            return null
        }
    }


    /**
     * Obtain buffer from current free buffer collection
     */
    private fun obtainInternal(sizeIndex: Int): BufferPool.BufferHolder<TBuffer>? {
        // An index beyond the array has no chain, which happens for indices larger than any buffer
        // recycled so far.
        if (this.freeBufferHolders.size <= sizeIndex)
            return null
        val freeBufferHolder = this.freeBufferHolders[sizeIndex] ?: return null
        // The buffer moves into a fresh ActiveBufferHolder whose size is the free holder's
        // sizeIndex times granularity, for example 2 granules of 1 MB give 2 MB.
        val result = ActiveBufferHolder(freeBufferHolder.buffer, freeBufferHolder.size)
        this.freeBufferHolders[sizeIndex] = freeBufferHolder.next
        freeBufferHolder.actualBuffer = null
        freeBufferHolder.next = this.reusableFreeBufferHolders
        this.reusableFreeBufferHolders = freeBufferHolder
        val bufferSize = result.size
        // The buffer's bytes move from the free total to the active total, so their sum stays
        // unchanged.
        this._activeSize += bufferSize
        this._freeSize -= bufferSize
        result.next = this.activeBufferHolders
        this.activeBufferHolders?.previous = result
        this.activeBufferHolders = result
        return result
    }


    /**
     * Pools built with canBeReleased false ignore this call. The unsynchronized check is a fast
     * path, and the check is repeated under the lock.
     */
    override fun release() {
        // check state
        if (!this.canBeReleased || this._isReleased)
            return

        // release
        synchronized(this) {
            // check state
            if (this._isReleased)
                return

            // Set first, so that holders closed afterwards see the flag in release(holder) and
            // return early instead of touching the cleared lists or releasing their buffer a
            // second time.
            this._isReleased = true
            val printer = this.usageLoggingPrinter

            // release free buffers
            for (i in 0 until this.freeBufferHolders.size) {
                var freeBufferHolder = this.freeBufferHolders[i]
                while (freeBufferHolder != null) {
                    this.releaseBuffer(freeBufferHolder.buffer)
                    printer?.println("[$name] >>>>> Release free ${this.size} bytes for releasing pool")
                    freeBufferHolder = freeBufferHolder.next
                }
                this.freeBufferHolders[i] = null
            }

            // release active buffers
            var activeBufferHolder = this.activeBufferHolders
            while (activeBufferHolder != null) {
                // Active buffers are released here even though callers may still hold their
                // holders; those holders' close then only marks them invalid.
                this.releaseBuffer(activeBufferHolder.buffer)
                printer?.println("[$name] >>>>> Release active ${this.size} bytes for releasing pool")
                activeBufferHolder = activeBufferHolder.next
            }
            this.activeBufferHolders = null

            // reset size
            this._activeSize = 0
            // Both totals are reset directly instead of being reduced buffer by buffer.
            this._freeSize = 0
        }
    }


    /**
     * Release given active buffer holder
     */
    private fun release(bufferHolder: ActiveBufferHolder) {
        // Reached only from ActiveBufferHolder.close, which already holds the holder's monitor, so
        // the lock order is holder first, then pool.
        synchronized(this) {
            // check state
            if (this._isReleased)
                return

            // remove from collection
            bufferHolder.previous?.next = bufferHolder.next
            bufferHolder.next?.previous = bufferHolder.previous
            if (this.activeBufferHolders == bufferHolder)
                this.activeBufferHolders = bufferHolder.next
            bufferHolder.previous = null
            bufferHolder.next = null

            // get buffer information
            val buffer = bufferHolder.buffer
            val bufferSize = bufferHolder.size
            // Sizes are always whole multiples of granularity, so the index comes out exact, for
            // example 3 MB gives 3 with a 1 MB granularity.
            val sizeIndex = this.calcSizeIndex(bufferSize)

            // check whether can recycle buffer or not
            if (this._freeSize + bufferSize > this.freeBuffersCapacity) {
                // release buffer directly
                this.releaseBuffer(buffer)
                // Recycling would push free bytes past freeBuffersCapacity, so the buffer is
                // dropped instead. For example, 7 MB free, a capacity of 8 MB and a 2 MB buffer
                // give 9 MB, which is over.
                this._activeSize -= bufferSize

                // log
                this.usageLoggingPrinter?.println("[$name] >>>>> Release $bufferSize bytes ($sizeIndex, $bufferSize). ${this.toShortStateString()}")
            } else  {
                // get reusable free holder
                var freeBufferHolder = this.reusableFreeBufferHolders
                // An emptied holder is popped from the reusable stack when one exists, and a new
                // one is allocated only otherwise.
                if (freeBufferHolder != null) {
                    this.reusableFreeBufferHolders = freeBufferHolder.next
                    freeBufferHolder.next = null
                }

                // create new free holder
                if (freeBufferHolder == null)
                    freeBufferHolder = FreeBufferHolder()
                freeBufferHolder.actualBuffer = buffer
                freeBufferHolder.sizeIndex = sizeIndex

                // update free holder collection
                if (this.freeBufferHolders.size <= sizeIndex) {
                    // The array grows to exactly sizeIndex + 1 slots, for example from 16 to 21
                    // for index 20, and the existing chains are copied across.
                    val newList = arrayOfNulls<FreeBufferHolder>(sizeIndex + 1)
                    System.arraycopy(this.freeBufferHolders, 0, newList, 0, this.freeBufferHolders.size)
                    this.freeBufferHolders = newList
                }
                // The holder is pushed onto the head of its chain, so the most recently recycled
                // buffer of a size is reused first.
                freeBufferHolder.next = this.freeBufferHolders[sizeIndex]
                this.freeBufferHolders[sizeIndex] = freeBufferHolder
                this._activeSize -= bufferSize
                this._freeSize += bufferSize

                // log
                this.usageLoggingPrinter?.println("[$name] >>>>> Recycle $bufferSize bytes ($sizeIndex, $bufferSize). ${this.toShortStateString()}")
            }
        }
    }
}
