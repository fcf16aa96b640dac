/*
 * When run, tells the viewfinder that the view's surface texture is ready, if the view reports it
 * so.
 */
package com.ixlalor.camera.ui

import android.util.Size

import com.ixlalor.camera.next.widget.CameraPreviewTextureView

/**
 * Action to handle SurfaceTextureView ready state changes.
 */
class SurfaceTextureViewReadyAction(private val view: CameraPreviewTextureView, private val viewfinder: ViewfinderImpl,
                                    previewSizeToSet: Size) : () -> Unit {

    override fun invoke() {
        // Nothing is sent while the texture is not ready, so this action never reports false.
        if (this.view.isSurfaceTextureReady)
            this.viewfinder.onDirectOutputSurfaceTextureReadyStateChanged(true)
    }
}
