/*
 * When run, tells the viewfinder that the view's surface is ready, if the view reports it so.
 */
package com.ixlalor.camera.ui

import android.util.Size

import com.ixlalor.camera.next.widget.CameraPreviewSurfaceView

/**
 * Action to handle SurfaceView ready state changes.
 */
class SurfaceViewReadyAction(private val view: CameraPreviewSurfaceView, private val viewfinder: ViewfinderImpl,
                             previewSizeToSet: Size) : () -> Unit {

    override fun invoke() {
        // Nothing is sent while the surface is not ready, so this action never reports false.
        if (this.view.isSurfaceReady)
            this.viewfinder.onDirectOutputSurfaceReadyStateChanged(true)
    }
}
