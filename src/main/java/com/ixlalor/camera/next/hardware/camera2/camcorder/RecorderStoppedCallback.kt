/*
 * Adapts impl.onRecorderStopped into a two-argument function value, passing the recorder token and
 * recording params through unchanged.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl.InternalRecordingParams

internal class RecorderStoppedCallback(
    private val impl: CamcorderImpl
) : (Any, InternalRecordingParams) -> Unit {
    override fun invoke(recorderToken: Any, params: InternalRecordingParams) {
        impl.onRecorderStopped(recorderToken, params)
    }
}
