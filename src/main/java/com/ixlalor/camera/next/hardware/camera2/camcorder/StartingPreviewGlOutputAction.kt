/*
 * When the camcorder's EGL surface handle is valid, runs outputGLVideo on the core's GL preview
 * thread for that surface; otherwise it only logs a warning.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.base.Log
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.camera2.Camera2Core

internal class StartingPreviewGlOutputAction(val success: PreviewSuccessAction) : () -> Unit {
    override fun invoke() {
        val surfaceHandle = success.camcorder.eglSurfaceHandle
        if (surfaceHandle.isValid()) {
            // Throws ClassCastException if core is not a Camera2Core.
            val core = success.camcorder.core as Camera2Core
            core.runOnGLPreviewThread(surfaceHandle) {
                success.camcorder.outputGLVideo(it)
            }
        } else {
            Log.w(success.camcorder.TAG, "EGL surface is not ready when output GL video")
        }
    }
}
