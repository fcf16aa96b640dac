/*
 * Creates a capture-decision camera bound to an OPHdrCameraImpl. It starts in the HDR camera's
 * mode and makes decisions only while HDR is enabled. It copies its detection results back into
 * the HDR camera's read-only properties.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.enablingState

internal class HdrCaptureDecisionCameraLambda(private val impl: OPHdrCameraImpl) : Function0<OPHdrCaptureDecisionCamera> {
    override fun invoke(): OPHdrCaptureDecisionCamera = object : OPHdrCaptureDecisionCamera("HdrCaptureDecisionCamera", impl) {
        // Capture decision is enabled only while HDR is enabled.
        override fun onCheckEnablingCaptureDecision(params: Camera.PreviewParams) = impl.enablingState.isEnabled
    }.apply {
        // The mode is copied once here; nothing in this lambda updates it afterwards.
        this.mode = impl.mode
        this.addCallback(OPHdrCaptureDecisionCamera.PROP_IS_HDR_DETECTED, PropertyChangedCallback<Boolean> { _, _, args ->
            impl.setReadOnly(HdrCamera.PROP_IS_HDR_REQUIRED, args.newValue)
        })
        // The low-light capture decision is stored under a differently named OPHdrCamera property.
        this.addCallback(OPHdrCaptureDecisionCamera.PROP_IS_LOW_LIGHT_HDR_CAPTURE_REQUIRED, PropertyChangedCallback<Boolean> { _, _, e ->
            impl.setReadOnly(OPHdrCamera.PROP_IS_LOW_LIGHT_HDR_DETECTED, e.newValue)
        })
    }
}
