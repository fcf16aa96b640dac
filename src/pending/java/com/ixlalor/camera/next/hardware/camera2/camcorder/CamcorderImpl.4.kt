package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.media.MediaRecorder
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.getCamcorderState
import com.ixlalor.camera.next.hardware.getPreviewState
import com.ixlalor.camera.next.hardware.getVideoSize
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

open class CamcorderImpl : AbstractCamera2Wrapper(), Camcorder,
        CaptureHandler, GLPreviewFilter, StreamConfigSelector, PictureSizesSelector<Camera2>,
        PreviewCaptureHandler, PreviewStateReceiver<Camera2> {

    // Private fields.
    @Volatile
    internal var glVideoFrameDelayTime: Long = 0
    internal var prepareStartingPreviewHandle: Handle? = null
    private var prestartRecordingParams: Camcorder.RecordingParams? = null
    private var previewCaptureCompletedTimeoutOperation: UniqueDispatcherOperation? = null
    private var recorder: MediaRecorder? = null
    internal var recorderSurface: Surface? = null
    internal var streamSurface: Surface? = null
    internal var surfaceConfigRecorder: MediaRecorder? = null
    private var videoFrameDelayTime: Long = 0
    internal var recorderToken: Any? = null
    private var requestPreviewEglContextHandle = Handle.INVALID

    // Preview state changed.
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        super<PreviewStateReceiver>.onPreviewStateChanged(prevState, newState)

        // prepare for preview.
        if (newState == OperationState.STARTED && isDisabled && prepareRecorderSurfaceFirst) {
            Log.w(TAG, "onPreviewStateChanged() - Prepare first")
            prepare()
        }

        if (!isEnabled) {
            return
        }

        // update state.
        when (newState) {
            OperationState.STARTED -> {
                // Reports a timeout only if preview is still STARTED when it fires. It passes the
                // current recorderToken, read at fire time. STOPPING cancels it.
                previewCaptureCompletedTimeoutOperation = UniqueDispatcherOperation(this) {
                    if (this@CamcorderImpl.getPreviewState() == OperationState.STARTED) {
                        onPreviewCaptureCompletedTimeout(recorderToken)
                    }
                }.apply { schedule(FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE.getLong()) }
            }
            OperationState.STOPPING -> {
                previewCaptureCompletedTimeoutOperation?.cancel()
                previewCaptureCompletedTimeoutOperation = null
            }
            else -> {
            }
        }
    }

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice,
                                          params: Camera.PreviewParams): OperationResult {
        // check state
        if (isDisabled)
            return OperationResult.NONE

        Log.d(TAG, "onPrepareStartingPreview()")

        // initialize video data and frame delay time
        if (isVideoFilterEnabled) {
            val videoFrameDelayTime = getVideoFrameDelayTime()

            // The first call also requests the preview EGL context and keeps its handle until
            // onRelease() closes it. Later calls only post the delay time. The value is copied
            // into a local first so the GL-thread lambda does not read the field on another
            // thread.
            val posted: Boolean = if (requestPreviewEglContextHandle.isInvalid) {
                requestPreviewEglContextHandle = core.requestPreviewEglContext()
                core.runOnGLPreviewThread(Handle.INVALID) {
                    this@CamcorderImpl.glVideoFrameDelayTime = videoFrameDelayTime
                }
            } else {
                core.runOnGLPreviewThread(Handle.INVALID) {
                    this@CamcorderImpl.glVideoFrameDelayTime = videoFrameDelayTime
                }
            }
            // If the delay time cannot be posted to the GL preview thread, preview preparation
            // fails instead of running with a stale glVideoFrameDelayTime.
            if (!posted) {
                Log.e(TAG, "onPrepareStartingPreview() - Fail to post to GL preview thread")
                return OperationResult.FAILED
            }

            Log.d(TAG, "onPrepareStartingPreview() - Video frame delay time : $videoFrameDelayTime")
        }

        // prepare
        this.prepareStartingPreviewHandle = handle
        when (getCamcorderState()) {
            Camcorder.State.RELEASING, Camcorder.State.UNAVAILABLE -> {
                Log.d(TAG, "onPrepareStartingPreview() - Prepare")
                if (updateState(Camcorder.State.PREPARING)) {
                    // A fresh token marks one recorder lifetime. Every async callback compares its
                    // captured token by identity (!==) with this field and drops itself on
                    // mismatch, so results from an earlier recorder cannot move the state machine.
                    // A new token is made only when updateState() succeeds; otherwise the current
                    // token is reused.
                    recorderToken = Object()
                    Log.w(TAG, "onPrepareStartingPreview() - Recorder token: $recorderToken")
                }
                // Runs whether or not updateState() succeeded, using whatever token is current at
                // that moment.
                initializingRecorder(recorderToken)
            }
            else -> {
            }
        }

        // IN_PROGRESS is returned even when no preparation was started, for example when the state
        // was neither RELEASING nor UNAVAILABLE.
        return OperationResult.IN_PROGRESS
    }

    @AccessOnDependencyThread
    protected open fun onPrepareStopping(handle: Handle, recorder: MediaRecorder, callStop: Boolean): OperationResult {
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams,
                                  inputStreamRef: Ref<InputStreamInfo>, outputStreams: List<OutputStreamInfo>): OperationResult {
        // check state
        if (isDisabled)
            return OperationResult.NONE

        // check video size
        val videoSize = getVideoSize()
        // Without a video size or stream surface, no video stream can be configured, so stream
        // preparation fails.
        if (videoSize == null) {
            Log.e(TAG, "onPrepareStreams() - Failed: Can not find video size")
            return OperationResult.FAILED
        }

        // check surface
        val surface = streamSurface
        if (surface == null) {
            Log.e(TAG, "onPrepareStreams() - Failed: Can not find surface")
            return OperationResult.FAILED
        }
        Log.d(TAG, "onPrepareStreams() - Stream surface : $surface")

        // insert video stream
        if (!onInsertVideoStream(OutputStreamInfo(surface, videoSize.width, videoSize.height, ImageFormat.PRIVATE, OutputStreamUsage.VIDEO), outputStreams)) {
            return OperationResult.FAILED
        }

        return OperationResult.SUCCEEDED
    }

    // Prestart recorder.
    @AccessOnDependencyThread
    private fun onPrestartRecorder(recorderToken: Any?, params: InternalRecordingParams) {
        // check state
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onPrestartRecorder() - Different recorder token: $recorderToken")
            return
        }
        if (getCamcorderState() != Camcorder.State.PRESTARTING) {
            Log.e(TAG, "onPrestartRecorder() - Invalid state : " + getCamcorderState())
            return
        }

        // release previous recorder
        this.recorder?.also { previousRecorder ->
            recordDispatcher.post {
                try {
                    previousRecorder.release()
                } catch (ex: Throwable) {
                }
            }
        }
        this.recorder = null

        // create media recorder
        createMediaRecorder(recorderToken, params)
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onPrestartRecorder() - Cannot find recorder")
            return
        }

        // check surface
        val surface = this.recorderSurface
        if (surface == null) {
            Log.e(TAG, "onPrestartRecorder() - Cannot find surface")
            return
        }

        // update recording parameters
        if (params.profile == null) {
            // A profile selected here is written back into params, so later steps that receive the
            // same params see it.
            val profile = selectProfile()
            if (profile == null) {
                Log.e(TAG, "onPrestartRecorder() - No profile")
                return
            }
            params.profile = profile
        }
        Log.d(TAG, "onPrestartRecorder() - Recorder surface : $surface")

        // configure recorder and prepare recorder surface
        prestartRecordingParams = params
        // setInputSurface() and prepare() run on recordDispatcher. The outcome is posted back to
        // dispatcher, so state changes happen only on the dependency thread. On failure
        // onRecorderPrestarted() is not posted.
        recordDispatcher.post {
            try {
                recorder.setInputSurface(surface)
                recorder.prepare()
            } catch (ex: Throwable) {
                dispatcher.post {
                    onError(recorderToken, params, Camcorder.Error.UNKNOWN, "onPrestartRecorder() - Fail to prepare recorder")
                }
                return@post
            }
            dispatcher.post {
                onRecorderPrestarted(recorderToken, params)
            }
        }
    }

    // Called when recorder has been paused.
    @AccessOnDependencyThread
    internal fun onRecorderPaused(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderPaused() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (getCamcorderState()) {
            Camcorder.State.PAUSING -> {
                Log.d(TAG, "onRecorderPaused()")
                updateState(Camcorder.State.PAUSED)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderPaused() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            Camcorder.State.RESUMING -> {
                Log.d(TAG, "onRecorderPaused() - Resume recorder")
                onResumeRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderPaused() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            else -> {
                Log.e(TAG, "onRecorderPaused() - Invalid state : " + getCamcorderState());
            }
        }
    }

    // Called when recorder has been prepared.
    @AccessOnDependencyThread
    internal fun onRecorderPrestarted(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderPrestarted() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (getCamcorderState()) {
            Camcorder.State.PRESTARTING -> {
                Log.d(TAG, "onRecorderPrestarted()")
                updateState(Camcorder.State.PRESTARTED)
            }

            Camcorder.State.STARTING -> {
                Log.d(TAG, "onRecorderPrestarted() - Start recorder")
                onStartRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderPrestarted() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderPrestarted() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            else -> {
                Log.e(TAG, "onRecorderPrestarted() - Invalid state : " + getCamcorderState());
            }
        }
    }

    // Called when recorder has been released.
    @AccessOnDependencyThread
    internal fun onRecorderReleased(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderReleased() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (getCamcorderState()) {
            // PREPARING means a release finished as part of re-preparing, so a new recorder is
            // initialised with the current token instead of going to UNAVAILABLE.
            Camcorder.State.RELEASING, Camcorder.State.PREPARING -> {
                Log.d(TAG, "onRecorderReleased()")
                this.recorder = null
                prestartRecordingParams = null
                // With prepareRecorderSurfaceFirst the recorder surface is kept across recorder
                // releases so it can be reused; otherwise it is released on recordDispatcher and
                // cleared.
                if (!prepareRecorderSurfaceFirst) {
                    this.recorderSurface?.also { surface ->
                        recordDispatcher.post {
                            try {
                                surface.release()
                            } catch (ex: Throwable) {
                            }
                        }
                    }
                    this.recorderSurface = null
                }
                this.streamSurface = null
                when (getCamcorderState()) {
                    Camcorder.State.PREPARING -> {
                        Log.d(TAG, "onRecorderReleased() - Initial recorder")
                        initializingRecorder(this.recorderToken)
                    }
                    else -> updateState(Camcorder.State.UNAVAILABLE)
                }
            }
            else -> {
            }
        }
    }

    // Called when recorder has been resumed.
    @AccessOnDependencyThread
    internal fun onRecorderResumed(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderResumed() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (getCamcorderState()) {
            Camcorder.State.RESUMING -> {
                Log.d(TAG, "onRecorderResumed()")
                updateState(Camcorder.State.RECORDING)
            }

            Camcorder.State.PAUSING -> {
                Log.d(TAG, "onRecorderResumed() - Pause recorder")
                onPauseRecorder(recorderToken, params)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderResumed() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderResumed() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            else -> {
                Log.w(TAG, "onRecorderResumed() - Invalid state : " + getCamcorderState());
            }
        }
    }

    // Called when recorder has been started.
    @AccessOnDependencyThread
    internal fun onRecorderStarted(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderStarted() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (getCamcorderState()) {
            Camcorder.State.RESUMING, Camcorder.State.STARTING -> {
                Log.d(TAG, "onRecorderStarted()")
                updateState(Camcorder.State.RECORDING)
            }

            Camcorder.State.PAUSING -> {
                Log.d(TAG, "onRecorderStarted() - Pause recorder")
                onPauseRecorder(recorderToken, params)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderStarted() - Stop recorder")
                onReleaseRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderStarted() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            else -> {
                Log.e(TAG, "onRecorderStarted() - Invalid state : " + getCamcorderState());
            }
        }
    }

    // Called when recorder has been stopped.
    @AccessOnDependencyThread
    internal fun onRecorderStopped(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderStopped() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (getCamcorderState()) {
            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderStopped()")
                updateState(Camcorder.State.READY)
                // When the video stream is not part of the normal preview streams, preview streams
                // are rebuilt after stopping so the recording stream is dropped.
                if (!includeVideoStreamInPreview) {
                    core.requestUpdatePreviewStreams()
                }
            }

            // A stop that finishes during release or re-prepare continues straight into releasing
            // the recorder.
            Camcorder.State.RELEASING, Camcorder.State.PREPARING -> {
                Log.d(TAG, "onRecorderStopped() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            else -> {
                onError(recorderToken, params, Camcorder.Error.UNKNOWN,
                        "onRecorderStopped() - Invalid state : " + getCamcorderState())
            }
        }
    }

    // Called when release.
    @AccessOnDependencyThread
    protected override fun onRelease() {
        // cancel requesting preview context
        requestPreviewEglContextHandle.close()

        // release recorder
        val recorder = this.recorder
        // The fields are cleared on this thread before the actual release is posted, so later code
        // on the dependency thread never sees objects that are being released.
        val recorderReleased: MediaRecorder?
        if (recorder != null) {
            recorderReleased = recorder
            this.recorder = null
        } else {
            recorderReleased = null
        }

        // release surface
        val surface = this.recorderSurface
        val surfaceReleased: Surface?
        if (surface != null) {
            surfaceReleased = surface
            this.recorderSurface = null
        } else {
            surfaceReleased = null
        }

        // release input stream
        this.streamSurface = null

        // release recorder
        val frame = Dispatcher.Frame()
        // Runs the blocking release calls on recordDispatcher so the dependency thread is not held
        // up by them. The thread-affine surfaceConfigRecorder field is read and cleared there too,
        // and each release swallows its own exception so that one failure does not skip the rest
        // or the final frame.exit().
        recordDispatcher.post {
            this.surfaceConfigRecorder?.also { surfaceConfigRecorder ->
                Log.d(TAG, "onRelease() - Release surface configuration recorder")
                try {
                    surfaceConfigRecorder.release()
                } catch (ex: Throwable) {
                }
            }
            this.surfaceConfigRecorder = null
            // release surface
            if (surfaceReleased != null) {
                Log.d(TAG, "onRelease() - Release recorder surface $surfaceReleased")
                try {
                    surfaceReleased.release()
                } catch (ex: Throwable) {
                }
            }
            // release recorder
            if (recorderReleased != null) {
                Log.w(TAG, "onRelease() - Release recorder")
                try {
                    recorderReleased.release()
                } catch (ex: Throwable) {
                }
            }
            // complete waiting
            dispatcher.post {
                frame.exit()
            }
        }

        // wait releasing
        dispatcher.post(10000L) {
            frame.exit()
        }
        Log.d(TAG, "onRelease() - Start waiting for releasing recorder resources")
        // Blocks this thread in a nested dispatch frame until recordDispatcher posts back or the
        // 10000 ms fallback fires, whichever comes first, so super.onRelease() runs after recorder
        // resources are freed or after at most about 10 seconds.
        frame.push()
        Log.d(TAG, "onRelease() - Complete waiting for releasing recorder resources")

        // call super
        super.onRelease()
    }

    companion object {
        /**
         * A feature to set timeout value of completion for preview capturing in recording.
         */
        private val FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE = Feature.create("Camcorder.TimeoutPreviewCaptureComplete")
    }

}
