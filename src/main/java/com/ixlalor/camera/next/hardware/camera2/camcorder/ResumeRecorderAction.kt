/*
 * Resumes a paused MediaRecorder and reports the outcome through impl.dispatcher at SEND priority.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.media.MediaRecorder
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl.InternalRecordingParams
import com.ixlalor.threading.DispatcherPriority

internal class ResumeRecorderAction(
    internal val impl: CamcorderImpl,
    private val recorder: MediaRecorder,
    internal val recorderToken: Any,
    internal val params: InternalRecordingParams
): () -> Unit {
    override fun invoke() {
        try {
            Log.d(impl.TAG, "onResumeRecorder() - Recorder resume [Start]")
            recorder.resume()
            impl.isMediaRecorderPaused = false
            Log.d(impl.TAG, "onResumeRecorder() - Recorder resume [End]")
        } catch(ex: Throwable) {
            Log.e(impl.TAG, "onResumeRecorder() - Fail to resume MediaRecorder", ex)
            impl.dispatcher.post(DispatcherPriority.SEND, ResumeRecorderFailedAction(this))
            return
        }
        // Reached only after a successful resume, once the paused flag is cleared.
        impl.dispatcher.post(DispatcherPriority.SEND, recorderToken, params, RecorderResumedRef(impl))
    }
}
