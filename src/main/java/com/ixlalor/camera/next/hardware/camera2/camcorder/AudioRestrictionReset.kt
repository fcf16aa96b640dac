/*
 * Clears any camera audio restriction on a non-null device, swallowing every exception so the
 * reset never throws.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraDevice

/**
 * Reset audio restriction.
 */
internal object AudioRestrictionReset : ((CameraDevice?)->Unit)
{
    // Invoke.
    override fun invoke(device: CameraDevice?)
    {
        // A null device is a no-op.
        if (device != null)
        {
            try
            {
                device.setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_NONE)
            }
            catch (ex: Throwable)
            {}
        }
    }
}
