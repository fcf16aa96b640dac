/*
 * Function object that calls onOpened on a CameraStateReceiver and always returns true.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.camera.next.hardware.wrappers.CameraStateReceiver

internal object OpenedStateNotifier : (CameraStateReceiver<*>) -> Boolean
{
    override fun invoke(it: CameraStateReceiver<*>): Boolean
    {
        it.onOpened()
        return true
    }
}
