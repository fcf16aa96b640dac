package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.AbstractCompanionCamera2
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewResultHandler

/**
 * Abstract camera implementation to perform capture decision.
 */
abstract class OPHdrCaptureDecisionCamera(tag: String, camera: Camera2)
    : AbstractCompanionCamera2<Camera2>(tag, camera), CaptureDecisionHandler, PreviewCaptureHandler, PreviewResultHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<AbstractCompanionCamera2>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<AbstractCompanionCamera2>.onBind(wrappedCamera)
    }


    companion object {
        /**
         * [Boolean] property to indicate whether HDR capture decision is required or not.
         */
        val PROP_IS_HDR_CAPTURE_REQUIRED = PropertyKey<Boolean>("IsHdrCaptureRequired", Boolean::class.javaObjectType, OPHdrCaptureDecisionCamera::class.java, false)
        /**
         * [Boolean] property to indicate HDR scene or not.
         */
        val PROP_IS_HDR_DETECTED = PropertyKey<Boolean>("IsHdrDetected", Boolean::class.javaObjectType, OPHdrCaptureDecisionCamera::class.java, false)
        /**
         * [Boolean] property to indicate whether Low light HDR capture decision is required or not.
         */
        val PROP_IS_LOW_LIGHT_HDR_CAPTURE_REQUIRED = PropertyKey<Boolean>("IsLowLightHdrCaptureRequired", Boolean::class.javaObjectType, OPHdrCaptureDecisionCamera::class.java, false)

        /**
         * [CaptureResult.Key] for getting whether DRC scene is HDR or not.
         */
        private val KEY_IS_DRC_HDR_SCENE by lazy {
            // The vendor key is created lazily, on first use.
            newCaptureResultKey("com.qti.stats_control.is_drc_hdr_scene", Int::class.javaObjectType)
        }

        /**
         * [CaptureResult.Key] for getting whether HDR scene is HDR or not.
         */
        private val KEY_IS_HDR_DETECTED by lazy {
            newCaptureResultKey("com.qti.stats_control.hdr_detected", Int::class.javaObjectType)
        }
    }


    /**
     * Whether capture decision has been enabled for current camera or not.
     */
    @AccessOnDependencyThread
    var isCaptureDecisionEnabled = false
        /**
         * This value is written only when a preview starts and when preview resources are
         * released.
         */
        private set

    /**
     * Current HDR mode.
     */
    @AccessOnDependencyThread
    var mode: HdrCamera.Mode = HdrCamera.Mode.AUTO

    // Called when building preview capture requests.
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        return super.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    // Called when capture session is about to close.
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        return super.onClosingCaptureSession(device, captureSession, params)
    }

    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // A failure from the base class stops this step before any HDR property is updated.
        if (super.onCaptureDecisionCompleted(previewParams, result, data, tag) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // In this case neither property is written, so values from an earlier decision stay in
        // place until onReleasePreviewResources() clears them.
        if (mode == HdrCamera.Mode.OFF || !isCaptureDecisionEnabled)
            return OperationResult.NONE

        // HDR suggestion 2 means low light HDR, 0 means no HDR
        val isLowLightHdrRequired = data.getInt("HdrSuggestion", 0) == 2

        // Setting IsLowLightHDRCaptureRequired ReadOnly for HDR
        setReadOnly(PROP_IS_LOW_LIGHT_HDR_CAPTURE_REQUIRED, isLowLightHdrRequired)

        // HDR capture is required when the suggestion is low light, when the mode is ON, or when
        // the suggestion is any nonzero value. A suggestion of 2 already counts as nonzero, so the
        // low light check never changes the outcome. With mode ON and suggestion 0 the result is
        // still true. With mode AUTO and suggestion 1 it is true, but low light HDR is false.
        setReadOnly(PROP_IS_HDR_CAPTURE_REQUIRED,
                isLowLightHdrRequired || mode == HdrCamera.Mode.ON
                        || data.getInt("HdrSuggestion", 0) != 0)
        return OperationResult.SUCCEEDED
    }

    // Called to prepare parameters for capture decision.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        // When capture decision is disabled, "HdrMode" is not put into the parameters at all.
        if (!isCaptureDecisionEnabled)
            return OperationResult.NONE
        // update HDR mode
        val modeValue = when (mode) {
            HdrCamera.Mode.AUTO -> 1
            HdrCamera.Mode.ON -> 2
            else -> 0
        }
        decisionParams.putInt("HdrMode", modeValue)
        return OperationResult.SUCCEEDED
    }

    // Called to prepare parameters for capture decision processing.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // decision unit
        selectedUnit.add("HDR")
        selectedUnit.add("LowLightHDR")
        return OperationResult.SUCCEEDED
    }

    // Called to check whether capture decision should be enabled.
    @AccessOnDependencyThread
    protected abstract fun onCheckEnablingCaptureDecision(params: Camera.PreviewParams): Boolean

    // Called every time when starting Preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // The enablement check runs again on every preview start, before the base class prepares
        // the preview. It can therefore differ from one preview to the next.
        isCaptureDecisionEnabled = onCheckEnablingCaptureDecision(params)
        return super.onPrepareStartingPreview(handle, device, params)
    }

    // Called when preview capture is completed.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        super<PreviewResultHandler>.onPreviewCaptureCompleted(params, request, result, state)
        // Detection is refreshed only in AUTO mode. In ON or OFF mode, PROP_IS_HDR_DETECTED keeps
        // the value it last had.
        if (mode == HdrCamera.Mode.AUTO) {
            // This comparison depends on the declaration order of the HardwarePlatform enum.
            // Platforms at or after SM8250 read the hdr_detected key. Earlier platforms read the
            // DRC scene key instead.
            if (HardwarePlatform.current.ordinal >= HardwarePlatform.SM8250.ordinal){
                // On newer platforms, detection is updated only while app picture processing is
                // enabled. Otherwise the last value is kept. The cast throws if core is not an
                // OPCameraCore.
                if ((core as OPCameraCore).isAppPictureProcessingEnabled){
                    // When the result lacks the key, it reads as 0, which means not detected.
                    setReadOnly(PROP_IS_HDR_DETECTED, result.get(KEY_IS_HDR_DETECTED, 0) == 1)
                }
            }else{
                setReadOnly(PROP_IS_HDR_DETECTED, result.get(KEY_IS_DRC_HDR_SCENE, 0) == 1)
            }

        }
    }

    // Called when releasing preview resources.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // All state is cleared before the base class releases its resources, so nothing set during
        // the old preview carries over to the next one.
        isCaptureDecisionEnabled = false
        setReadOnly(PROP_IS_LOW_LIGHT_HDR_CAPTURE_REQUIRED, false)
        setReadOnly(PROP_IS_HDR_CAPTURE_REQUIRED, false)
        setReadOnly(PROP_IS_HDR_DETECTED, false)
        super<PreviewResultHandler>.onReleasePreviewResources(params)
    }

    // Called when releasing resources for capture decision.
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
        super.onReleaseCaptureDecisionResources(previewParams)
    }

    // Called every time when selecting template for preview capture request.
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        return super.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }

    // Called every time when selecting output streams for preview.
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }

    // Called when preparing preview request.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
    }

    // Called every time when sending a group of preview requests.
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, repeatForever: Boolean): OperationResult {
        return super.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, repeatForever)
    }

    // Called when stopping Preview.
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        super.onStoppingPreview(params)
    }

}
