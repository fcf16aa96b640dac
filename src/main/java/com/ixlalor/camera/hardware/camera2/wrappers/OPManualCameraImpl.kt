/*
 * Adds a manual capture mode to a Camera2 device, and the Builder attaches it only to a device
 * that is also an OPCameraCore outside service mode. Enabling runs the base enable first, then
 * takes a resource that turns off multi-picture capture and publishes the enabled state; disabling
 * clears that state before the base teardown. While enabled, the decision hook tags processing
 * parameters with a manual capture mode. Session-type selection claims a platform-specific vendor
 * session type unless the FullPictureSizeCamera interface is present and enabled. The remaining
 * hooks forward to the default implementations of StreamConfigSelector and CaptureDecisionHandler.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.ManualControlCamera
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.ManualCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.util.MutableSize

/**
 * Implementation of [ManualCamera] based on [Camera2].
 */
class OPManualCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "ManualCamera"), ManualCamera, ManualControlCamera, StreamConfigSelector, CaptureDecisionHandler{

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Forwards to OPSimpleFeatureCamera with nothing added; onBind below does the same.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    /**
     * The session type is fixed once, when the class loads, from the running platform: SM8250 and
     * later use the first value and older platforms the second. onSelectCaptureSessionType writes
     * and compares against this value.
     */
    companion object {
        // Private constants
        private val SESSION_TYPE_MANUAL_MODE = if (HardwarePlatform.current >= HardwarePlatform.SM8250)
                0xA002
            else
                0x8002
    }

    // Private fields
    private val fullPictureSizeCamera by lazy { (this as Camera).asInterface(FullPictureSizeCamera::class.java) }

    /**
     * Each of these overrides names its supertype with super<...>, so the call runs that
     * interface's own default implementation; no logic is added here.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: com.ixlalor.camera.next.hardware.Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle) =
        super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: com.ixlalor.camera.next.hardware.Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle) =
            super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)

    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: com.ixlalor.camera.next.hardware.Camera.PreviewParams, info: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder) =
            super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)

    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: com.ixlalor.camera.next.hardware.Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult =
        super<StreamConfigSelector>.onPrepareStreams(device, params, inputStreamRef, outputStreams)

    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: com.ixlalor.camera.next.hardware.Camera.PreviewParams) = super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)

    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: com.ixlalor.camera.next.hardware.Camera.PreviewParams, formatRef: Ref<Int>) =
            super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)

    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: com.ixlalor.camera.next.hardware.Camera.PreviewParams, selectedSize: MutableSize) =
            super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)

    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: com.ixlalor.camera.next.hardware.Camera.PreviewParams, selectedSize: MutableSize) =
            super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)

    /**
     * Reports support unconditionally, because the Builder already decides which cameras get this
     * interface.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState() = true

    @AccessOnDependencyThread
    override fun onDisabled() {
        // Clears the published enabled state before the base class finishes disabling, mirroring
        // the true value set at the end of onEnabling.
        setReadOnly(ManualCamera.PROP_IS_ENABLED, false)
        super.onDisabled()
    }

    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // check state
        if (super.onEnabling() != OperationResult.SUCCEEDED)
            // Any base result other than SUCCEEDED, not only FAILED, becomes FAILED here, so no
            // resource is taken and no property is set.
            return OperationResult.FAILED

        // acquire required resources
        enablingResources += (core as Camera2Core).disableMultiPictureCapture()

        // update state
        setReadOnly(ManualCamera.PROP_IS_ENABLED, true)
        // The enabled state is published only after the multi-picture resource has been added to
        // enablingResources.
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: com.ixlalor.camera.next.hardware.Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        if ((this[SimpleFeatureCamera.PROP_IS_ENABLED]) != true)
            // NONE means this feature takes no part while it is disabled, and processingParams is
            // left untouched.
            return OperationResult.NONE

        // apply parameters
        processingParams.putString("CaptureMode", "Manual")

        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: com.ixlalor.camera.next.hardware.Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if ((this[SimpleFeatureCamera.PROP_IS_ENABLED]) != true)
            return OperationResult.NONE
        // The interface is looked up lazily, on first use, through asInterface. When it is absent,
        // the let block is skipped. When it is enabled, this feature gives up the session choice
        // by returning NONE.
        fullPictureSizeCamera?.let {
            if ((it as SimpleFeatureCamera).isEnabled) {
                return OperationResult.NONE
            }
        }

        // select session type
        val sessionType = sessionTypeRef.get()
        // A null reference means no other participant has picked a type yet, so the manual-mode
        // value is written and the method falls through to SUCCEEDED.
        if (sessionType == null) {
            sessionTypeRef.set(SESSION_TYPE_MANUAL_MODE)
        }
        else if (sessionType == SESSION_TYPE_MANUAL_MODE) {
            // Another participant already chose the same value, which is compatible, so nothing is
            // written.
            return OperationResult.SUCCEEDED
        }
        else {
            // Any other value already in the reference conflicts with manual mode, so the existing
            // type is logged and FAILED is returned to the session setup.
            Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $sessionType")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * OPManualCameraImpl builder.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPManualCameraImpl>(OPManualCameraImpl::class.java) {
        override fun build(camera: com.ixlalor.camera.next.hardware.Camera) =
            if (camera is Camera2 && camera is OPCameraCore && !camera.onePlusCamera.isServiceMode)
                OPManualCameraImpl(camera)
            else
                null
    }
}
