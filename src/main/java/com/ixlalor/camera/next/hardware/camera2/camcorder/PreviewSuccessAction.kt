/*
 * Given a GL thread, creates the camcorder's unique GL record operation on that thread when none
 * exists yet, and stores the video frame delay time on every call.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.gl.GLThread
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.threading.UniqueDispatcherOperation

internal class PreviewSuccessAction(val camcorder: CamcorderImpl, val videoFrameDelayTime: Long) : (GLThread) -> Unit {
    override fun invoke(previewThread: GLThread) {
        if (camcorder.glRecordOperation == null) {
            camcorder.glRecordOperation = UniqueDispatcherOperation(previewThread as DispatcherObject, StartingPreviewGlOutputAction(this))
        }
        camcorder.glVideoFrameDelayTime = videoFrameDelayTime
    }
}
