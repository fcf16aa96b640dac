package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo

import java.lang.reflect.InvocationTargetException

/**
 * Interface which should be implemented by wrapped [Camera2] to receive and handle preview
 * capturing related callbacks from wrapper.
 */
interface PreviewCaptureHandler :
        Camera2Wrapper,
        PreviewResultHandler
{
    /**
     * Called after building all capture requests.
     *
     * Allow user to do customization of the requests, but be carefully if user wants to
     * remove or configure the requests.
     *
     * Called on dependency thread.
     * @param device Current [CameraDevice].
     * @param captureSession Camera capture session.
     * @param params Camera capture parameters.
     * @param captureRequestBuilder Related [CaptureRequestBuilder].
     * @param captureRequests Captured requests.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>)
        : OperationResult = OperationResult.NONE
    /**
     * Called when closing camera capture session.
     *
     * Called on camera device thread.
     * @param device Camera device.
     * @param captureSession Existing camera capture session.
     * @param params Preview capture parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams)
            : OperationResult = OperationResult.NONE
    /**
     * Called to prepare preview capture request.
     *
     * Called on dependency thread.
     * @param device Camera device.
     * @param params Preview capture parameters.
     * @param captureRequestBuilder Preview capture request builder.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder)
            : OperationResult = OperationResult.NONE
    /**
     * Called to prepare to start preview.
     *
     * Called on dependency thread.
     * @param handle This handle.
     * @param device Camera device.
     * @param params Preview capture parameters.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams)
            : OperationResult = OperationResult.NONE
    /**
     * Called to decide the request template when building preview capture request.
     *
     * This method should return [OperationResult.CANCELED] or [OperationResult.FAILED] to prevent
     * other handler from receiving this method. Using another return code will continue calling
     * this method for other handler to select template.
     *
     * Called on dependency thread.
     * @param device Camera device.
     * @param params Preview capture parameters.
     * @param templateRef Reference for [CameraDevice.TEMPLATE_XXX].
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>)
            : OperationResult = OperationResult.NONE
    /**
     * Called to select available preview output streams.
     *
     * Called on dependency thread.
     * @param device Camera device.
     * @param params Preview capture parameters.
     * @param availableStreams Available preview streams.
     * @param selectedStreams Selected preview streams.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>)
            : OperationResult = OperationResult.NONE
    /**
     * Called to send preview request.
     *
     * This method will be called on camera device thread in realtime manner. Any operation which
     * is time-consuming should not be done in this method.
     *
     * Called on camera device thread.
     * @param device Camera device.
     * @param captureSession Camera capture session.
     * @param params Preview capture parameters.
     * @param captureRequestBuilder Capture request builder.
     * @param captureRequests Capture requests.
     * @param captureCallback Capture callback.
     * @param isSingleCapture True to indicate that this send-preview-request operation is not
     *                        a part of starting preview operation.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, isSingleCapture: Boolean)
            : OperationResult = OperationResult.NONE
    /**
     * Called when stopping preview.
     *
     * Called on camera device thread.
     * @param params Preview capture parameters.
     */
    @AccessOnCameraDeviceThread
    @Throws(InterruptedException::class, InvocationTargetException::class)
    fun onStoppingPreview(params: Camera.PreviewParams) {
    }

    /**
     * Called on dependency thread when we're attached to target camera.
     * @param wrappedCamera Camera2 which we're attached to.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // PreviewCaptureHandler inherits onBind from both Camera2Wrapper and PreviewResultHandler,
        // so Kotlin requires this override and an explicit supertype. Naming PreviewResultHandler
        // here runs its override, which in turn reaches the Camera2Wrapper base.
        return super<PreviewResultHandler>.onBind(wrappedCamera)
    }

    /**
     * Called when camera device thread receives completion of preview capture.
     * @param params Associated preview capture parameters.
     * @param request Capture request.
     * @param result Capture result.
     * @param state Current state.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // Only PreviewResultHandler declares this method, so the unqualified super call resolves
        // to it without ambiguity. The override exists only to carry the dependency-thread
        // annotation and doc for this interface, and it adds no behaviour of its own.
        return super.onPreviewCaptureCompleted(params, request, result, state)
    }

    /**
     * Called to release related preview resources after getting preview capture result.
     * @param params Related preview capture parameters.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // This resolves to PreviewResultHandler, whose body is empty, so an implementer that does
        // not override this releases nothing. Any resources allocated per preview must be freed in
        // an override, using the params that identify the preview.
        return super.onReleasePreviewResources(params)
    }

    /**
     * Called on dependency thread specific handler when camera is unbound from this wrapper.
     * @param wrappedCamera Camera which current wrapper is binding to.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // As with onBind, two inherited versions force an explicit qualifier. PreviewResultHandler
        // is named here, so unbind runs its override before reaching the base. Keep
        // both qualifiers the same so bind and unbind follow the same chain.
        return super<PreviewResultHandler>.onUnbind(wrappedCamera)
    }

    /**
     * Internal preview information.
     * @param params Parameters for current preview capture.
     */
    open class InternalPreviewInfo(val params: Camera.PreviewParams)
}
