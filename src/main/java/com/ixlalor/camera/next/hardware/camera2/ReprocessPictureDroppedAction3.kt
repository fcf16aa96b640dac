/*
 * Invoking it calls the callback's onDropped, like ReprocessPictureDroppedAction.
 */
package com.ixlalor.camera.next.hardware.camera2

internal class ReprocessPictureDroppedAction3(private val callback: DroppableCaptureCallback) : () -> Unit {
    override fun invoke() {
        callback.onDropped()
    }
}
