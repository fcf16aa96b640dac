/*
 * Describes one image plane: its buffer, byte count, native flag, descriptor and pixel and row
 * strides.
 */
package com.ixlalor.camera.next.media

import java.nio.ByteBuffer

/**
 * Interface to access image plane.
 */
interface ImagePlane {

    val buffer: ByteBuffer

    val byteCount: Int

    val isNative: Boolean

    val fileDescriptor: Int
        get() = 0

    val pixelStride: Int

    val rowStride: Int
}
