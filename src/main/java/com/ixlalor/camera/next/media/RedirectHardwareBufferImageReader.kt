/*
 * Turns each system image that the redirect reader receives into a HardwareBufferImage over that
 * image's HardwareBuffer, paired with the system image in a RedirectImageWrapper; constructor
 * arguments pass unchanged to RedirectImageReader.
 */
package com.ixlalor.camera.next.media

import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.view.Surface

import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.BufferPool

import java.nio.ByteBuffer

/**
 * Image reader for [HardwareBuffer].
 */
open class RedirectHardwareBufferImageReader(targetSurface: Surface,
                                             width: Int, height: Int,
                                             format: Int,
                                             maxImageCount: Int,
                                             bufferPool: BufferPool<ByteBuffer> = AnonymousNativeImage.DEFAULT_BUFFER_POOL)
    : RedirectImageReader(targetSurface, width, height, format, maxImageCount, bufferPool) {

    /**
     * Called to build image wrapper.
     */
    @ThreadSafe
    override fun onBuildImageWrapper(systemImage: android.media.Image): RedirectImageReader.RedirectImageWrapper {
        // An image without a backing HardwareBuffer cannot be wrapped here, so it raises a
        // RuntimeException instead.
        val hwBuffer = systemImage.hardwareBuffer
        if (hwBuffer == null)
            throw RuntimeException("Ho HardwareBuffer in image")
        // The wrapper is always tagged NV21, whatever format the reader was built with, and keeps
        // the system image's timestamp.
        val image = HardwareBufferImage(hwBuffer, ImageFormat.NV21, systemImage.timestamp, false)
        return RedirectImageReader.RedirectImageWrapper(systemImage, image)
    }
}
