package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image

/**
 * Interface for Camera which need extra control for raw outputs.
 */
interface RawControlCamera : Camera2 {

    /**
     * Activate RAW output, must be called on dependency thread of application.
     * @param handle Handle.
     * @param params Capture parameters.
     * @param outputStreamRef Reference to receive [OutputStreamInfo] of raw output.
     * @param callback Callback.
     * @return Handle to cancel activation.
     */
    @AccessOnDependencyThread
    fun activateRawOutput(handle: Handle, params: Camera.CaptureParams, outputStreamRef: Ref<OutputStreamInfo>?, callback: ((Camera.CaptureParams, Image) -> Unit)?): Handle

    /**
     * Request raw input.
     * @param width Width of raw input.
     * @param height Height of raw input.
     */
    @AccessOnDependencyThread
    fun requestRawInput(width: Int, height: Int, flags: Int = 0): Handle?

    /**
     * Request raw output.
     * @param width Expected width.
     * @param height Expected height.
     */
    @AccessOnDependencyThread
    fun requestRawOutput(width: Int, height: Int, flags: Int = 0): Handle?
}
