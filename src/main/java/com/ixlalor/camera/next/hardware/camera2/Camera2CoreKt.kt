/*
 * Pulls one image from an ImageReader and passes it to the Camera2Core enqueue overload that takes
 * an image, for either a picture frame or a postview frame. Each helper returns false when the
 * reader has no image ready or when that overload reports failure. The image is released in a
 * finally block whatever happens, so the overload must be done with the image before it returns.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.base.defaultLogTag
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.ImageReader

/**
 * flags is passed to the image overload unchanged; the postview helper has no flags.
 */
fun Camera2Core.enqueueCapturedPictureFrame(params : Camera.CaptureParams, imageReader : ImageReader, flags : Int = 0) : Boolean {
    val image = imageReader.tryAcquireNextImage()
    if (image != null) {
        Log.d(defaultLogTag, "Picture frame received")
        var completed = false
        try {
            if (enqueueCapturedPictureFrame(params, image, flags))
                completed = true
            else
                Log.e(defaultLogTag, "Fail to enqueue captured picture frame")
            return completed
        } finally {
            image?.release()
        }
    }
    return false
}

fun Camera2Core.enqueueCapturedPostviewFrame(params : Camera.CaptureParams, imageReader : ImageReader): Boolean {
    val image = imageReader.tryAcquireNextImage()
    if (image != null) {
        Log.d(defaultLogTag, "Postview frame received")
        var completed = false
        try {
            if (enqueueCapturedPostviewFrame(params, image))
                completed = true
            else
                Log.e(defaultLogTag, "Fail to enqueue captured postview frame")
            return completed
        } finally {
            image?.release()
        }
    }
    return false
}
