package com.ixlalor.camera.ui

import android.graphics.ImageFormat

import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21

/**
 * Object for converting camera preview [Image] to NV21.
 */
object CameraPreviewFrameConversion : (Image)->Image {

    override fun invoke(frame: Image): Image {
        return when {
            // YUV_420_888 frames are converted to NV21 where possible, and any other frame is passed
            // on with shared ownership instead of being copied.
            frame.format == ImageFormat.YUV_420_888 -> frame.tryConvertToNV21() ?: frame.shareOwnership()
            else -> frame.shareOwnership()
        }
    }
}
