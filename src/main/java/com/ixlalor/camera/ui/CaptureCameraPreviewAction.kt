/*
 * Delivers a captured preview bitmap for one capture handle, logging capture duration when
 * profiling is on, then completes the handle and calls back with the bitmap.
 */
package com.ixlalor.camera.ui

import android.graphics.Bitmap

/**
 * Action for capturing camera preview.
 */
internal class CaptureCameraPreviewAction(private val viewfinder: ViewfinderImpl, private val handle: ViewfinderImpl.CameraPreviewCaptureHandle,
                                 private val callback: (Bitmap?) -> Unit, private val frame: Bitmap) : () -> Unit {

    override fun invoke() {
        // Removing the handle acts as a once-only guard: if it is already gone, nothing is
        // completed or called back.
        if (this.viewfinder.cameraPreviewCaptureHandles.remove(this.handle)) {
            if (ViewfinderImpl.FEATURE_PROFILE_CAMERA_PREVIEW_CAPTURING.isTrue) {
                this.viewfinder.cameraPreviewCaptureEndPerfCheckPoint.check {
                    logDuration(viewfinder.javaClass.simpleName, viewfinder.cameraPreviewCaptureStartPerfCheckPoint)
                }
            }
            this.handle.complete()
            this.callback(this.frame)
        }
    }
}
