/*
 * Runs a callback against a GL thread, first making the target EGL surface current when its handle
 * is valid, then closing the handle that this switch returned.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.gl.GLThread

internal class GlPreviewAction(
    private val targetEglSurfaceHandle: Handle,
    private val glThread: GLThread,
    private val action: (GLThread) -> Unit
) : () -> Unit {

    override fun invoke() {
        val previousTargetEglSurfaceHandle = if (targetEglSurfaceHandle.isValid) {
            glThread.setCurrentEglSurface(targetEglSurfaceHandle)
        } else {
            Handle.INVALID
        }
        action(glThread)
        previousTargetEglSurfaceHandle.close(1)
    }
}
