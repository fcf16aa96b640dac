/*
 * Passes one preview Image and its extras to each PreviewFrameHandler it is invoked with, whatever
 * the handler's type parameter, and always returns true.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.wrappers.PreviewFrameHandler
import com.ixlalor.camera.next.media.Image

internal class ForwardPreviewFrame(
    private val frame: Image,
    private val state: Camera.Extras
) : (PreviewFrameHandler<*>) -> Boolean
{
    // Operator implementations.
    override fun invoke(handler: PreviewFrameHandler<*>): Boolean
    {
        handler.onPreviewFrameReceived(this.frame, this.state)
        return true
    }
}
