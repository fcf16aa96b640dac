package com.ixlalor.util

import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.interop.NativeMemory
import java.nio.ByteBuffer

/**
 * Buffer pool for anonymous native buffer.
 */
class AnonymousNativeDynamicBufferPool(

    /**
     * Name of pool.
     */
    name: String,

    // Capacity.
    capacity: Long,

    // Capacity of free buffers.
    freeBuffersCapacity: Long,

    // Preferred granularity.
    preferredGranularity: Long = 1024 * 1024,

    // True if buffer can be released when pool out of size, false otherwise.
    canBeReleased: Boolean = true

) : DynamicBufferPool<ByteBuffer>(name, capacity, freeBuffersCapacity, preferredGranularity, canBeReleased), AnonymousNativeBufferPool {

    /**
     * One token per class, acquired on first use and shared by every instance of this pool.
     */
    companion object {

        // Access token of native memory.
        private val accessToken by lazy { NativeMemory.acquireAccessToken("AnonymousNativeDynamicBufferPool") }
    }


    // Tracking handle.
    @Volatile private var trackingHandle: Handle = AnonymousNativeBufferPool.track(this)


    // Create anonymous direct buffer.
    override fun createBuffer(size: Long): ByteBuffer? {
        // Sizes above Int.MAX_VALUE cannot be passed to the native allocator, so they yield null
        // rather than a truncated size.
        if (size > Int.MAX_VALUE)
            return null
        return NativeMemory.allocateAnonymousBuffer(accessToken, size.toInt())
    }


    // Release.
    override fun release() {
        // Untracks first so the tracked totals no longer include this pool while its buffers are
        // freed.
        this.trackingHandle = this.trackingHandle.close()
        super.release()
    }


    // Release buffer.
    override fun releaseBuffer(buffer: ByteBuffer) {
        // Freed with the same token used for allocation.
        NativeMemory.freeAnonymousBuffer(accessToken, buffer)
    }
}
