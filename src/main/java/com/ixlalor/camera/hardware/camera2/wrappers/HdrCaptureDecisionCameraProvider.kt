/*
 * Builds an HDR capture-decision camera bound to an OPHdrV4CameraImpl and feeds its results back
 * into the impl. The decision camera asks the impl's HDR enabling state whether to decide at all,
 * takes the impl's mode once when built, and mirrors two flags into read-only properties on the
 * impl: HDR detected becomes HDR required, and low-light HDR capture required becomes low-light
 * HDR detected.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.camera2.Camera2

/**
 * Lambda for creating [OPHdrCaptureDecisionCamera] instance.
 */
internal class HdrCaptureDecisionCameraProvider(private val impl: OPHdrV4CameraImpl) : () -> OPHdrCaptureDecisionCamera {
    override fun invoke(): OPHdrCaptureDecisionCamera {
        // create HDR capture decision camera
        return object : OPHdrCaptureDecisionCamera("hdrCaptureDecisionCamera", impl as Camera2) {
            /** Check whether HDR capture ability is enabled or not. */
            override fun onCheckEnablingCaptureDecision(params: Camera.PreviewParams): Boolean {
                // Read on every check, so a change to the impl's HDR enabling state is seen
                // without building a new decision camera.
                return (impl as HdrCamera).enablingState.isEnabled
            }
        }.also {
            // setup properties
            it.mode = impl.mode
            // add callbacks
            it.addCallback(OPHdrCaptureDecisionCamera.PROP_IS_HDR_DETECTED, object : PropertyChangedCallback<Boolean> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                    // Only the new value is forwarded, so the impl's property always matches the
                    // decision camera's latest result.
                    impl.setReadOnly(HdrCamera.PROP_IS_HDR_REQUIRED, args.newValue)
                }
            })
            it.addCallback(OPHdrCaptureDecisionCamera.PROP_IS_LOW_LIGHT_HDR_CAPTURE_REQUIRED, object : PropertyChangedCallback<Boolean> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                    // The property names differ on each side; this is the second of the two
                    // mappings.
                    impl.setReadOnly(OPHdrCamera.PROP_IS_LOW_LIGHT_HDR_DETECTED, args.newValue)
                }
            })
        }
    }
}
