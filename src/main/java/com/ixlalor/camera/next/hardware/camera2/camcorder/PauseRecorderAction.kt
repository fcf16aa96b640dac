/*
 * Pauses a MediaRecorder for the camcorder, then reports the outcome by posting a follow-up action
 * to the camcorder's dispatcher at SEND priority: RecorderPausedAction on success, or
 * PauseRecorderFailedAction if pausing throws.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.media.MediaRecorder

import com.ixlalor.base.Log
import com.ixlalor.threading.DispatcherPriority

internal class PauseRecorderAction(
        val camcorder: CamcorderImpl,
        val recorder: MediaRecorder,
        val recorderToken: Any,
        val params: CamcorderImpl.InternalRecordingParams) : () -> Unit {
    override fun invoke() {
        try {
            Log.d(camcorder.TAG, "onPauseRecorder() - Recorder pause [Start]")
            recorder.pause()
            // Set only after pause() returns, so a throwing pause leaves the flag unchanged.
            camcorder.isMediaRecorderPaused = true
            Log.d(camcorder.TAG, "onPauseRecorder() - Recorder pause [End]")
        } catch (e: Throwable) {
            Log.e(camcorder.TAG, "onPauseRecorder() - Fail to pause MediaRecorder", e)
            camcorder.dispatcher.post(DispatcherPriority.SEND, PauseRecorderFailedAction(this))
            return
        }
        camcorder.dispatcher.post(DispatcherPriority.SEND, RecorderPausedAction(this))
    }
}
