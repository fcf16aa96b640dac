/*
 * On click, closes the hint first and then notifies its mode through onUWFrontCameraHintClosed.
 */
package com.ixlalor.camera.capturemode

import android.view.View

internal class UWFrontCameraHintCloseListener(private val hint: PhotoCaptureMode.UWFrontCameraHint) : View.OnClickListener {
    override fun onClick(view: View) {
        hint.close()
        hint.mode.onUWFrontCameraHintClosed()
    }

}
