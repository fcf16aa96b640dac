package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.isAdvancedServiceMode
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * [com.ixlalor.camera.next.hardware.MacroCamera] facet camera implementation for Camera2.
 */
class OPMacroCameraImpl constructor(camera: Camera2)
    : OPSimpleFeatureCamera(camera, "Macro"), CaptureHandler, MacroCamera, PreviewCaptureHandler, StreamConfigSelector
{

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    // Companion objects.
    companion object
    {
        /**
         * [CaptureRequest] key to enable macro mode.
         */
        private val KEY_IS_MACRO_ENABLED: CaptureRequest.Key<Int /* Boolean */>? = newCaptureRequestKey<Int /* Boolean */>("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}IsMacroMode", Int::class.javaObjectType)

        /**
         * [CameraCharacteristics] key to get whether macro mode is supported or not.
         */
        private val KEY_IS_MACRO_SUPPORTED: CameraCharacteristics.Key<Int /* Boolean */>? = newCameraCharacteristicsKey<Int /* Boolean */>("${OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS}IsMacroSupported", Int::class.javaObjectType)
    }


    // Apply macro mode.
    @AccessOnDependencyThread
    private fun applyMacroMode(captureRequestBuilder: CaptureRequestBuilder) : OperationResult {
        // check state
        if (isDisabled)
            // The vendor key is Int-typed, so 0 and 1 stand for false and true. Both states are
            // written so a builder reused after disabling does not keep 1.
            captureRequestBuilder.set(KEY_IS_MACRO_ENABLED, Int::class.javaObjectType, 0)
        else
            captureRequestBuilder.set(KEY_IS_MACRO_ENABLED, Int::class.javaObjectType, 1)

        return OperationResult.SUCCEEDED
    }


    // Check whether camera can be enabled when preview is running or not.
    @ThreadSafe
    override val canEnableWhenPreviewActive: Boolean
        get() = lensType == CameraInfo.LensType.MULTIPLE


    // Called to check supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState() = true


    // Called when the macro camera is being disabled
    @AccessOnDependencyThread
    override fun onDisabling()
    {
        // send preview request
        this.core.requestSendPreviewRequest(this)

        // The preview request is queued before the base class finishes disabling; the macro key is
        // only written when that request is built, and applyMacroMode then reads isDisabled.
        super.onDisabling()
    }


    // Called when the camera is being enabled.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult
    {
        // get result
        val result = super.onEnabling()
        // Only FAILED stops enabling; any other result from the base class lets the flash and
        // multi-picture shot be disabled and a new preview request be sent.
        if (result == OperationResult.FAILED)
            return result

        // disable flash camera and multi picture shot capturing
        this.enablingResources += this.asInterface<FlashCamera>()?.disable()
        // The core is cast to Camera2Core without a check; each disable result joins
        // enablingResources with the flash result, so both stay held while macro is enabled.
        this.enablingResources += (this.core as Camera2Core).disableMultiPictureCapture()

        // send preview request to apply macro mode
        this.core.requestSendPreviewRequest(this)

        // SUCCEEDED is returned even when the flash disable yields null because no FlashCamera
        // interface is present.
        return OperationResult.SUCCEEDED
    }


    // Called to select capture request template.
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, captureParams: CaptureParams, templateRef: Ref<Int>): OperationResult
    {
        // check state
        if (this.isDisabled)
            // NONE means this handler makes no choice, so other handlers or the default template
            // decide.
            return OperationResult.NONE

        // use custom template
        if (captureParams.isMultiPictureShot)
        {
            val template = templateRef.get()
            // Another handler may already hold the template slot; a different value cannot be
            // shared, so the capture fails rather than replacing it.
            if (template != null && template != 5)
            {
                Log.e(TAG, "onSelectCaptureRequestTemplate() - Template is occupied by $template")
                return OperationResult.FAILED
            }
            // If the slot already holds 5, it is left as is and still counts as success, so two
            // handlers asking for the same template do not conflict.
            if (template == null)
                templateRef.set(5)
            return OperationResult.SUCCEEDED
        }

        // Captures that are not multi-picture shots leave the template choice to others.
        return OperationResult.NONE
    }


    // [StreamConfigSelector] Calls to prepare capture session parameters.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult
    {
        // apply macro mode
        if (super.onPrepareCaptureSessionParams(device, params, inputStream, outputStreams, paramsBuilder) == OperationResult.FAILED)
            // A failure from the base class stops session setup before the macro key is written
            // into the session parameters.
            return OperationResult.FAILED
        // The same key goes into the session parameters and every preview request, so both always
        // agree on the macro state.
        return this.applyMacroMode(paramsBuilder)
    }


    // Called to prepare for preview capture request.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder) =
            this.applyMacroMode(captureRequestBuilder)


    // Builder for [OPMacroCameraImpl].
    class Builder : AbstractCameraInterfaceBuilder<OPMacroCameraImpl>(OPMacroCameraImpl::class.java)
    {
        // Create camera interface.
        override fun build(camera: Camera): OPMacroCameraImpl?
        {
            // check service mode because not allowed in service mode
            if (camera !is Camera2 || camera !is OPCameraCore || (camera.onePlusCamera.isServiceMode && !camera.onePlusCamera.isAdvancedServiceMode))
                // The macro interface is not created in plain service mode; advanced service mode
                // still allows it.
                return null
            val cameraInfo = camera as Camera2

            // check camera characteristics
            if ((cameraInfo.characteristics[KEY_IS_MACRO_SUPPORTED, 0].toInt() == 0))
                return null

            return OPMacroCameraImpl(cameraInfo)
        }
    }
}
