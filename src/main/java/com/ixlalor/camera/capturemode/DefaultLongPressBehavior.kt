/*
 * Reads the default long-press behavior from the PhotoCaptureMode feature setting as an enum, with
 * NONE given as the default.
 */
package com.ixlalor.camera.capturemode

object DefaultLongPressBehavior : Function0<PhotoCaptureMode.LongPressBehavior> {
    override fun invoke(): PhotoCaptureMode.LongPressBehavior {
        return PhotoCaptureMode.FEATURE_DEFAULT_LONG_PRESS_BEHAVIOR.getEnum(PhotoCaptureMode.LongPressBehavior::class.java,
                PhotoCaptureMode.LongPressBehavior.NONE)
    }
}
