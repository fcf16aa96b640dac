package com.ixlalor.camera.next.hardware.camera2

/**
 * To collect attached output handlers for preview.
 */
internal class CollectPreviewOutputHandler(
    private val previewOutputHandlers: ArrayList<GLPreviewOutputHandler>
) : (GLPreviewOutputHandler) -> Boolean
{
    // Operator implementations.
    override fun invoke(handler: GLPreviewOutputHandler): Boolean
    {
        // Always returns true, so every handler is collected in iteration order.
        this.previewOutputHandlers.add(handler)
        return true
    }
}
