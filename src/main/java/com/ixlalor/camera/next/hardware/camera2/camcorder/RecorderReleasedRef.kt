/*
 * Forwards a token and recording params to the camcorder's onRecorderReleased callback.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

internal class RecorderReleasedRef(val camcorder: CamcorderImpl) : (Any, CamcorderImpl.InternalRecordingParams) -> Unit {
    override fun invoke(t: Any, u: CamcorderImpl.InternalRecordingParams) = camcorder.onRecorderReleased(t, u)
}
