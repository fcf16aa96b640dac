/*
 * Forwards a token and recording params to the camcorder's onRecorderResumed callback.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

internal class RecorderResumedRef(val camcorder : CamcorderImpl) : (Any, CamcorderImpl.InternalRecordingParams) -> Unit {
    override fun invoke(t: Any, u: CamcorderImpl.InternalRecordingParams) = camcorder.onRecorderResumed(t, u)
}
