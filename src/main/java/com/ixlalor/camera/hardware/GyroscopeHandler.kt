/*
 * Declares a camera wrapper that receives gyroscope samples together with the current preview
 * parameters, with every member meant for the dependency thread.
 */
package com.ixlalor.camera.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper

interface GyroscopeHandler<TCamera : Camera> : CameraWrapper<TCamera> {

    @AccessOnDependencyThread
    fun onGyroscopeDataReceived(params: Camera.PreviewParams, data: FloatArray)

    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: TCamera) {
        // Only forwards to the inherited implementation; the override exists to carry the thread
        // annotation.
        super.onBind(wrappedCamera)
    }

    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: TCamera) {
        super.onUnbind(wrappedCamera)
    }
}
