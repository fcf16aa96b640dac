package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.isPreviewActive

/**
 * Suggestion control built on a Camera2 device, with a single enabled state held by one
 * EnableHandle at a time; subclasses add the actual behaviour through onEnable and onDisable.
 */
open class OPBaseSuggestionCameraImpl(camera: Camera2) : OPCamera2Wrapper(camera), SuggestionCamera, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }


    /**
     * Flag to indicate whether can enable this camera when preview is active or not.
     */
    @ThreadSafe
    override val canEnableWhenPreviewActive: Boolean = false


    /**
     * Handle for enabled state.
     */
    private inner class EnableHandle : Handle("Enable Handle") {
        /**
         * Used when this class itself ends the enabled state, as in disable or a repeated enable,
         * rather than a caller closing the handle through onClose.
         */
        fun complete() {
            closeDirectly()
        }

        /**
         * Closing the handle from outside runs the full disable path, so the property reset and
         * onDisable happen no matter who ends the enabled state; while preview is active and
         * canEnableWhenPreviewActive is false, this close throws.
         */
        override fun onClose(flags: Int) {
            this@OPBaseSuggestionCameraImpl.disable()
        }
    }


    // Private members.
    private var enableHandle: EnableHandle? = null


    /**
     * Called to disable suggestion control.
     */
    @AccessOnDependencyThread
    protected open fun onDisable() { }


    /**
     * Called to enable suggestion control.
     *
     * @param flags Flags for enabling.
     * @return True to succeeded, False to fail.
     */
    @AccessOnDependencyThread
    protected open fun onEnable(flags: Int) = true


    /**
     * Disable the ability of producing suggestion controls by depending camera device.
     *
     */
    @AccessOnDependencyThread
    protected fun disable() {
        // verify access.
        verifyAccess()

        // The same preview rule as enable applies here, so enable and disable only switch state
        // while preview is not running, unless a subclass allows it.
        if (!canEnableWhenPreviewActive && this.isPreviewActive)
            throw IllegalStateException("Cannot disable suggestion camera when preview active")

        // clear property.
        this.setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)

        // close handle
        this.enableHandle?.complete()

        // callback
        this.onDisable()
    }

    /**
     * Enable the ability of producing suggestion controls by depending camera device.
     *
     * @param flags Flags for enabling which provided by the Camera.
     * @return Handle which represent the ability, and complete once disabled. [Handle.INVALID] to fail to enable this ability.
     */
    @AccessOnDependencyThread
    override fun enable(flags: Int): Handle {
        // verify access
        this.verifyAccess()

        // With the default of false, enable must be called before preview starts; otherwise it
        // throws rather than returning Handle.INVALID.
        if (!canEnableWhenPreviewActive && this.isPreviewActive)
            throw IllegalStateException("Cannot enable suggestion camera when preview active")

        // clear last enable state
        this.enableHandle?.complete()

        // enable
        if (!onEnable(flags)) {
            // Any previous handle has already been completed at this point, so a failed re-enable
            // leaves no handle in the valid state and isEnabled becomes false.
            return Handle.INVALID
        }

        // return a new handle
        val handle = EnableHandle()
        // Only the newest handle is kept; isEnabled reads its validity, so the field itself is not
        // cleared on disable.
        this.enableHandle = handle
        return handle
    }

    /**
     * Whether this suggestion camera is currently enabled or not.
     */
    @ThreadSafe
    override val isEnabled: Boolean
        get() = this.enableHandle.isValid

    /**
     * Every preview hook below uses the explicitly chosen PreviewCaptureHandler implementation,
     * and subclasses override the hooks they need.
     */
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    /**
     * Runs on the camera device thread rather than the dependency thread, as its annotation
     * states.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        return super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<PreviewCaptureHandler>.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
    }

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        return super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)
    }


    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Runs on the camera device thread; onlyRepeating is passed through unchanged.
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, onlyRepeating: Boolean): OperationResult {
        return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, onlyRepeating)
    }

    /**
     * Runs on the camera device thread, like onClosingCaptureSession and onSendPreviewRequest.
     */
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        super<PreviewCaptureHandler>.onStoppingPreview(params)
    }
}
