/*
 * Packages the camcorder's checkReady call as a no-argument function object.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

internal class CheckReadyAction(val camcorder: CamcorderImpl) : () -> Unit {
    override fun invoke() = camcorder.checkReady()
}
