/*
 * On timeout, passes null to the handle's callback, then has its viewfinder cancel that capture.
 */
package com.ixlalor.camera.ui

/**
 * Camera preview capture timeout operation.
 */
internal class CameraPreviewCaptureTimeoutOperation(private val handle: ViewfinderImpl.CameraPreviewCaptureHandle) : () -> Unit {

    override fun invoke() {
        handle.callback(null)
        handle.viewfinder.cancelCameraPreviewCapture(handle)
    }
}
