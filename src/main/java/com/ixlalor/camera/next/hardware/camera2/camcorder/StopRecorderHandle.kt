/*
 * A handle whose closing finishes stop preparation and triggers impl.onStopRecorder for its
 * recorder token and params.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.base.Handle
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl.InternalRecordingParams

class StopRecorderHandle(
    private val impl: CamcorderImpl,
    private val recorderToken: Any,
    private val params: InternalRecordingParams,
    name: String
) : Handle(name) {
    override fun onClose(flags: Int) {
        impl.verifyAccess()
        // Acts only while STOPPING and only if this exact handle is still the current preparation
        // handle. A stale or repeated close does nothing, because the first close resets that
        // handle to INVALID.
        if (impl.camcorderState == Camcorder.State.STOPPING && impl.stoppingPreparationHandle === this) {
            impl.isStoppingPrepared = true
            impl.stoppingPreparationHandle = Handle.INVALID
            impl.onStopRecorder(recorderToken, params)
        }
    }
}
