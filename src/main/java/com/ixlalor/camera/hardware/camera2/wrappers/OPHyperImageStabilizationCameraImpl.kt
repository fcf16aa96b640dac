/*
 * Adds hyper image stabilization to a back wide-angle Camera2 device by wrapping it and hooking
 * into the preview, stream-configuration and picture-processing callbacks. Most overrides pass the
 * call on to one named supertype's implementation through super<...>, and only a few change
 * behavior. Setting PROP_IS_ENABLED to true disables flash and zoom and keeps the returned handles
 * until the property is set back to false. While the property is on, preview requests get an
 * explicit video stabilization mode and the capture session type comes from a feature value.
 * Picture processing drops the "DistortionCorrection" unit. The property can only change while
 * preview is inactive, so session and stream choices made at preview start always see one
 * consistent state.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

/**
 * Camera implementation of hyper image stabilization, which disables flash and zoom while enabled.
 */
class OPHyperImageStabilizationCameraImpl(camera: Camera2): OPCamera2Wrapper(camera), AppPictureProcessingCaptureHandler, HyperImageStabilizationCamera, PreviewCaptureHandler, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only forwards to the wrapper base. The cached flashCamera and zoomCamera and the
        // disabling handle set are left untouched here.
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only forwards to the wrapper base. Flash and zoom interfaces are looked up lazily in
        // set() rather than at bind time.
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }


    /** Builder. */
    class Builder: AbstractCameraInterfaceBuilder<OPHyperImageStabilizationCameraImpl>(OPHyperImageStabilizationCameraImpl::class.java) {

        /**
         * Returns null to mean this wrapper does not apply, so the caller gets no
         * HyperImageStabilizationCamera for that camera.
         */
        override fun build(camera: Camera): OPHyperImageStabilizationCameraImpl? {
            // All four conditions must hold. For example, a back camera with a lens type other
            // than WIDE, or any front camera, yields null even when the feature flag is on.
            if (camera is Camera2
                    && camera.lensFacing == CameraInfo.LensFacing.BACK
                    && camera.lensType == CameraInfo.LensType.WIDE
                    && FEATURE_IS_ENABLED.isTrue) {
                // The Camera2 smart cast from the is-check is what allows the constructor call
                // here.
                return OPHyperImageStabilizationCameraImpl(camera)
            }
            // Reached for non-Camera2 cameras, non-back or non-wide lenses, or when
            // FEATURE_IS_ENABLED is false.
            return null
        }
    }

    /**
     * These features are read each time they are needed, not cached, so a change to a feature
     * value affects the next callback. FEATURE_IS_ENABLED is checked only in Builder.build().
     */
    companion object {
        /** To enable standard video stabilization. */
        private val FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION = Feature.create("OPHyperImageStabilizationCamera.EnableStandardVideoStabilization")
        /** To set session type value. */
        private val FEATURE_SESSION_TYPE = Feature.create("OPHyperImageStabilizationCamera.SessionType")
        /** To control whether HIS is available or not. */
        private val FEATURE_IS_ENABLED = Feature.create("OPHyperImageStabilizationCamera.IsEnabled")
    }


    // Private fields
    private var cameraDisablingHandleSet = Handle.INVALID
    /**
     * Cached on first enable; left null while asInterface returns null, so the lookup is retried
     * on every later enable.
     */
    private var flashCamera: FlashCamera? = null
    /**
     * Same lazy caching rule as flashCamera, but for the zoom interface.
     */
    private var zoomCamera: ZoomCamera? = null


    // Constructor
    init {
        // Turns on logging for changes of the enabled property as soon as the wrapper is
        // constructed.
        enablePropertyLogs(HyperImageStabilizationCamera.PROP_IS_ENABLED, 1)
    }


    /** Build preview capture requests. */
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult =
            super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)

    /** Called when closing capture session. */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult =
            super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)

    /** Called to estimate memory usage for post-processing. */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult =
            super<AppPictureProcessingCaptureHandler>.onEstimatePictureProcessingMemoryUsage(params, availableStreams, estimatedBytesRef)

    /** Called to handle picture processing completed event. */
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, state: Int, extras: Bundle): OperationResult =
            super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, state, extras)

    /** Called to prepare parameters for capture session. */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, info: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult =
            super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)

    /** Called to prepare beginning post-processing. */
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, inputFrameCount: Int, processingId: String, processingParams: Bundle): OperationResult =
            super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, inputFrameCount, processingId, processingParams)

    /** Called to prepare starting preview. */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult =
            super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)

    /** Called to prepare streams. */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult =
            super<StreamConfigSelector>.onPrepareStreams(device, params, inputStreamRef, outputStreams)

    /** Called to handle preview capture completed. */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) =
            super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)

    /** Called to handle result picture received. */
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult =
            super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)

    /** Called to release preview resources. */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) =
            super<PreviewCaptureHandler>.onReleasePreviewResources(params)

    /** Called to select picture stream format. */
    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult =
            super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)

    /** Called to select preview frame size. */
    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult =
            super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)

    /** Called to select capture request template for preview. */
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult =
            super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)

    /** Called when select size of frame callback buffer. */
    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult =
            super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)

    /** Called to select output streams. */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult =
            super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)

    /** Called to send repeating capture request for preview. */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, singleRepeatRequest: Boolean): OperationResult =
            super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, singleRepeatRequest)

    /** Called when stopping preview. */
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) =
            super<PreviewCaptureHandler>.onStoppingPreview(params)

    /** Called to verify whether result picture is acceptable by application or not. */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult =
            super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)


    /** Called to compose post-processing. */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // Only a FAILED result from the base stops processing here. NONE and SUCCEEDED from the
        // base both continue to this class's own adjustment.
        if (super.onPreparePictureProcessing(captureParams, index, processingId, frame, processingParams, processingUnit) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // With the property off or standard video stabilization disabled, the processing units
        // stay as the base left them, and NONE reports that nothing was changed here.
        if (!this.isEnabled || !FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION.isTrue) {
            return OperationResult.NONE
        }
        // Removing a name that is not in the set does nothing, so SUCCEEDED is still returned in
        // that case.
        processingUnit.remove("DistortionCorrection")
        return OperationResult.SUCCEEDED
    }


    /** Called to prepare preview capture request. */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // The base result is kept so it can be passed through unchanged while stabilization is
        // off.
        val result = super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // When disabled, the builder is returned exactly as the base prepared it, including any
        // stabilization mode set earlier.
        if (!this.isEnabled) {
            return result
        }

        // check if need to enable standard video stabilization
        if (FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION.isTrue) {
            // When enabled, the mode is always written explicitly, to ON or to OFF. Either way it
            // overrides whatever the template or the base set.
            captureRequestBuilder.set<Int>(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
        } else {
            captureRequestBuilder.set<Int>(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        }
        return OperationResult.SUCCEEDED
    }


    /** Called to select capture session type. */
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // NONE leaves sessionTypeRef untouched, so another handler or the default picks the
        // session type.
        if (!this.isEnabled) {
            return OperationResult.NONE
        }
        // A non-null value means an earlier handler already chose a session type. This handler
        // must then agree with it rather than overwrite it.
        val sessionTypeValue = sessionTypeRef.get()
        if (sessionTypeValue != null) {
            // A matching value counts as success. For example, if the ref already holds the same
            // integer that FEATURE_SESSION_TYPE returns, nothing is changed.
            if (sessionTypeValue == FEATURE_SESSION_TYPE.getInt()) {
                return OperationResult.SUCCEEDED
            }
            // A different preset value conflicts with the type this mode needs, so the conflict is
            // logged and FAILED is returned.
            Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $sessionTypeValue")
            return OperationResult.FAILED
        }
        // With no earlier choice, the feature's integer becomes the session type.
        sessionTypeRef.set(FEATURE_SESSION_TYPE.getInt())
        return OperationResult.SUCCEEDED
    }


    /** Called to set property value. */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {

        // check key
        if (key == HyperImageStabilizationCamera.PROP_IS_ENABLED) {

            // check access
            this.verifyAccess()

            // check state
            if ((this as Camera).isPreviewActive) {
                // Session type, stabilization mode and processing units are chosen from the
                // enabled state during preview setup. Changing the state mid-preview would leave
                // them out of sync, so the change is rejected. The access check above runs first,
                // so a call from the wrong thread fails before this state check.
                throw IllegalStateException("Cannot change state when preview is active")
            }

            // check state
            val isEnabled = value as Boolean
            // Setting the same value again returns false and skips super.set. This also keeps a
            // repeated enable from disabling flash and zoom a second time.
            if (isEnabled == this.isEnabled) {
                return false
            }

            // start/stop
            if (isEnabled) {

                // create handle set
                var handleSet = HandleSet()

                // find FlashCamera and disable it
                var flashCamera = this.flashCamera
                // Looked up only when not cached. A null result is not cached, so the lookup is
                // retried on the next enable.
                if (flashCamera == null) {
                    flashCamera = (this as Camera).asInterface(FlashCamera::class.java)
                    if (flashCamera != null)
                        this.flashCamera = flashCamera
                }
                // A missing FlashCamera is skipped, so the handle set may end up with zero, one or
                // two handles.
                if (flashCamera != null) {
                    handleSet.addHandle(flashCamera.disable())
                }

                // find ZoomCamera and disable it
                var zoomCamera = this.zoomCamera
                // Same lazy lookup and caching rule as for flash.
                if (zoomCamera == null) {
                    zoomCamera = (this as Camera).asInterface(ZoomCamera::class.java)
                    if (zoomCamera != null)
                        this.zoomCamera = zoomCamera
                }
                // As with flash, a camera without ZoomCamera simply adds no handle.
                if (zoomCamera != null)
                    handleSet.addHandle(zoomCamera.disable())

                // keep handles to restore flash and zoom later
                cameraDisablingHandleSet = handleSet

                // update property
                return super.set(key, value)
            } else {

                // restore flash and zoom
                cameraDisablingHandleSet.close()

                // update property
                return super.set(key, value)
            }
        }

        // Keys other than PROP_IS_ENABLED go straight to the wrapper base with no access or
        // preview check here.
        return super.set(key, value)
    }
}
