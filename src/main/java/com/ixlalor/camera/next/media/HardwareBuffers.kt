package com.ixlalor.camera.next.media

import android.hardware.HardwareBuffer
import com.ixlalor.camera.next.loadNativeLibraries

/**
 * Lock all layers.
 */
fun HardwareBuffer.lockLayers(): Array<HardwareBufferLayer>
{
    // check state
    if (this.isClosed)
        // A closed buffer cannot be locked, so no layers are returned.
        return emptyArray()

    // load native API
    if (!loadNativeLibraries())
        // Without the native library there are no layers; callers then see zero strides and empty
        // buffers.
        return emptyArray()

    // call lock
    return nativeLockLayers(this, this.usage) ?: emptyArray()
}

/**
 * Unlock all layers.
 */
fun HardwareBuffer.unlockLayers()
{
    // load native API
    if (!loadNativeLibraries())
        // Without the native library there is nothing to unlock.
        return

    // call unlock
    nativeUnlockLayers(this)
}


// Lock all layers of HardwareBuffer.
private external fun nativeLockLayers(hardwareBuffer: HardwareBuffer, usage: Long): Array<HardwareBufferLayer>?

// Unlock all layers of HardwareBuffer.
private external fun nativeUnlockLayers(hardwareBuffer: HardwareBuffer)
