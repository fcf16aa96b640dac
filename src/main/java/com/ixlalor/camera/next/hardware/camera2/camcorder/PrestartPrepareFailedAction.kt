/*
 * Reports a PREPARE_ERROR to the camcorder, using the token and params of the prestart action
 * whose prepare failed.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.camera.next.hardware.Camcorder

internal class PrestartPrepareFailedAction(val action: PrestartRecorderAction) : () -> Unit {
    override fun invoke() {
        action.camcorder.onError(action.recorderToken, action.params, Camcorder.Error.PREPARE_ERROR, "onPrestartRecorder() - Fail to call prepareMediaRecorder()")
    }
}
