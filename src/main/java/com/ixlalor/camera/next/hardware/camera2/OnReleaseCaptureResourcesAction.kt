/*
 * Tells a capture handler to release resources for the given capture params, returning true for
 * every handler.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler

internal class OnReleaseCaptureResourcesAction(private val params: Camera.CaptureParams) : (CaptureHandler) -> Boolean {
    override fun invoke(it: CaptureHandler): Boolean {
        it.onReleaseCaptureResources(params)
        return true
    }
}
