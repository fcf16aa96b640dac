/*
 * Declares the Camera2 wrapper interface. Its bind and unbind hooks only forward to the
 * CameraWrapper defaults, naming that supertype explicitly.
 */
package com.ixlalor.camera.next.hardware.camera2.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper

/**
 * Interface for wrapper of [Camera2].
 */
interface Camera2Wrapper : CameraWrapper<Camera2>, Camera2 {
    // Bind to camera
    @SuppressWarnings("UselessCallOnSuper")
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Passes the same camera on and adds no behavior of its own.
        super<CameraWrapper>.onBind(wrappedCamera)
    }

    // Unbind from camera
    @SuppressWarnings("UselessCallOnSuper")
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<CameraWrapper>.onUnbind(wrappedCamera)
    }
}
