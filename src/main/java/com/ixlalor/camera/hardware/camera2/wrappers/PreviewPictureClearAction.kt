/*
 * Clears the preview picture and its bounds, then raises the preview-picture-updated event with
 * empty args so listeners see the cleared state.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.EventArgs
import com.ixlalor.camera.next.hardware.PanoramaCamera

internal class PreviewPictureClearAction(private val impl: MorphoPanoramaCameraImpl) : () -> Unit {
    override fun invoke() {
        impl.previewPicture = null
        impl.previewPictureBounds = null
        impl.raise(PanoramaCamera.EVENT_PREVIEW_PICTURE_UPDATED, EventArgs.EMPTY)
    }
}
