/*
 * Posted to the GL thread dispatcher; it passes the listener's allocation to its owner.
 */
package com.ixlalor.camera.next.hardware.camera2

internal class PreviewFrameDispatchAction(val listener: PreviewBufferListener) : () -> Unit {
    override fun invoke() {
        listener.owner.onPreviewFrameReceivedFromGLContext(listener.allocation)
    }
}
