package com.ixlalor.util

import java.nio.ByteBuffer

/**
 * Buffer pool. Buffer can be created with any size up to limit.
 */
class ByteArrayDynamicBufferPool(

    /**
     * Name of pool.
     */
    name: String,

    // Capacity.
    capacity: Long,

    // Capacity of free buffers.
    freeBuffersCapacity: Long,

    // Preferred granularity
    preferredGranularity: Long = 1024 * 1024

) : DynamicBufferPool<ByteBuffer>(name, capacity, freeBuffersCapacity, preferredGranularity) {

    // Create buffer.
    override fun createBuffer(size: Long): ByteBuffer? {
        // ByteBuffer.allocate takes an Int, so larger sizes return null.
        if (size > Integer.MAX_VALUE)
            return null
        return ByteBuffer.allocate(size.toInt())
    }


    // Release buffer.
    override fun releaseBuffer(buffer: ByteBuffer) {
        // Heap buffers need no explicit free; release only rewinds the position.
        buffer.rewind()
    }
}
