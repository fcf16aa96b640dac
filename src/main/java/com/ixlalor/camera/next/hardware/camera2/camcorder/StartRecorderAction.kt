/*
 * Prepares a MediaRecorder if needed, starts it, and reports the result back on impl.dispatcher at
 * SEND priority. Preparation runs only while mediaRecorderState is INITIAL. A failed start leaves
 * the state PREPARED, so a later run of this action goes straight to start(). On Android R and
 * later the camera's audio restriction is raised before start() and lowered again if start()
 * throws. Each failure posts impl.onError and returns early; success sets RECORDING and posts
 * onRecorderStarted.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.content.Context
import android.hardware.camera2.CameraDevice
import android.media.AudioManager
import android.media.MediaRecorder
import android.view.Surface
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl.InternalRecordingParams
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl.InternalState
import com.ixlalor.threading.DispatcherPriority

internal class StartRecorderAction(
    val impl: CamcorderImpl,
    val surface: Surface,
    val recorder: MediaRecorder,
    val params: InternalRecordingParams,
    val recorderToken: Any
): () -> Unit {
    override fun invoke() {
        // check state
        if (impl.mediaRecorderState == InternalState.INITIAL) {
            // prepare recorder
            Log.d(impl.TAG, "onStartRecorder() - Recorder prepare [Start] - $surface")
            // A failed prepare posts an error and returns without changing state or starting.
            if (!impl.prepareMediaRecorder(recorder, surface, params)) {
                impl.dispatcher.post(DispatcherPriority.SEND) {
                    impl.onError(recorderToken, params, Camcorder.Error.PREPARE_ERROR,
                        "onStartRecorder() - Fail to prepare MediaRecorder")
                }
                return
            }
            Log.d(impl.TAG, "onStartRecorder() - Recorder prepare [End]")

            // update state first
            impl.mediaRecorderState = InternalState.PREPARED
        }

        // start recording
        val isInCall = (impl.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.mode == AudioManager.MODE_IN_CALL
        // Non-null only when the AudioManager reports MODE_IN_CALL; a missing AudioManager yields
        // a null mode, which counts as not in call. In the in-call case start() is skipped, the
        // state is not moved to RECORDING, and the error is reported from the posted callback.
        val errorBeforeStartRecorder = if (isInCall) Camcorder.Error.IN_CALL else null
        if (errorBeforeStartRecorder == null) {
            try {
                // setCameraAudioRestriction exists only from API 30 (R), hence the version check;
                // a null device leaves the restriction unchanged.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                	(impl.core as Camera2Core).accessCameraDevice {
                		// Restrict vibration and sound while recording.
						it?.apply {
							setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_VIBRATION_SOUND)
						}
                    }
                }
                Log.d(impl.TAG, "onStartRecorder() - Recorder start [Start]")
                recorder.start()
                Log.d(impl.TAG, "onStartRecorder() - Recorder start [End]")
            } catch (ex: Throwable) {
                Log.e(impl.TAG, "onStartRecorder() - Fail to start MediaRecorder", ex)
                // Mirrors the restriction set before start(), clearing it so a failed start does
                // not leave sound and vibration restricted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                	(impl.core as Camera2Core).accessCameraDevice {
                		// Reset audio restriction.
                		it?.apply {
	                		setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_NONE)
						}
                    }
                }
                // The error is posted and execution returns without setting RECORDING.
                impl.dispatcher.post(DispatcherPriority.SEND) {
                    impl.onError(
                        recorderToken,
                        params,
                        Camcorder.Error.MEDIA_RECORDER,
                        "onStartRecorder() - Fail to start MediaRecorder"
                    )
                }
                return
            }

            // update state
            impl.mediaRecorderState = InternalState.RECORDING
        }

        // callback
        impl.dispatcher.post(DispatcherPriority.SEND) {
            // Runs on impl.dispatcher. The in-call error is reported through onError and also
            // stored as the read-only PROP_ERROR value before onRecorderStarted is called.
            errorBeforeStartRecorder?.let {
                impl.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "onStartRecorder() - Camcorder error : $it")
                impl.setReadOnly(Camcorder.PROP_ERROR, it)
            }
            impl.onRecorderStarted(recorderToken, params)
        }
    }
}
