package com.ixlalor.camera.next.hardware

/**
 * Class to close camera device.
 */
internal class CloseDeviceAction<TDevice : Any>(private val core:AbstractCameraCore<TDevice>) : ()->Unit
{
    /**
     * Call to close camera device.
     */
    override fun invoke()
    {
        // Device is read once so a concurrent change cannot make it null between the check and the
        // close.
        val device = core.device
        if(device != null)
            core.closeDeviceSafely(device);
    }
}
