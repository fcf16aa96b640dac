package com.ixlalor.media

import android.media.ImageReader
import android.media.ImageWriter

/**
 * Close and dispose [ImageReader].
 * @return Always ``null``.
 */
fun ImageReader?.close(): ImageReader? {
    if (this != null) {
        // The listener is removed before closing, so no callback still refers to its owner.
        setOnImageAvailableListener(null, null)
        close()
    }
    // Returning null lets a caller clear its field in the same statement, such as reader =
    // reader.close().
    return null
}


/**
 * Close and dispose [ImageWriter].
 * @return Always ``null``.
 */
fun ImageWriter?.close(): ImageReader? {
    if (this != null) {
        // The released listener is removed before closing.
        setOnImageReleasedListener(null, null)
        close()
    }
    return null
}
