/*
 * Handles a successful pause by clearing the scheduled pause operation id, then notifying the
 * camcorder's onRecorderPaused.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

internal class RecorderPausedAction(val action: PauseRecorderAction) : () -> Unit {
    override fun invoke() {
        action.camcorder.scheduledPauseOperationId = 0
        action.camcorder.onRecorderPaused(action.recorderToken, action.params)
    }
}
