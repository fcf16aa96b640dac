/*
 * First half of stopping a capture: stops the engine on the calling thread, then posts the second
 * half to the camera device thread's dispatcher.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import com.ixlalor.base.Handle
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraDeviceThread

/**
 * The properties are public because StopCapturingCompletionAction reads all four through this
 * instance.
 */
internal class StopCapturingAction(val impl: MorphoPanoramaCameraImpl,
                                   val params: Camera.CaptureParams,
                                   val captureSession: CameraCaptureSession,
                                   val handle: Handle) : () -> Unit {
    override fun invoke() {
        impl.stopEngine(params)
        CameraDeviceThread.current().dispatcher.post(StopCapturingCompletionAction(this))
    }
}
