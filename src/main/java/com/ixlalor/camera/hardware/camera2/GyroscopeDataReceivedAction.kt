/*
 * Forwards one gyroscope sample and its preview params to whichever GyroscopeHandler it is applied
 * to, and always reports true.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.hardware.GyroscopeHandler
import com.ixlalor.camera.next.hardware.Camera

internal class GyroscopeDataReceivedAction(val params: Camera.PreviewParams, val values:FloatArray) : (GyroscopeHandler<*>) -> Boolean {

    override fun invoke(handler: GyroscopeHandler<*>): Boolean {
        handler.onGyroscopeDataReceived(params, values)
        return true
    }
}
