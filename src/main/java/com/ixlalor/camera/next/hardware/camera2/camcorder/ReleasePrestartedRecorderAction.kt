/*
 * Releases the given MediaRecorder and logs before and after; anything thrown during release is
 * swallowed, so the caller sees no error and the end log is skipped.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.media.MediaRecorder

import com.ixlalor.base.Log

internal class ReleasePrestartedRecorderAction(val recorder : MediaRecorder, val camcorder : CamcorderImpl) : () -> Unit {
    override fun invoke() {
        try {
            Log.d(camcorder.TAG, "onPrestartRecorder() - Recorder release [Start]")
            recorder.release()
            Log.d(camcorder.TAG, "onPrestartRecorder() - Recorder release [End]")
        } catch (e: Throwable) {
            // Failures while releasing are ignored
        }
    }
}
