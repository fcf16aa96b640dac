/*
 * Each call returns a new UniqueDispatcherOperation, built with the mode, whose body closes the
 * mode's uwFrontCameraHint when one is present.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.threading.UniqueDispatcherOperation

class CloseUWFrontCameraHintOperation(private val mode: PhotoCaptureMode) : Function0<UniqueDispatcherOperation> {
    override fun invoke(): UniqueDispatcherOperation {
        return UniqueDispatcherOperation(mode) {
            this.mode.uwFrontCameraHint?.close()
        }
    }
}
