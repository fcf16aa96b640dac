package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics

import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.wrappers.AbstractCameraWrapper

/**
 * Abstract implementation of [Camera2Wrapper].
 */
abstract class AbstractCamera2Wrapper : AbstractCameraWrapper<Camera2, Camera2Core>, Camera2Wrapper {
    /**
     * Initialize new AbstractCamera2Wrapper instance.
     *
     * @param camera Original [Camera2] to be wrapped.
     */
    constructor(camera: Camera2) : this(null, camera)

    /**
     * Initialize new AbstractCamera2Wrapper instance.
     *
     * @param initLogTag Custom log tag per instance.
     * @param camera Original [Camera2] to be wrapped.
     */
    constructor(initLogTag: String?, camera: Camera2) : super(initLogTag, camera)

    // Bind to camera
    @SuppressWarnings("UselessCallOnSuper")
    override fun onBind(wrappedCamera: Camera2) {
        // Names AbstractCameraWrapper explicitly because the same member is inherited from both
        // that class and Camera2Wrapper, so an unqualified super call would be ambiguous.
        super<AbstractCameraWrapper>.onBind(wrappedCamera)
    }

    // Unbind from camera
    @SuppressWarnings("UselessCallOnSuper")
    override fun onUnbind(wrappedCamera: Camera2) {
        // Explicit super type resolves the same ambiguity as onBind between the base class and
        // Camera2Wrapper.
        super<AbstractCameraWrapper>.onUnbind(wrappedCamera)
    }

    // Get characteristics of CameraDevice
    @ThreadSafe
    override val characteristics: CameraCharacteristics
        get() = core.characteristics

    // Get information of stream which is used to receive cameraImages from camera device.
    @ThreadSafe
    override val inputStream: InputStreamInfo?
        get() = core.inputStream

    // Get list of output streams.
    @ThreadSafe
    override val outputStreams: List<OutputStreamInfo>
        get() = core.outputStreams

    // Get list of output streams which are using to preview frames to user.
    @ThreadSafe
    override val previewStreams: List<OutputStreamInfo>
        get() = core.previewStreams
}
