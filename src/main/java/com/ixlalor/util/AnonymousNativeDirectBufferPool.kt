package com.ixlalor.util

import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.interop.NativeMemory
import java.nio.ByteBuffer

/**
 * Buffer pool for anonymous native direct buffer
 */
class AnonymousNativeDirectBufferPool(

    /**
     * Name of pool.
     */
    name: String,

    // Capacity.
    capacity: Long,

    // True if buffer can be released when pool out of size, false otherwise.
    canBeReleased: Boolean = true

) : DirectBufferPool<ByteBuffer>(name, capacity, canBeReleased), AnonymousNativeBufferPool {

    /**
     * One token per class, acquired on first use and shared by every instance.
     */
    companion object {

        // Access token of native memory.
        private val accessToken by lazy { NativeMemory.acquireAccessToken("AnonymousNativeDirectBufferPool") }
    }


    // Tracking handle.
    @Volatile private var trackingHandle: Handle = AnonymousNativeBufferPool.track(this)


    // Create direct buffer.
    override fun createBuffer(size: Long): ByteBuffer? {
        // The native allocator takes an Int; larger sizes return null instead of wrapping in
        // toInt().
        if (size > Int.MAX_VALUE)
            return null
        return NativeMemory.allocateAnonymousBuffer(accessToken, size.toInt())
    }


    // Release.
    override fun release() {
        // Stops counting this pool in the tracked totals before its buffers are released.
        this.trackingHandle = this.trackingHandle.close()
        super.release()
    }


    // Release buffer.
    override fun releaseBuffer(buffer: ByteBuffer) {
        NativeMemory.freeAnonymousBuffer(accessToken, buffer)
    }
}
