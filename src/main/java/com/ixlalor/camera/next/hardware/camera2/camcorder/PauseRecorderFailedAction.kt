/*
 * Handles a failed pause by clearing the camcorder's scheduled pause operation id, then reporting
 * a MEDIA_RECORDER error with the original token and params.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.camera.next.hardware.Camcorder

internal class PauseRecorderFailedAction(val action: PauseRecorderAction) : () -> Unit {
    override fun invoke() {
        action.camcorder.scheduledPauseOperationId = 0
        action.camcorder.onError(action.recorderToken, action.params, Camcorder.Error.MEDIA_RECORDER, "onPauseRecorder() - Fail to pause MediaRecorder")
    }
}
