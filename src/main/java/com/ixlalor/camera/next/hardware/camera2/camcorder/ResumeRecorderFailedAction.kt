/*
 * Reports a MEDIA_RECORDER error for a failed resume through the action's impl, reusing that
 * action's token and params.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.camera.next.hardware.Camcorder

internal class ResumeRecorderFailedAction(val action: ResumeRecorderAction) : () -> Unit {
    override fun invoke() {
        action.impl.onError(action.recorderToken, action.params, Camcorder.Error.MEDIA_RECORDER, "onResumeRecorder() - Fail to resume MediaRecorder")
    }
}
