/*
 * Tells a preview result handler to release resources held for the given preview params, always
 * returning true.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewResultHandler

internal class OnReleasePreviewResourcesAction(private val params: Camera.PreviewParams) : (PreviewResultHandler) -> Boolean {
    override fun invoke(it: PreviewResultHandler): Boolean {
        it.onReleasePreviewResources(params)
        return true
    }
}
