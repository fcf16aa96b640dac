/*
 * When invoked, asks the mode to toggle full-size pictures on the given camera and then
 * invalidates the camera. It returns SUCCEEDED every time, because neither call's result is
 * checked.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.OperationResult

class ToggleFullSizePictureAction(private val fullSizePictureCamera: FullPictureSizeCamera,
                                  private val mode: PhotoCaptureMode) : Function0<OperationResult> {
    override fun invoke(): OperationResult {

        mode.toggleFullSizePicture(fullSizePictureCamera)
        mode.invalidateCamera()
        return OperationResult.SUCCEEDED
    }
}
