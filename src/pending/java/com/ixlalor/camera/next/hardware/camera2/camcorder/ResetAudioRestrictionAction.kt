package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraDevice

/**
 * A null device is ignored; otherwise audio restriction goes back to NONE.
 */
internal object ResetAudioRestrictionAction : (CameraDevice?) -> Unit {
    override fun invoke(cameraDevice: CameraDevice?) {
        cameraDevice?.setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_NONE)
    }
}
