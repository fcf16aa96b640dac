package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession

/**
 * Capture callback which support dropping frame.
 */
open class DroppableCaptureCallback : CameraCaptureSession.CaptureCallback()
{
    /**
     * Called after previous request has been dropped.
     */
    open fun onDropped() {}
}
