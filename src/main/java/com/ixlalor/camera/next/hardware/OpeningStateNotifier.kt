/*
 * Function object that calls onOpening on a CameraStateReceiver and always returns true.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.camera.next.hardware.wrappers.CameraStateReceiver

internal object OpeningStateNotifier : (CameraStateReceiver<*>) -> Boolean
{
    override fun invoke(it: CameraStateReceiver<*>): Boolean
    {
        it.onOpening()
        return true
    }
}
