/*
 * Prepares the MediaRecorder ahead of recording while the camcorder's recorder state is still
 * INITIAL, and marks it PREPARED on success; a failed prepare posts PrestartPrepareFailedAction
 * and stops there. Otherwise it posts RecorderPrestartedRef with the token and params at SEND
 * priority, so a recorder that is already prepared goes straight to that callback.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.media.MediaRecorder
import android.view.Surface

import com.ixlalor.base.Log
import com.ixlalor.threading.DispatcherPriority

internal class PrestartRecorderAction(
        val camcorder: CamcorderImpl,
        val surface: Surface,
        val recorder: MediaRecorder,
        val params: CamcorderImpl.InternalRecordingParams,
        val recorderToken: Any) : () -> Unit {
    override fun invoke() {
        if (camcorder.mediaRecorderState == CamcorderImpl.InternalState.INITIAL) {
            Log.d(camcorder.TAG, "onPrestartRecorder() - Recorder prepare [Start] - " + surface)
            if (!camcorder.prepareMediaRecorder(recorder, surface, params)) {
                camcorder.dispatcher.post(PrestartPrepareFailedAction(this))
                return
            }
            Log.d(camcorder.TAG, "onPrestartRecorder() - Recorder prepare [End]")
            camcorder.mediaRecorderState = CamcorderImpl.InternalState.PREPARED
        }
        camcorder.dispatcher.post(DispatcherPriority.SEND, recorderToken, params, RecorderPrestartedRef(camcorder))
    }
}
