/*
 * Pulls the next pending image from an ImageReader, if there is one, and releases it at once,
 * discarding that frame.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.media.ImageReader

internal object ImageReaderReleaseAction : (ImageReader)->Unit{

    override fun invoke(imageReader: ImageReader) {
        imageReader.tryAcquireNextImage()?.release()
    }
}
