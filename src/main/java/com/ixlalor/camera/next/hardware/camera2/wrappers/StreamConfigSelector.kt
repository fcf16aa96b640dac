package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CameraDevice

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.util.MutableSize

/**
 * Interface which should be implemented by wrapped [Camera2] to receive and handle selecting
 * stream configurations related callbacks from wrapper.
 */
interface StreamConfigSelector : Camera2Wrapper {
    /**
     * Called to prepare parameters for capture session.
     *
     * Called on dependency thread.
     * @param device Related [CameraDevice].
     * @param params Related preview capture parameters.
     * @param inputStream Input stream info.
     * @param outputStreams Output stream info.
     * @param paramsBuilder Capture request builder.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder)
            : OperationResult = OperationResult.NONE

    /**
     * Called to prepare input and output streams for capture session.
     *
     * Called on dependency thread.
     * @param inputStreamRef Reference for input stream info.
     * @param outputStreams Output stream info.
     * @return Preparation result.
     */
    @AccessOnDependencyThread
    fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>)
                        : OperationResult = OperationResult.NONE

    /**
     * Called when selecting type of capture session.
     *
     * Called on dependency thread.
     * @param sessionTypeRef Reference for selected session type.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>)
                : OperationResult = OperationResult.NONE
    /**
     * Called when selecting format for picture stream.
     *
     * The format may not be same as requested value for [Camera.CaptureParams.colorSpace].
     * Do not decide the format only by [CaptureParams]. Call [Camera2.getRequestedColorSpace] or
     * [Camera2.getSelectedColorFormat] to check and override the returned value by this handler
     * for better picture quality as possible.
     *
     * Called on dependency thread.
     * @param device Related [CameraDevice].
     * @param params Related preview capture parameters.
     * @param formatRef Reference for selected color space.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>)
        : OperationResult = OperationResult.NONE
    /**
     * Called when selecting buffer size for preview stream.
     *
     * This size will be used for preview stream only. To select buffer size for
     * [Camera.setFrameCallback], use [onSelectPreviewFrameCallbackSize] instead.
     *
     * Called on dependency thread.
     * @param device Related [CameraDevice].
     * @param params Related preview capture parameters.
     * @param selectedSize Reference for selected buffer size.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    fun onSelectPreviewBufferSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize)
        : OperationResult = OperationResult.NONE
    /**
     * Called when selecting buffer size for [Camera.setFrameCallback].
     *
     * Called on dependency thread.
     * @param selectedSize Reference for selected buffer size.
     * @return Selection result.
     */
    @AccessOnDependencyThread
    fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize)
        : OperationResult = OperationResult.NONE

    /**
     * Called on dependency thread when we're attached to target camera.
     * @param wrappedCamera Camera2 which we're attached to.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // StreamConfigSelector has only one supertype, so the unqualified super reaches
        // Camera2Wrapper directly. All of the selection callbacks above default to
        // OperationResult.NONE, so an implementer that overrides only binding leaves every stream
        // and format choice as it was.
        return super.onBind(wrappedCamera)
    }

    /**
     * Called on dependency thread specific handler when camera is unbound from this wrapper.
     * @param wrappedCamera Camera which current wrapper is binding to.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // This forwards unbind to Camera2Wrapper. Overrides should keep this call so the base
        // wrapper's unbind still runs after implementer-specific cleanup.
        return super.onUnbind(wrappedCamera)
    }
}
