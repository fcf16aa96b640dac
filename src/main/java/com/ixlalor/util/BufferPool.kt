package com.ixlalor.util

/**
 * Buffer pool.
 */
interface BufferPool<TBuffer> {

    /**
     * Active size.
     */
    val activeSize: Long


    /**
     * Total capacity.
     */
    val capacity: Long


    /**
     * Capacity of free buffer.
     */
    val freeBuffersCapacity: Long


    /**
     * Free size.
     */
    val freeSize: Long


    /**
     * Size.
     */
    val size: Long


    /**
     * Check whether pool has been released or not.
     */
    val isReleased: Boolean


    /**
     * Obtain buffer.
     * @param size Minimum size of buffer, in bytes, must be non-negative value.
     * @return Buffer.
     */
    fun obtain(size: Long): BufferHolder<TBuffer>?


    /**
     * Release pool.
     */
    fun release()


    /**
     * Buffer holder.
     */
    interface BufferHolder<TBuffer>: AutoCloseable {


        /**
         * Buffer.
         */
        val buffer: TBuffer


        /**
         * Buffer pool.
         */
        val pool: BufferPool<TBuffer>


        /**
         * Size of buffer.
         */
        val size: Long


        /**
         * Check whether buffer is valid or not.
         */
        val isValid: Boolean
    }
}
