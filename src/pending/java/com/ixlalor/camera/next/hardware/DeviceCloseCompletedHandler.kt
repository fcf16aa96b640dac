package com.ixlalor.camera.next.hardware

/**
 * Class for sub-class to handle device closed notification.
 */
internal class DeviceCloseCompletedHandler(private val core: AbstractCameraCore<*>) :
        (Any?) -> Unit
{
    /**
     * Call to handle device closed notification.
     */
    override fun invoke(device: Any?)
    {
        // The device may be null, so the core must accept a missing device.
        core.onDeviceCloseCompleted(device);
    }
}
