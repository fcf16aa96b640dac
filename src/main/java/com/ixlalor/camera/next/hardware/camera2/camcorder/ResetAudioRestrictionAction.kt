/*
 * Sets a camera device's audio restriction back to none; a null device is skipped and any thrown
 * error is swallowed.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraDevice

internal object ResetAudioRestrictionAction: (CameraDevice?) -> Unit {
    override fun invoke(device: CameraDevice?) {
        try{
            device?.apply {
                setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_NONE)
            }
        }catch (ex: Throwable) {
        }
    }
}
