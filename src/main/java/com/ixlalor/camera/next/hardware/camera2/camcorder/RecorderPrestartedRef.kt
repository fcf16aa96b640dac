/*
 * Forwards a token and recording params to the camcorder's onRecorderPrestarted, as a two-argument
 * function object.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

internal class RecorderPrestartedRef(val camcorder: CamcorderImpl) : (Any, CamcorderImpl.InternalRecordingParams) -> Unit {
    override fun invoke(t: Any, u: CamcorderImpl.InternalRecordingParams) = camcorder.onRecorderPrestarted(t, u)
}
