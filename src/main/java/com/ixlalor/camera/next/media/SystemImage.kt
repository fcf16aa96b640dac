/*
 * Adapts an android.media.Image to AbstractImage, taking its format, size, timestamp and per-plane
 * strides at construction and wrapping each native plane. On release it closes the native image
 * only when it owns it, then replaces every plane's buffer with an empty one.
 */
package com.ixlalor.camera.next.media

import com.ixlalor.util.emptyByteBuffer
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Android system implementation of [Image].
 *
 */
class SystemImage(
    private val nativeImage: android.media.Image,
    private val ownsNativeImage: Boolean = true
) : AbstractImage(nativeImage.format, nativeImage.width, nativeImage.height, nativeImage.timestamp, nativeImage.planes.map { Plane(it) }) {

    // Nested class.
    private class Plane : ImagePlane {


        // Fields.
        override val isNative = true
        override val pixelStride: Int
        override val rowStride: Int
        @Volatile private var _buffer: ByteBuffer


        // Constructor.
        constructor(nativePlane: android.media.Image.Plane) {
            this.rowStride = nativePlane.rowStride
            this.pixelStride = nativePlane.pixelStride
            this._buffer = nativePlane.buffer
            val buffer = nativePlane.buffer
            (buffer as Buffer).rewind()
            // Counted after the rewind, which moves the position to 0, so the count covers the
            // whole buffer up to its limit. For example, a buffer with limit 1024 and position 512
            // gives 1024.
            this.byteCount = buffer.remaining()
        }


        // Getters.
        override val buffer: ByteBuffer get() = _buffer
        override val byteCount: Int


        // Release.
        fun release() {
            // Afterwards the plane hands out an empty buffer instead of the closed image's memory.
            _buffer = emptyByteBuffer()
        }
    }


    // Fields.
    override val isNative = true


    // Release.
    override fun onRelease(finalizing: Boolean) {
        // release image
        if (ownsNativeImage) {
            // Any failure from close is swallowed, so the planes below are still released.
            try {
                nativeImage.close()
            }
            catch (ex: Throwable) {
            }
        }

        // release all planes
        for (plane in planes)
            (plane as Plane).release()
    }
}
