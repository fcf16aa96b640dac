/*
 * Deferred action that reports the callback's capture as dropped.
 */
package com.ixlalor.camera.next.hardware.camera2

internal class ReprocessPictureDroppedAction(private val callback: DroppableCaptureCallback) : () -> Unit {
    override fun invoke() {
        callback.onDropped()
    }
}
