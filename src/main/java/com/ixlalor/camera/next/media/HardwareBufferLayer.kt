package com.ixlalor.camera.next.media

import java.nio.ByteBuffer

/**
 * Layer of [HardwareBuffer].
 */
class HardwareBufferLayer internal constructor(val buffer: ByteBuffer, val pixelStride: Int, val rowStride: Int)
