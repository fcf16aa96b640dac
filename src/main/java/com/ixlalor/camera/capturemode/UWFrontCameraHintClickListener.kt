/*
 * Forwards a click on the hint's view to the hint's mode through onUWFrontCameraHintClick,
 * whichever view was clicked.
 */
package com.ixlalor.camera.capturemode

import android.view.View

internal class UWFrontCameraHintClickListener(private val hint: PhotoCaptureMode.UWFrontCameraHint) : View.OnClickListener {
    override fun onClick(view: View) {
        hint.mode.onUWFrontCameraHintClick();
    }
}
