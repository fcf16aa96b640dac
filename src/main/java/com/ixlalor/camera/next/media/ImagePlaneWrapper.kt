/*
 * Wraps another plane and cuts off access to it once release() runs. Byte count, descriptor and
 * strides are read from the wrapped plane on first access and then cached, and a release before
 * that first read fixes them at 0. The buffer is built lazily under the instance lock as a rewound
 * duplicate. After release, onRelease() replaces it with an empty buffer, so later reads of buffer
 * return that empty buffer.
 */
package com.ixlalor.camera.next.media

import com.ixlalor.util.emptyByteBuffer
import java.nio.ByteBuffer

/**
 * Basic image plane wrapper.
 */
open class ImagePlaneWrapper(private val plane: ImagePlane) : ImagePlane {

    /**
     * Locking on the wrapper makes this read wait for a running release(); once cached, the value
     * stays even after a later release.
     */
    override val byteCount by lazy {
        synchronized(this) {
            if (isReleased)
                0
            else
                plane.byteCount
        }
    }
    override val fileDescriptor by lazy {
        synchronized(this) {
            if (isReleased)
                0
            else
                plane.fileDescriptor
        }
    }
    override val pixelStride by lazy {
        synchronized(this) {
            if (isReleased)
                0
            else
                plane.pixelStride
        }
    }
    override val rowStride by lazy {
        synchronized(this) {
            if (isReleased)
                0
            else
                plane.rowStride
        }
    }
    @Volatile
    private var _buffer: ByteBuffer? = null

    // Get buffer.
    override val buffer: ByteBuffer
        get() {
            // Fast path: the volatile read skips the lock once the buffer exists.
            _buffer?.let {
                return it
            }
            return synchronized(this) {
                // Checked again inside the lock because another thread may have built the buffer
                // meanwhile.
                _buffer?.let {
                    return@synchronized it
                }
                _buffer = if (isReleased)
                        emptyByteBuffer()
                    else
                        plane.buffer.duplicate().apply { 
                            rewind() 
                        }
                _buffer!!
            }
        }

    override val isNative: Boolean
        get() = plane.isNative

    /**
     * Check whether image plane has been released or not.
     */
    protected var isReleased = false
        private set

    /**
     * Called when wrapping image plane has been released.
     */
    protected open fun onRelease() {
        this._buffer = emptyByteBuffer()
    }

    /**
     * Relase image plane.
     */
    internal fun release() = synchronized(this) {
        // The flag is set before onRelease() so subclass hooks already see the released state,
        // under the same lock the lazy getters use.
        this.isReleased = true
        this.onRelease()
    }
}
