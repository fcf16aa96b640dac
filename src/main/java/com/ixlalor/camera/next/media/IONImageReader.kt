package com.ixlalor.camera.next.media

import com.ixlalor.base.ThreadSafe

/**
 * ION backed image reader.
 *
 * @constructor Create image reader.
 * @param width Width of image to be read.
 * @param height Height of image to be read.
 * @param format Format of image to be read.
 * @param maxImageCount Maximum number of image can be acquired at same time.
 */
class IONImageReader(width: Int, height: Int, format: Int, maxImageCount: Int) : ImageReader(width, height, format, maxImageCount) {

    /**
     * Called by [ImageReader] to copy system image to ION image in order to pass image data to other
     * processes as [ParcelObject] correctly.
     *
     * @param systemImage System image to be copied.
     * @return ION image.
     */
    @ThreadSafe
    override fun onBuildImage(systemImage: android.media.Image): Image {
        // Fails early if the wrapped image has already been released, before any ION memory is
        // allocated.
        val wrappedImage = SystemImage(systemImage).apply { verifyReleasingState() }
        // The wrapper is always released, even when allocation or copying throws; the returned ION
        // image owns independent copies of the data.
        try {
            return IONImage(wrappedImage)
        } finally {
            wrappedImage.release()
        }
    }
}
