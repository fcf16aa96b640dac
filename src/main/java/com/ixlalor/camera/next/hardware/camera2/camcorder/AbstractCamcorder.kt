/*
 * Runs a camcorder on top of a Camera2 camera as a state machine whose current state lives in the
 * PROP_CAMCORDER_STATE property and moves through preparing, prestarting, starting, pausing,
 * resuming, stopping and releasing. Each public request checks the current state and switches to a
 * transitional state. It then either runs the matching private step at once or leaves it to the
 * step already running, whose completion handler chains to it. Every step calls an open hook that
 * reports NONE, SUCCEEDED, FAILED or IN_PROGRESS. For IN_PROGRESS the subclass later calls the
 * matching completeXxx method, which brings the result back to the dependency thread. A
 * RecorderState token, replaced on each prepare, tags every step so that results for an older
 * recorder are dropped. Preview callbacks tie the recorder to the preview: starting preview
 * prepares it, leaving the STARTED preview state stops recording, and releasing preview resources
 * releases it.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver

import java.lang.reflect.InvocationTargetException
import com.ixlalor.camera.next.hardware.Camcorder.Profile

/**
 * Camera2 camcorder.
 */
abstract class AbstractCamcorder(private val camera: Camera2): AbstractCamera2Wrapper(camera), Camcorder, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only forwards to the wrapper base class; no recorder state is reset on unbind.
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only forwards to the wrapper base class; the recorder is not prepared here but from
        // onPrepareStartingPreview.
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
    }

    // States
    private var isRecorderPausingInProgress = false
    /**
     * In-progress flags, one per asynchronous step. Each is set only when its hook returns
     * IN_PROGRESS and is cleared by the matching completion handler. While a flag is set, a
     * repeated request for that step skips the hook instead of calling it twice.
     * onRecorderReleaseCompleted clears all of them together.
     */
    private var isRecorderPreparingInProgress = false
    private var isRecorderPrestartingInProgress = false
    private var isRecorderReleasingInProgress = false
    private var isRecorderResumingInProgress = false
    private var isRecorderStartingInProgress = false
    private var isRecorderStoppingInProgress = false
    /**
     * Set when a preview start asked for preparation while the camcorder could not prepare, for
     * example while still RELEASING. onRecorderReleaseCompleted then runs prepare() once the state
     * reaches UNAVAILABLE. It is cleared there and by onReleasePreviewResources, so a release
     * requested by the preview does not prepare again.
     */
    private var needToPrepareCamcorder = false
    /**
     * Handle of the preview start waiting for the recorder. onRecorderPrepareCompleted passes it
     * to core.completePreparingStartingPreview. It starts as Handle.INVALID and is not reset after
     * use, so a later preparation completes the last stored handle again.
     */
    private var prepareStartingPreviewHandle: Handle = Handle.INVALID
    /**
     * Parameters given to prestart() or start(). pause(), resume() and stop() refuse to act while
     * it is null. It survives stop and is cleared only when a release completes.
     */
    private var recorderParams: Camcorder.RecordingParams? = null
    /**
     * Identity token of the current recorder. generateRecorderState creates it during prepare, and
     * it is set to null when a release completes. RecorderState does not override equals, so every
     * != check compares references. A step or completion carrying a token from before the latest
     * prepare is logged and ignored.
     */
    private var recorderState: RecorderState? = null
    /**
     * Guards the prepare() call made from updateState(ERROR). If that prepare fails and drives the
     * state into ERROR again, the nested updateState sees this flag and skips preparing, which
     * ends the recursion after one retry.
     */
    private var isPreparingAfterError = false


    /**
     * Estimate bit rate of recording video.
     * @param videoSize Size of video for estimation.
     * @param captureRate Target capture rate of video for estimation, or `Double.NaN` to use default.
     * @param frameRate Target frame rate of video for estimation, or `Double.NaN` to use default.
     * @return Estimated bit rate, or `null` if no profile is selected.
     */
    @AccessOnDependencyThread
    override fun estimateBitRate(videoSize: Size, captureRate: Double, frameRate: Double): Int? {
        verifyAccess()
        // The profile is looked up for the given size and rates, and the estimate is audio plus
        // video bit rate. For example, 128000 and 12000000 give 12128000. When onSelectProfile
        // finds no profile, the run block is skipped and null is returned.
        return this.onSelectProfile(videoSize, captureRate, frameRate)?.run {
            return audioBitRate + videoBitRate
        }
    }


    /**
     * Generate new recorder state.
     * @return Recorder state.
     */
    @AccessOnDependencyThread
    private fun generateRecorderState(): RecorderState = RecorderState().also {
        // Each call makes a fresh token and stores it as current. Any step or completion still
        // holding the previous token then fails its identity check.
        Log.w(TAG, "generateRecorderState() - Recorder state : $it")
        this.recorderState = it
    }


    /**
     * Get sizes of recording video which are supported by capture session.
     * @return Sizes of video.
     */
    @AccessOnDependencyThread
    override fun getVideoSizes(targetFrameRate: Double): Set<Size> = if (this.isEnabled) this.peekVideoSizes(targetFrameRate) else emptySet()


    /**
     * Called to pause recorder.
     * @param recorderState Recorder state.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    protected open fun onPauseRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult = OperationResult.NONE


    /**
     * Called to prepare recorder.
     * @param recorderState Recorder state.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareRecorder(recorderState: RecorderState): OperationResult = OperationResult.NONE


    /**
     * Called to prepare receiving preview stream.
     * @param handle Operation handle, call CameraCore.completePreparingStartingPreview() directly
     * to return final operation result when [OperationResult.IN_PROGRESS] is returned.
     * @return Operation result for calling [CameraCore.startPreview].
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // check state
        if (!this.isEnabled){
            // While the camcorder is disabled, NONE lets the preview start without waiting for any
            // recorder.
            return OperationResult.NONE
        }

        var operationResult: OperationResult
        // prepare() returns false when the state is not UNAVAILABLE, and also when the preparation
        // hook fails synchronously. In both cases the handle is stored and preparation is deferred
        // through needToPrepareCamcorder to the next completed release. IN_PROGRESS tells the
        // caller that the handle will be completed later.
        if (!this.prepare()) {
            Log.w(TAG, "onPrepareStartingPreview() - Current camcorder state is ${camcorderState}, prepare later")
            this.needToPrepareCamcorder = true
            this.prepareStartingPreviewHandle = handle
            operationResult = OperationResult.IN_PROGRESS
        } else if (this.isRecorderPreparingInProgress) {
            Log.w(TAG, "onPrepareStartingPreview() - Waiting for preparing in progress")
            this.prepareStartingPreviewHandle = handle
            operationResult = OperationResult.IN_PROGRESS
        } else {
            // Preparation finished synchronously: its completion handler already ran and moved the
            // state to READY, so preview can start immediately.
            operationResult = OperationResult.SUCCEEDED
        }

        // complete
        return operationResult
    }


    /**
     * Configure surface for receiving video stream.
     * @param params Preview parameters.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareVideoStream(params: Camera.PreviewParams): OperationResult = OperationResult.NONE


    /**
     * Called to prestart recorder.
     * @param recorderState Recorder state.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    protected open fun onPrestartRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult = OperationResult.NONE


    /**
     * Called when state of started preview changed.
     * @param prevState Previous state.
     * @param newState New state.
     */
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // call super
        super.onPreviewStateChanged(prevState, newState)

        // check state change
        when(prevState) {
            // Only a change away from STARTED is acted on. In any state where a recording is
            // prestarting, running, paused or moving between these, stop() is requested.
            // PREPARING, READY and the remaining states are left unchanged.
            OperationState.STARTED -> when(this.camcorderState) {
                Camcorder.State.PRESTARTING,
                Camcorder.State.STARTING,
                Camcorder.State.PAUSING,
                Camcorder.State.RESUMING,
                Camcorder.State.PRESTARTED,
                Camcorder.State.PAUSED,
                Camcorder.State.RECORDING -> {
                    Log.w(TAG, "onPreviewStateChanged() - Stop recording because of preview stopping")
                    this.stop()
                }
                else -> {}
            }
            else -> {}
        }
    }


    /**
     * Called when pausing recorder completed.
     * @param recorderState Recorder sate.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    private fun onRecorderPauseCompleted(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        // Pattern shared by every completion handler. It drops stale tokens, clears this step's
        // in-progress flag and routes FAILED to the failure hook. Otherwise it acts on the state
        // the camcorder moved to while the step ran, which may carry a request queued in the
        // meantime.
        this@AbstractCamcorder.also {
            // check state
            if (recorderState != it.recorderState) {
                Log.w(TAG, "onRecorderPauseCompleted() - Different recorder state : $recorderState, current : ${it.recorderState}")
                return
            }
            it.isRecorderPausingInProgress = false

            // check pausing result
            when (result) {
                OperationResult.FAILED -> {
                    // The default failure hook enters ERROR, and updateState(ERROR) then releases
                    // the recorder and tries to prepare it again.
                    it.onRecorderPauseFailed()
                    return
                }
                else -> {}
            }

            // complete pausing recorder
            when (it.camcorderState) {
                // No request arrived while pausing ran, so the pause simply finishes as PAUSED.
                Camcorder.State.PAUSING -> {
                    Log.d(TAG, "onRecorderPauseCompleted()")
                    it.updateState(Camcorder.State.PAUSED)
                }
                // Example: pause() from RECORDING sets PAUSING and the hook returns IN_PROGRESS.
                // If resume() arrives before completion, the state is RESUMING, and resumeRecorder
                // now runs instead of PAUSED being reported.
                Camcorder.State.RESUMING -> {
                    Log.d(TAG, "onRecorderPauseCompleted() - Resume recorder")
                    it.resumeRecorder(recorderState, params)
                }
                // stop() or a release arrived while pausing ran; the recorder is stopped now, and
                // the stop completion then goes on to READY or to releasing.
                Camcorder.State.STOPPING,
                Camcorder.State.RELEASING -> {
                    Log.d(TAG, "onRecorderPauseCompleted() - Stop recorder")
                    it.stopRecorder(recorderState, params)
                }
                else -> Log.e(TAG, "onRecorderPauseCompleted() - Invalid state : ${it.camcorderState}")
            }
        }
    }


    /**
     * Called after fail to pauses recorder.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderPauseFailed() {
        Log.w(TAG, "onRecorderPauseFailed() - Fail to pause recorder")
        // Entering ERROR starts the release-and-prepare recovery in updateState.
        this.updateState(Camcorder.State.ERROR)
    }


    /**
     * Called when preparing recorder completed.
     * @param recorderState Recorder state.
     */
    @AccessOnDependencyThread
    private fun onRecorderPrepareCompleted(recorderState: RecorderState, result: OperationResult) {
        this@AbstractCamcorder.also {
            // check state
            if (recorderState != it.recorderState) {
                Log.w(TAG, "onRecorderPrepareCompleted() - Different recorder state : $recorderState, current : ${it.recorderState}")
                return
            }
            // The waiting preview start is completed with SUCCEEDED before the result is examined.
            // Preview starting therefore continues whether or not preparation worked. A failure is
            // handled afterwards through the ERROR state.
            it.isRecorderPreparingInProgress = false

            // complete preparing starting preview
            it.core.completePreparingStartingPreview(it.prepareStartingPreviewHandle, OperationResult.SUCCEEDED)

            // check preparing result
            when (result) {
                OperationResult.FAILED -> {
                    it.onRecorderPrepareFailed()
                    return
                }
                else -> {}
            }

            // complete preparing recorder
            it.onRecorderPrepared(recorderState)
            // onRecorderPrepared runs before the state changes, so the subclass still sees
            // PREPARING (or RELEASING) while it reacts to the prepared recorder.
            when (it.camcorderState) {
                Camcorder.State.PREPARING -> {
                    Log.d(TAG, "onRecorderPrepareCompleted()")
                    it.updateState(Camcorder.State.READY)
                }
                // releaseRecorder, called while preparation was running, set RELEASING and
                // deferred; that release is carried out now with the same token.
                Camcorder.State.RELEASING -> {
                    Log.d(TAG, "onRecorderPrepareCompleted() - Release recorder")
                    it.releaseRecorderInternal(recorderState)
                }
                else -> Log.e(TAG, "onRecorderPrepareCompleted() - Invalid state : ${it.camcorderState}")
            }
        }
    }


    /**
     * Called after fail to prepare recorder.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderPrepareFailed() {
        Log.w(TAG, "onRecorderPrepareFailed() - Fail to prepare recorder")
        // Entering ERROR starts the release-and-prepare recovery in updateState.
        this.updateState(Camcorder.State.ERROR)
    }


    /**
     * Called when prestarting recorder completed.
     * @param recorderState Recorder sate.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    private fun onRecorderPrestartCompleted(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        this@AbstractCamcorder.also {
            // check state
            if (recorderState != it.recorderState) {
                Log.w(TAG, "onRecorderPrestartCompleted() - Different recorder state : $recorderState, current : ${it.recorderState}")
                return
            }
            // Cleared before the result check, so a failed prestart does not block a later
            // prestart with the same token.
            it.isRecorderPrestartingInProgress = false

            // check prestarting result
            when (result) {
                OperationResult.FAILED -> {
                    it.onRecorderPrestartFailed()
                    return
                }
                else -> {}
            }

            // complete prestarting recorder
            when (it.camcorderState) {
                // No request arrived while prestarting ran, so the recorder stays prestarted until
                // start() or stop().
                Camcorder.State.PRESTARTING -> {
                    Log.d(TAG, "onRecorderPrestartCompleted()")
                    it.updateState(Camcorder.State.PRESTARTED)
                }
                // start() during PRESTARTING set STARTING and deferred. The recorder start runs
                // now, with the parameters this completion was given.
                Camcorder.State.STARTING -> {
                    Log.d(TAG, "onRecorderPrestartCompleted() - Start recorder")
                    it.startRecorder(recorderState, params)
                }
                // stop() or a release arrived while prestarting ran, so the prestarted recorder is
                // stopped before anything else.
                Camcorder.State.STOPPING,
                Camcorder.State.RELEASING -> {
                    Log.d(TAG, "onRecorderPrestartCompleted() - Stop recorder")
                    it.stopRecorder(recorderState, params)
                }
                else -> Log.e(TAG, "onRecorderPrestartCompleted() - Invalid state : ${it.camcorderState}")
            }
        }
    }


    /**
     * Called after fail to prestart recorder.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderPrestartFailed() {
        Log.w(TAG, "onRecorderPrestartFailed() - Fail to prestart recorder")
        // Entering ERROR starts the release-and-prepare recovery in updateState.
        this.updateState(Camcorder.State.ERROR)
    }


    /**
     * Called when releasing recorder completed.
     * @param recorderState Recorder sate.
     */
    @AccessOnDependencyThread
    private fun onRecorderReleaseCompleted(recorderState: RecorderState, result: OperationResult) {
        this@AbstractCamcorder.also {
            // check state
            if (recorderState != it.recorderState) {
                Log.w(TAG, "onRecorderReleaseCompleted() - Different recorder state : $recorderState, current : ${it.recorderState}")
                return
            }
            // Clearing happens before the result is checked, so even a failed release leaves no
            // current token and no parameters. After that, pause, resume, stop, prestart, start
            // and releaseRecorder all refuse until prepare() creates a new token.
            it.recorderState = null
            it.recorderParams = null
            it.isRecorderPausingInProgress = false
            it.isRecorderPreparingInProgress = false
            it.isRecorderPrestartingInProgress = false
            it.isRecorderReleasingInProgress = false
            it.isRecorderResumingInProgress = false
            it.isRecorderStartingInProgress = false
            it.isRecorderStoppingInProgress = false

            // check releasing result
            when (result) {
                // After a failed release, updateState(ERROR) calls releaseRecorder, which returns
                // false because the token is gone. The following prepare() also returns false
                // because the state is ERROR, not UNAVAILABLE, so the camcorder stays in ERROR.
                OperationResult.FAILED -> {
                    it.onRecorderReleaseFailed()
                    return
                }
                else -> {}
            }

            // complete releasing recorder
            it.onRecorderReleased(recorderState)
            when (it.camcorderState) {
                Camcorder.State.RELEASING -> {
                    Log.d(TAG, "onRecorderReleaseCompleted()")
                    it.updateState(Camcorder.State.UNAVAILABLE)
                    // A preparation deferred by onPrepareStartingPreview runs here. The flag is
                    // cleared first. A preparation that fails synchronously goes through ERROR,
                    // releases again and returns to this handler, and it must not find the flag
                    // still set and prepare once more.
                    if (it.needToPrepareCamcorder) {
                        Log.d(TAG, "onRecorderReleaseCompleted() - Prepare because needed")
                        it.needToPrepareCamcorder = false
                        it.prepare()
                    }
                }
                // Preparation continues with a freshly generated token, because the old one was
                // just cleared.
                Camcorder.State.PREPARING -> {
                    Log.d(TAG, "onRecorderReleaseCompleted() - Prepare recorder")
                    it.prepareRecorder()
                }
                else -> Log.w(TAG, "onRecorderReleaseCompleted() - Invalid state : ${it.camcorderState}")
            }
        }
    }


    /**
     * Called after fail to release recorder.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderReleaseFailed() {
        Log.w(TAG, "onRecorderReleaseFailed() - Fail to release recorder")
        // Entering ERROR starts the release-and-prepare recovery in updateState, which finds no
        // token.
        this.updateState(Camcorder.State.ERROR)
    }


    /**
     * Called when resuming recorder completed.
     * @param recorderState Recorder sate.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    private fun onRecorderResumeCompleted(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        this@AbstractCamcorder.also {
            // check state
            if (recorderState != it.recorderState) {
                Log.w(TAG, "onRecorderResumeCompleted() - Different recorder state : $recorderState, current : ${it.recorderState}")
                return
            }
            // Cleared before the result check, so a failed resume does not block a later resume
            // with the same token.
            it.isRecorderResumingInProgress = false

            // check resuming result
            when (result) {
                OperationResult.FAILED -> {
                    it.onRecorderResumeFailed()
                    return
                }
                else -> {}
            }

            // complete resuming recorder
            when (it.camcorderState) {
                // No request arrived while resuming ran, so recording continues.
                Camcorder.State.RESUMING -> {
                    Log.d(TAG, "onRecorderResumeCompleted()")
                    it.updateState(Camcorder.State.RECORDING)
                }
                // pause() during RESUMING set PAUSING and deferred; pausing starts now that
                // resuming has finished.
                Camcorder.State.PAUSING -> {
                    Log.d(TAG, "onRecorderResumeCompleted() - Pause recorder")
                    it.pauseRecorder(recorderState, params)
                }
                // stop() or a release arrived while resuming ran; the recorder is stopped now.
                Camcorder.State.STOPPING,
                Camcorder.State.RELEASING -> {
                    Log.d(TAG, "onRecorderResumeCompleted() - Stop recorder")
                    it.stopRecorder(recorderState, params)
                }
                else -> Log.w(TAG, "onRecorderResumeCompleted() - Invalid state : ${it.camcorderState}")
            }
        }
    }


    /**
     * Called after fail to resume recorder.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderResumeFailed() {
        Log.w(TAG, "onRecorderResumeFailed() - Fail to resume recorder")
        // Entering ERROR starts the release-and-prepare recovery in updateState.
        this.updateState(Camcorder.State.ERROR)
    }


    /**
     * Called when starting recorder completed.
     * @param recordState Recorder state.
     */
    @AccessOnDependencyThread
    private fun onRecorderStartCompleted(recordState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        this@AbstractCamcorder.also {
            // check state
            if (recordState != it.recorderState) {
                Log.w(TAG, "onRecorderStartCompleted() - Different recorder state : $recordState, current : ${it.recorderState}")
                return
            }
            // Cleared before the result check, so a failed start does not block a later start with
            // the same token.
            it.isRecorderStartingInProgress = false

            // check starting result
            when (result) {
                OperationResult.FAILED -> {
                    it.onRecorderStartFailed()
                    return
                }
                else -> {}
            }

            // complete starting recorder
            when (it.camcorderState) {
                // No request arrived while starting ran, so the camcorder is now recording.
                Camcorder.State.STARTING -> {
                    Log.d(TAG, "onRecorderStartCompleted()")
                    it.updateState(Camcorder.State.RECORDING)
                }
                // pause() during STARTING set PAUSING and deferred; the recorder is paused right
                // after it started.
                Camcorder.State.PAUSING -> {
                    Log.d(TAG, "onRecorderStartCompleted() - Pause recorder")
                    it.pauseRecorder(recordState, params)
                }
                // stop() or a release arrived while starting ran; the recorder is stopped now.
                Camcorder.State.STOPPING,
                Camcorder.State.RELEASING -> {
                    Log.d(TAG, "onRecorderStartCompleted() - Stop recorder")
                    it.stopRecorder(recordState, params)
                }
                else -> Log.e(TAG, "onRecorderStartCompleted() - Invalid state : ${it.camcorderState}")
            }
        }
    }


    /**
     * Called after fail to start recorder.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderStartFailed() {
        Log.w(TAG, "onRecorderStartFailed() - Fail to start recorder")
        // Entering ERROR starts the release-and-prepare recovery in updateState.
        this.updateState(Camcorder.State.ERROR)
    }


    /**
     * Called when stopping recorder completed.
     * @param recorderState Recorder sate.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    private fun onRecorderStopCompleted(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        this@AbstractCamcorder.also {
            // check state
            if (recorderState != it.recorderState) {
                Log.w(TAG, "onRecorderStopCompleted() - Different recorder state : $recorderState, current : ${it.recorderState}")
                return
            }
            // Cleared before the result check, so the release that ERROR starts can call
            // stopRecorder or release again without being skipped.
            it.isRecorderStoppingInProgress = false

            // check stopping result
            when (result) {
                // Recording resources are released on both paths. On failure this happens after
                // onRecorderStopFailed, whose ERROR recovery may already have released the
                // recorder and prepared a new one. The hook therefore gets the stopped token,
                // which may no longer be current.
                OperationResult.FAILED -> {
                    it.onRecorderStopFailed()
                    it.onReleaseRecordingResources(recorderState, params)
                    return
                }
                else -> {}
            }

            // release resources
            it.onReleaseRecordingResources(recorderState, params)

            // complete stopping recorder
            when (it.camcorderState) {
                // Entering READY also resets PROP_ERROR to NONE in updateState.
                Camcorder.State.STOPPING -> {
                    Log.d(TAG, "onRecorderStopCompleted()")
                    it.updateState(Camcorder.State.READY)
                }
                // A release was requested while stopping ran. Now that the recorder is stopped, it
                // is released.
                Camcorder.State.RELEASING -> {
                    Log.d(TAG, "onRecorderStopCompleted() - Release recorder")
                    it.releaseRecorderInternal(recorderState)
                }
                else -> Log.e(TAG, "onRecorderStopCompleted() - Invalid state : ${it.camcorderState}")
            }
        }
    }


    /**
     * Called after failed to stop recorder.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderStopFailed() {
        Log.w(TAG, "onRecorderStopFailed() - Fail to stop recorder")
        // Entering ERROR starts the release-and-prepare recovery in updateState.
        this.updateState(Camcorder.State.ERROR)
    }


    /**
     * Called to release resources for receiving preview stream.
     * @param params Preview parameters.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // check state
        if (!this.isEnabled) {
            // A disabled camcorder prepared nothing for the preview, so there is nothing to
            // release.
            return
        }

        // release recorder
        Log.w(TAG, "onReleasePreviewResources() - Release recorder")
        // Clearing the flag first cancels a preparation deferred by onPrepareStartingPreview, so
        // this release ends in UNAVAILABLE rather than preparing again.
        this.needToPrepareCamcorder = false
        this.releaseRecorder()
    }


    /**
     * Called when releasing recorder.
     * @param recorderState Recorder state.
     */
    @AccessOnDependencyThread
    protected open fun onReleaseRecorder(recorderState: RecorderState): OperationResult = OperationResult.NONE


    /**
     * Called to release resources which are used for recording.
     */
    @AccessOnDependencyThread
    protected open fun onReleaseRecordingResources(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult = OperationResult.NONE


    /**
     * Called when recorder has been released.
     */
    @AccessOnDependencyThread
    protected open fun onRecorderReleased(recorderState: RecorderState) = Unit


    /**
     * Called when recorder has been prepared.
     */
    protected open fun onRecorderPrepared(recorderState: RecorderState) = Unit


    /**
     * Called to resume recorder.
     * @param recorderState Recorder state.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    protected open fun onResumeRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult = OperationResult.NONE


    /**
     * Called to select media profile for recording.
     * @param videoSize Size of video for recording.
     * @param captureRate Target capture rate.
     * @param frameRate Target frame rate.
     * @return Profile object.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectProfile(videoSize: Size, captureRate: Double = Double.NaN, frameRate: Double = Double.NaN): Profile?


    /**
     * Called to start recorder.
     * @param recorderState Recorder state.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    protected open fun onStartRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult = OperationResult.NONE


    /**
     * Called to stop recorder.
     * @param recorderState Recorder state.
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    protected open fun onStopRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult = OperationResult.NONE


    /**
     * Pause recording.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun pause(): Boolean {
        // verify access
        this.verifyAccess()

        // check state
        val recorderState = this.recorderState
        // A token must exist (prepare ran and no release completed since) and parameters must be
        // stored (prestart() or start() was called). Otherwise the call fails without changing
        // state.
        if (recorderState == null) {
            Log.w(TAG, "pause() - Recording state should not be empty")
            return false
        }
        val recorderParams = this.recorderParams
        if (recorderParams == null) {
            Log.w(TAG, "pause() - Recording parameters should not be empty")
            return false
        }
        val oldState = this.camcorderState
        when (oldState) {
            // Accepted states. The state becomes PAUSING before any hook runs, so a second pause()
            // returns false because PAUSING is not listed.
            Camcorder.State.STARTING,
            Camcorder.State.RESUMING,
            Camcorder.State.RECORDING -> {
                this.updateState(Camcorder.State.PAUSING)
                // From STARTING or RESUMING only the state changes: the step still running sees
                // PAUSING on completion and calls pauseRecorder. From RECORDING, pausing starts
                // now.
                return when (oldState) {
                    Camcorder.State.STARTING,
                    Camcorder.State.RESUMING -> {
                        Log.w(TAG, "pause() - Pause later")
                        true
                    }
                    else -> this.pauseRecorder(recorderState, recorderParams)
                }
            }
            else -> {
                // PAUSED, PAUSING, PRESTARTED, READY and the other states are rejected.
                Log.w(TAG, "pause() - Invalid state : $oldState")
                return false
            }
        }
    }


    /**
     * Pause recorder.
     * @param recorderState Recorder state.
     * @param params Recordiing parameters.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    private fun pauseRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // check state
        if (recorderState != this.recorderState) {
            // Re-checked here because completion handlers also call this, and the token or state
            // may have changed since the request.
            Log.w(TAG, "pauseRecorder() - Different recorder state : $recorderState, current : ${this.recorderState}")
            return false
        }
        if (this.camcorderState != Camcorder.State.PAUSING) {
            Log.w(TAG, "pauseRecorder() - Invalid state : ${this.camcorderState}")
            return false
        }
        // Returns true so that a duplicate request counts as accepted while the earlier hook call
        // is still running.
        if (this.isRecorderPausingInProgress) {
            Log.w(TAG, "pauseRecorder() - Another pausing is in progress, skipt")
            return true
        }

        // pause recorder
        // check result in onRecorderPauseCompleted()
        val result = this.onPauseRecorder(recorderState, params)
        // Result mapping shared by all steps. NONE and SUCCEEDED complete at once on this thread,
        // and FAILED completes with FAILED and returns false. IN_PROGRESS only sets the flag and
        // waits for the subclass to call completePauseRecorder.
        when (result) {
            OperationResult.NONE,
            OperationResult.SUCCEEDED ->
                    this.completePauseRecorder(recorderState, params, OperationResult.SUCCEEDED)
            OperationResult.FAILED -> {
                Log.e(TAG, "pauseRecorder() - Fail to pause recorder")
                this.completePauseRecorder(recorderState, params, OperationResult.FAILED)
                return false
            }
            OperationResult.IN_PROGRESS -> {
                Log.d(TAG, "pauseRecorder() - Pausing recorder")
                // The flag is set after the hook returns. A hook that returns IN_PROGRESS must
                // therefore not call completePauseRecorder synchronously on the dependency thread.
                // That would run the handler first, and the flag would stay set until the next
                // release.
                this.isRecorderPausingInProgress = true
            }
        }
        // True for synchronous success and for IN_PROGRESS alike; the caller learns the outcome
        // from the state.
        return true
    }


    /**
     * Prepare recording.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected fun prepare(): Boolean {
        // verify access
        this.verifyAccess()

        // check state
        val oldState = this.camcorderState
        when (oldState) {
            // Only UNAVAILABLE is accepted. The state becomes PREPARING and a new token is
            // generated, replacing any previous one.
            Camcorder.State.UNAVAILABLE -> {
                this.updateState(Camcorder.State.PREPARING)
                return when (oldState) {
                    Camcorder.State.RELEASING -> {
                        // prepare later
                        Log.w(TAG, "prepare() - Prepare later")
                        true
                    }
                    else -> this.prepareRecorder(this.generateRecorderState())
                }
            }
            else -> {
                // Any other state, including PREPARING or READY, returns false;
                // onPrepareStartingPreview treats that as "prepare later".
                Log.w(TAG, "prepare() - Invalid state : $oldState")
                return false
            }
        }
    }


    /**
     * Perpare recorder asynchronously.
     * @param recorderState Recorder state, a newly generated one by default.
     */
    @AccessOnDependencyThread
    private fun prepareRecorder(recorderState: RecorderState = this.generateRecorderState()): Boolean {
        // check state
        if (this.camcorderState != Camcorder.State.PREPARING) {
            // Also called from onRecorderReleaseCompleted, where the state may have changed since
            // preparation was requested.
            Log.w(TAG, "prepareRecorder() - Invalid state : ${this.camcorderState}")
            return false
        }
        // The default argument generates and stores a new token before the body runs. This check
        // can fail only when an older token is passed explicitly.
        if (recorderState != this.recorderState) {
            Log.w(TAG, "prepareRecorder() - Different recorder state : $recorderState, current : ${this.recorderState}")
            return false
        }
        // Unlike the other steps, a duplicate prepare reports false rather than true.
        if (this.isRecorderPreparingInProgress) {
            Log.w(TAG, "prepareRecorder() - Another preparing is in progress, skip")
            return false
        }

        // prepare recorder
        val result = this.onPrepareRecorder(recorderState)
        // NONE and SUCCEEDED complete at once and lead to READY. FAILED completes with FAILED and
        // leads to ERROR. IN_PROGRESS waits for completePrepareRecorder.
        when(result) {
            OperationResult.NONE,
                    OperationResult.SUCCEEDED -> this.completePrepareRecorder(recorderState, OperationResult.SUCCEEDED)
            OperationResult.FAILED -> {
                Log.e(TAG, "prepareRecorder() - Fail to prepare recorder")
                this.completePrepareRecorder(recorderState, OperationResult.FAILED)
                return false
            }
            OperationResult.IN_PROGRESS -> {
                Log.d(TAG, "prepareRecorder() - Preparing recorder")
                // While this flag is set, onPrepareStartingPreview keeps the preview start pending
                // on prepareStartingPreviewHandle.
                this.isRecorderPreparingInProgress = true
            }
        }
        return true
    }


    /**
     * Prestart recording to make following starting recording faster.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun prestart(params: Camcorder.RecordingParams): Boolean {
        // verify access
        this.verifyAccess()

        // check state
        val recorderState = this.recorderState
        // A token exists only after prepare, so prestart before preparation fails.
        if (recorderState == null) {
            Log.w(TAG, "prestart() - Recorder state should not be empty")
            return false
        }
        val oldState = this.camcorderState
        when (oldState) {
            // Only READY is accepted. The parameters are stored before the hook runs, so a stop()
            // during PRESTARTING finds them.
            Camcorder.State.READY -> {
                Log.d(TAG, "prestartRecorder()")
                this.updateState(Camcorder.State.PRESTARTING)
                this.recorderParams = params
                // The result comes from the step; false means it was rejected or failed
                // synchronously.
                return this.prestartRecorder(recorderState, params)
            }
            else -> {
                Log.e(TAG, "prestartRecorder() - Invalid state : ${this.camcorderState}")
                return false
            }
        }
    }


    /**
     * Prestart recorder asynchronously.
     * @param recorderState Recorder state.
     * @param params Recording params.
     */
    @AccessOnDependencyThread
    private fun prestartRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // check state
        if (recorderState != this.recorderState) {
            // Checked again because onRecorderReleaseCompleted clears the token, and a new prepare
            // replaces it.
            Log.w(TAG, "prestartRecorder() - Different recorder state : $recorderState, current : ${this.recorderState}")
            return false
        }
        if (this.camcorderState != Camcorder.State.PRESTARTING) {
            Log.w(TAG, "prestartRecorder() - Invalid state : ${this.camcorderState}")
            return false
        }
        // A duplicate request while the hook is running counts as accepted.
        if (this.isRecorderPrestartingInProgress) {
            Log.w(TAG, "prestartRecorder() - Another prestarting is in progress, skip")
            return true
        }

        // prestart recorder
        // check result in onRecorderPrestartCompleted()
        val result = this.onPrestartRecorder(recorderState, params)
        // NONE and SUCCEEDED lead to PRESTARTED, or to a deferred start or stop. FAILED leads to
        // ERROR. IN_PROGRESS waits for completePrestartRecorder.
        when(result) {
            OperationResult.NONE,
                    OperationResult.SUCCEEDED -> this.completePrestartRecorder(recorderState, params, OperationResult.SUCCEEDED)
            OperationResult.FAILED -> {
                Log.e(TAG, "prestartRecorder() - Fail to prestart recorder")
                this.completePrestartRecorder(recorderState, params, OperationResult.FAILED)
                return false
            }
            OperationResult.IN_PROGRESS -> {
                Log.d(TAG, "prestartRecorder() - Prestarting recorder")
                // The flag is cleared by onRecorderPrestartCompleted, or together with all others
                // when a release completes.
                this.isRecorderPrestartingInProgress = true
            }
        }
        return true
    }


    /**
     * Release recorder asynchronously.
     */
    @AccessOnDependencyThread
    protected fun releaseRecorder(): Boolean {
        // verify access
        this.verifyAccess()

        // check state
        val oldState = this.camcorderState
        when(oldState) {
            // Releasing again, or releasing an already released recorder, counts as success and
            // changes nothing.
            Camcorder.State.RELEASING,
            Camcorder.State.UNAVAILABLE -> {
                Log.w(TAG, "releaseRecorder() - Already releasing or released : ${this.camcorderState}")
                return true
            }
            else -> {
                val recorderState = this.recorderState
                // Without a token there is nothing to release, for example after a failed release
                // cleared it.
                if (recorderState == null) {
                    Log.w(TAG, "releaseRecorder() - Recorder state should not be empty")
                    return false
                }
                this.updateState(Camcorder.State.RELEASING)
                return when(oldState) {
                    // READY and ERROR have no step running, so the release starts now. From a
                    // transitional state such as PREPARING, STARTING, PAUSING or STOPPING, the
                    // running step sees RELEASING on completion. It then stops the recorder first
                    // where needed and continues with the release.
                    Camcorder.State.READY,
                    Camcorder.State.ERROR -> this.releaseRecorderInternal(recorderState)
                    else -> {
                        // release later
                        Log.w(TAG, "releaseRecorder() - Release later")
                        // The state is already RELEASING, so other requests are rejected until the
                        // release finishes.
                        true
                    }
                }
            }

        }
    }


    /**
     * Release recorder asynchronously.
     * @param recorderState Recorder state.
     */
    @AccessOnDependencyThread
    private fun releaseRecorderInternal(recorderState: RecorderState): Boolean {
        // check state
        if (recorderState != this.recorderState) {
            // A stale token, from before a newer prepare, must not release the current recorder.
            Log.w(TAG, "releaseRecorderInternal() - Different recorder state : $recorderState, current : ${this.recorderState}")
            return false
        }
        // Completion handlers call this only after seeing RELEASING. Any other state means the
        // request was overtaken.
        if (this.camcorderState != Camcorder.State.RELEASING) {
            Log.w(TAG, "releaseRecorderInternal() - Invalid camcorder state : ${this.camcorderState}")
            return false
        }
        // A duplicate request while the release hook runs counts as accepted.
        if (this.isRecorderReleasingInProgress) {
            Log.w(TAG, "releaseRecorderInternal() - Another releasing is in progress, skip")
            return true
        }

        // release recorder
        val result = this.onReleaseRecorder(recorderState)
        // NONE and SUCCEEDED complete at once and clear the token. FAILED also clears it and leads
        // to ERROR. IN_PROGRESS waits for completeReleaseRecorder.
        when(result) {
            OperationResult.NONE,
                    OperationResult.SUCCEEDED -> this.completeReleaseRecorder(recorderState, OperationResult.SUCCEEDED)
            OperationResult.FAILED -> {
                Log.e(TAG, "releaseRecorderInternal() - Fail to release recorder")
                this.completeReleaseRecorder(recorderState, OperationResult.FAILED)
                return false
            }
            OperationResult.IN_PROGRESS -> {
                Log.d(TAG, "releaseRecorderInternal() - Releasing recorder")
                // The flag is cleared, along with every other flag, by onRecorderReleaseCompleted.
                this.isRecorderReleasingInProgress = true
            }
        }
        return true
    }


    /**
     * Resume recording.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun resume(): Boolean {
        // verify access
        this.verifyAccess()

        // check state
        val recorderState = this.recorderState
        // As with pause(), both a token and stored parameters are required.
        if (recorderState == null) {
            Log.w(TAG, "resume() - Recording state should not be empty")
            return false
        }
        val recorderParams = this.recorderParams
        if (recorderParams == null) {
            Log.w(TAG, "resume() - Recording parameters should not be empty")
            return false
        }
        val oldState = this.camcorderState
        // PAUSED resumes now. PAUSING only changes the state to RESUMING, and
        // onRecorderPauseCompleted then calls resumeRecorder.
        when(oldState) {
            Camcorder.State.PAUSING,
            Camcorder.State.PAUSED -> {
                this.updateState(Camcorder.State.RESUMING)
                return when (oldState) {
                    Camcorder.State.PAUSING -> {
                        Log.d(TAG, "resume() - Resume later")
                        true
                    }
                    else -> this.resumeRecorder(recorderState, recorderParams)
                }
            }
            else -> {
                // RESUMING, RECORDING and the other states are rejected, so a second resume()
                // returns false.
                Log.w(TAG, "resume() - Invalid state : $oldState")
                return false
            }
        }
    }


    /**
     * Resume recorder.
     * @param recorderState Recorder state.
     * @param params Recordiing parameters.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    private fun resumeRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // check state
        if (recorderState != this.recorderState) {
            // Checked again because onRecorderPauseCompleted also calls this after its own token
            // check.
            Log.w(TAG, "resumeRecorder() - Different recorder state : $recorderState, current : ${this.recorderState}")
            return false
        }
        if (this.camcorderState != Camcorder.State.RESUMING) {
            Log.w(TAG, "resumeRecorder() - Invalid state : ${this.camcorderState}")
            return false
        }
        // A duplicate request while the hook runs counts as accepted.
        if (this.isRecorderResumingInProgress) {
            Log.w(TAG, "resumeRecorder() - Another resuming is in progress, skip")
            return true
        }

        // resume recorder
        // check result in onRecorderResumeCompleted()
        val result = this.onResumeRecorder(recorderState, params)
        // NONE and SUCCEEDED lead to RECORDING, or to a deferred pause or stop. FAILED leads to
        // ERROR. IN_PROGRESS waits for completeResumeRecorder.
        when (result) {
            OperationResult.NONE,
            OperationResult.SUCCEEDED ->
                    this.completeResumeRecorder(recorderState, params, OperationResult.SUCCEEDED)
            OperationResult.FAILED -> {
                Log.e(TAG, "resumeRecorder() - Fail to resume recorder")
                this.completeResumeRecorder(recorderState, params, OperationResult.FAILED)
                return false
            }
            OperationResult.IN_PROGRESS -> {
                Log.d(TAG, "resumeRecorder() - Resuming recorder")
                // The flag is cleared by onRecorderResumeCompleted.
                this.isRecorderResumingInProgress = true
            }
        }
        return true
    }


    /**
     * Select media profile for recording, by current video size and frame rates.
     * @return Selected profile, `null` means no profile is selected.
     */
    @AccessOnDependencyThread
    protected fun selectProfile(): Profile? {
        // get video size
        val videoSize = this.get(Camcorder.PROP_VIDEO_SIZE)
        // All three properties must be set. Any one missing logs an error and returns null without
        // calling onSelectProfile.
        if (videoSize == null) {
            Log.e(TAG, "selectProfile() - No video size")
            return null
        }

        // get capture rate
        val captureRate = this.get(Camcorder.PROP_CAPTURE_RATE)
        if (captureRate == null) {
            Log.e(TAG, "selectProfile() - No capture rate")
            return null
        }

        // get frame rate
        val frameRate = this.get(Camcorder.PROP_VIDEO_FRAME_RATE)
        if (frameRate == null) {
            Log.e(TAG, "selectProfile() - No frame rate")
            return null
        }

        // select profile
        return this.onSelectProfile(videoSize, captureRate, frameRate)
    }


    /**
     * Set value of property.
     * @param key Key of property.
     * @param value Property value.
     * @return Whether property has been changed or not.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // check state
        when (key) {
            // Video size and rates can change only in UNAVAILABLE, ERROR or RELEASING, when no
            // recorder is ready or active. In any other state a RuntimeException is thrown instead
            // of returning false.
            Camcorder.PROP_CAPTURE_RATE,
            Camcorder.PROP_VIDEO_FRAME_RATE,
            Camcorder.PROP_VIDEO_SIZE -> {
                when (this.camcorderState) {
                    Camcorder.State.UNAVAILABLE,
                    Camcorder.State.ERROR,
                    Camcorder.State.RELEASING -> {
                        // An unchanged value returns false, and nothing is invalidated.
                        if (!super.set(key, value)) {
                            return false
                        }
                        // Only a video size change invalidates picture sizes; rate changes
                        // invalidate nothing here.
                        if (key == Camcorder.PROP_VIDEO_SIZE) {
                            this.core.invalidatePictureSizes()
                        }
                    }
                    else -> throw RuntimeException("Set $key is not available on ${this.camcorderState}")
                }
            }
            // Enabling or disabling follows the same state rule as the video properties.
            Camcorder.PROP_IS_CAMCORDER_ENABLED -> {
                when (this.camcorderState) {
                    Camcorder.State.UNAVAILABLE,
                    Camcorder.State.ERROR,
                    Camcorder.State.RELEASING -> {
                        if (!super.set(Camcorder.PROP_IS_CAMCORDER_ENABLED, value)) {
                            return false
                        }
                        // Both preview and picture sizes are invalidated, since getVideoSizes and
                        // onPrepareStartingPreview act only while enabled.
                        this.core.invalidatePreviewSizes()
                        this.core.invalidatePictureSizes()
                        // onEnabled or onDisabled runs only after the new value is stored and the
                        // sizes invalidated.
                        if (value as Boolean) {
                            this.onEnabled()
                        } else {
                            this.onDisabled()
                        }
                    }
                    else -> throw RuntimeException("Set $key is not available on ${this.camcorderState}")
                }
            }
            else -> return super.set(key, value)
        }
        // Reached only after a changed value was stored for one of the camcorder keys.
        return true
    }


    /**
     * Start recording
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun start(params: Camcorder.RecordingParams): Boolean {
        // verify access
        this.verifyAccess()

        // check state
        val recorderState = this.recorderState
        // A token exists only after prepare, so start before preparation fails.
        if (recorderState == null) {
            Log.w(TAG, "start() - Recorder state should not be empty, skip")
            return false
        }
        val oldState = this.camcorderState
        when (oldState) {
            // READY and PRESTARTED start now. PRESTARTING only changes the state, and
            // onRecorderPrestartCompleted then calls startRecorder.
            Camcorder.State.PRESTARTED,
            Camcorder.State.PRESTARTING,
            Camcorder.State.READY -> {
                this.updateState(Camcorder.State.STARTING)
                // Replaces any parameters stored by prestart(); later pause, resume and stop use
                // these.
                this.recorderParams = params
                return when (oldState) {
                    Camcorder.State.PRESTARTING -> {
                        Log.d(TAG, "start() - Start later")
                        true
                    }
                    else -> this.startRecorder(recorderState, params)
                }
            }
            else -> {
                // Starting again from STARTING or RECORDING, or before READY, is rejected.
                Log.e(TAG, "start() - Invalid state : $oldState")
                return false
            }
        }
    }


    /**
     * Start recorder asynchronously.
     * @param recorderState Recorder state.
     */
    @AccessOnDependencyThread
    private fun startRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // check state
        if (recorderState != this.recorderState) {
            // Checked again because onRecorderPrestartCompleted also calls this.
            Log.w(TAG, "startRecorder() - Different recorder state : $recorderState, current : ${this.recorderState}")
            return false
        }
        if (this.camcorderState != Camcorder.State.STARTING) {
            Log.w(TAG, "startRecorder() - Invalid state : ${this.camcorderState}")
            return false
        }
        // A duplicate request while the hook runs counts as accepted.
        if (this.isRecorderStartingInProgress) {
            Log.w(TAG, "startRecorder() - Another starting is in progress, skip")
            return true
        }

        // start recorder
        // check result in onRecorderStartCompleted()
        val result = this.onStartRecorder(recorderState, params)
        // NONE and SUCCEEDED lead to RECORDING, or to a deferred pause or stop. FAILED leads to
        // ERROR. IN_PROGRESS waits for completeStartRecorder.
        when (result) {
            OperationResult.NONE,
            OperationResult.SUCCEEDED ->
                    this.completeStartRecorder(recorderState, params, OperationResult.SUCCEEDED)
            OperationResult.FAILED -> {
                Log.e(TAG, "startRecorder() - Fail to start recorder")
                this.completeStartRecorder(recorderState, params, OperationResult.FAILED)
                return false
            }
            OperationResult.IN_PROGRESS -> {
                Log.d(TAG, "startRecorder() - Starting recorder")
                // The flag is cleared by onRecorderStartCompleted.
                this.isRecorderStartingInProgress = true
            }
        }
        // True means accepted, not that recording has begun.
        return true
    }


    /**
     * Stop recording.
     */
    @AccessOnDependencyThread
    override fun stop() {
        // verify access
        this.verifyAccess()

        // check state
        val recorderState = this.recorderState
        // stop() returns nothing, so a missing token or missing parameters only log a warning.
        if (recorderState == null) {
            Log.w(TAG, "stop() - Recording state should not be empty")
            return
        }
        val recorderParams = this.recorderParams
        if (recorderParams == null) {
            Log.w(TAG, "stop() - Recording parameters should not be empty")
            return
        }
        val oldState = this.camcorderState
        // READY, PREPARING, STOPPING, RELEASING and the other states are ignored, so repeated
        // stop() calls are harmless.
        when (oldState) {
            Camcorder.State.PRESTARTING,
            Camcorder.State.STARTING,
            Camcorder.State.PAUSING,
            Camcorder.State.RESUMING,
            Camcorder.State.PRESTARTED,
            Camcorder.State.PAUSED,
            Camcorder.State.RECORDING -> {
                this.updateState(Camcorder.State.STOPPING)
                // From the four transitional states only the state changes: the step still running
                // sees STOPPING on completion and calls stopRecorder. From PRESTARTED, PAUSED or
                // RECORDING, stopping starts now.
                when (oldState) {
                    Camcorder.State.PRESTARTING,
                    Camcorder.State.STARTING,
                    Camcorder.State.PAUSING,
                    Camcorder.State.RESUMING -> Log.w(TAG, "stop() - Stop later")
                    else -> this.stopRecorder(recorderState, recorderParams)
                }
            }
            else -> Log.d(TAG, "stop() - Ignore state : $oldState")
        }
    }


    /**
     * Stop recorder asynchronously.
     * @param recorderState Recorder state.
     */
    @AccessOnDependencyThread
    private fun stopRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // check state
        if (recorderState != this.recorderState) {
            // A stale token must not stop the current recorder.
            Log.w(TAG, "stopRecorder() - Different recorder state : $recorderState, current : ${this.recorderState}")
            return false
        }
        // RELEASING is also accepted, because a release requested during an active recording stops
        // the recorder first.
        when (this.camcorderState) {
            Camcorder.State.STOPPING,
            Camcorder.State.RELEASING -> Unit
            else -> {
                Log.w(TAG, "stopRecorder() - Invalid state : ${this.camcorderState}")
                return false
            }
        }
        // A duplicate request while the hook runs counts as accepted.
        if (this.isRecorderStoppingInProgress) {
            Log.w(TAG, "stopRecorder() - Another stopping is in progress, skip")
            return true
        }

        // stop recorder
        val result = this.onStopRecorder(recorderState, params)
        // NONE and SUCCEEDED lead to READY, or continue a release. FAILED leads to ERROR. In both
        // cases recording resources are released. IN_PROGRESS waits for completeStopRecorder.
        when (result) {
            OperationResult.NONE,
            OperationResult.SUCCEEDED ->
                    this.completeStopRecorder(recorderState, params, OperationResult.SUCCEEDED)
            OperationResult.FAILED -> {
                Log.e(TAG, "stopRecorder() - Fail to stop recorder")
                this.completeStopRecorder(recorderState, params, OperationResult.FAILED)
                return false
            }
            OperationResult.IN_PROGRESS -> {
                Log.d(TAG, "stopRecorder() - Stopping recorder")
                // The flag is cleared by onRecorderStopCompleted.
                this.isRecorderStoppingInProgress = true
            }
        }
        return true
    }


    /**
     * Update state.
     * @param state New state.
     * @return Whether [state] has been updated or not.
     */
    @AccessOnDependencyThread
    private fun updateState(state: Camcorder.State): Boolean {
        // update state
        val oldState = this.camcorderState
        // When the property is not set to this value, no listener is notified and no recovery
        // runs.
        if (!this.setReadOnlyAndCheckFinalValue(Camcorder.PROP_CAMCORDER_STATE, state)) {
            Log.e(TAG, "updateState() - Fail to update state ${this.camcorderState} to $state")
            return false
        }
        // Subclasses are notified before the ERROR or READY follow-up below, so they see the new
        // state before recovery changes it again.
        this.onCamcorderStateChanged(oldState, state)

        // adjust error
        when(state) {
            // Example after a failed start: the token is still present, so releaseRecorder moves
            // to RELEASING and releases at once. If the release hook finishes synchronously, the
            // state is UNAVAILABLE and prepare() starts over with a new token. If it returns
            // IN_PROGRESS, prepare() returns false because the state is still RELEASING.
            Camcorder.State.ERROR -> {
                Log.w(TAG, "updateState() - Error, reset recorder")
                this.releaseRecorder()
                // A prepare() already running for an earlier ERROR is not repeated from inside
                // itself; the finally block resets the guard even when prepare throws.
                if (!this.isPreparingAfterError) {
                    this.isPreparingAfterError = true
                    try {
                        this.prepare()
                    } finally {
                        this.isPreparingAfterError = false
                    }
                }
            }
            // Every arrival in READY resets PROP_ERROR to Camcorder.Error.NONE.
            Camcorder.State.READY ->
                this.setReadOnly(Camcorder.PROP_ERROR, Camcorder.Error.NONE)
            else -> {}
        }
        // True whenever the state property was set, whatever the recovery steps did.
        return true
    }


    //For base
    @AccessOnDependencyThread
    override fun calculateMaxDuration() =
            super<Camcorder>.calculateMaxDuration()


    /**
     * Uses PreviewCaptureHandler's implementation unchanged; the camcorder adds no capture
     * requests of its own here.
     */
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult =
            super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)


    /**
     * Runs on the camera device thread, while the state fields above are used by dependency-thread
     * methods without locking; this override only delegates.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult =
            super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)


    /**
     * Called by set() after PROP_IS_CAMCORDER_ENABLED changes to true and the sizes are
     * invalidated.
     */
    @AccessOnDependencyThread
    protected open fun onEnabled() = Unit


    /**
     * Called by set() after PROP_IS_CAMCORDER_ENABLED changes to false and the sizes are
     * invalidated.
     */
    @AccessOnDependencyThread
    protected open fun onDisabled() = Unit


    /**
     * Uses PreviewCaptureHandler's implementation unchanged.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder) =
            super<PreviewCaptureHandler>.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)


    /**
     * Uses PreviewCaptureHandler's implementation for each completed preview capture.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) =
            super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)


    /**
     * The preview template is chosen by PreviewCaptureHandler's implementation.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult =
            super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)


    /**
     * Stream selection is left to PreviewCaptureHandler's implementation.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult =
            super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)

    /**
     * Runs on the camera device thread and only delegates to PreviewCaptureHandler.
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, isRepeating: Boolean): OperationResult =
            super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, isRepeating)


    /**
     * Runs on the camera device thread and only delegates to PreviewCaptureHandler, passing on its
     * declared exceptions.
     */
    @AccessOnCameraDeviceThread
    @Throws(InterruptedException::class, InvocationTargetException::class)
    override fun onStoppingPreview(params: Camera.PreviewParams) =
            super<PreviewCaptureHandler>.onStoppingPreview(params)


    /**
     * This public prepare(flags) goes to Camcorder's implementation; it is separate from the
     * protected no-argument prepare() that drives the recorder.
     */
    @AccessOnDependencyThread
    override fun prepare(flags: Int): Boolean =
            super<Camcorder>.prepare(flags)


    // Handle completing result on dependency thread
    @ThreadSafe
    protected fun completePauseRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        // Marked @ThreadSafe. On the dependency thread the handler runs inline; from any other
        // thread it is posted through the dispatcher. Either way the state fields are touched only
        // on the dependency thread.
        if (this.isDependencyThread) {
            this.onRecorderPauseCompleted(recorderState, params, result)
        } else {
            this.dispatcher.post(recorderState, params, result, this::onRecorderPauseCompleted)
        }
    }
    /**
     * A subclass must call this even after a failed preparation. That call also completes the
     * preview start waiting on prepareStartingPreviewHandle.
     */
    @ThreadSafe
    protected fun completePrepareRecorder(recorderState: RecorderState, result: OperationResult) {
        if (this.isDependencyThread) {
            this.onRecorderPrepareCompleted(recorderState, result)
        } else {
            this.dispatcher.post(recorderState, result, this::onRecorderPrepareCompleted)
        }
    }
    /**
     * Each remaining completeXxx pairs with one IN_PROGRESS hook and must be called exactly once
     * per such result, or that step's flag stays set.
     */
    @ThreadSafe
    protected fun completePrestartRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        if (this.isDependencyThread) {
            this.onRecorderPrestartCompleted(recorderState, params, result)
        } else {
            this.dispatcher.post(recorderState, params, result, this::onRecorderPrestartCompleted)
        }
    }
    /**
     * A subclass must call this even after a failed release. Until it does, the camcorder stays
     * RELEASING and keeps its token.
     */
    @ThreadSafe
    protected fun completeReleaseRecorder(recorderState: RecorderState, result: OperationResult) {
        if (this.isDependencyThread) {
            this.onRecorderReleaseCompleted(recorderState, result)
        } else {
            this.dispatcher.post(recorderState, result, this::onRecorderReleaseCompleted)
        }
    }
    @ThreadSafe
    protected fun completeResumeRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        if (this.isDependencyThread) {
            this.onRecorderResumeCompleted(recorderState, params, result)
        } else {
            this.dispatcher.post(recorderState, params, result, this::onRecorderResumeCompleted)
        }
    }
    @ThreadSafe
    protected fun completeStartRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        if (this.isDependencyThread) {
            this.onRecorderStartCompleted(recorderState, params, result)
        } else {
            this.dispatcher.post(recorderState, params, result, this::onRecorderStartCompleted)
        }
    }
    /**
     * This completion also makes onRecorderStopCompleted call onReleaseRecordingResources, whether
     * the stop succeeded or failed.
     */
    @ThreadSafe
    protected fun completeStopRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams, result: OperationResult) {
        if (this.isDependencyThread) {
            this.onRecorderStopCompleted(recorderState, params, result)
        } else {
            this.dispatcher.post(recorderState, params, result, this::onRecorderStopCompleted)
        }
    }

    // Called when state changed.
    protected open fun onCamcorderStateChanged(oldState: Camcorder.State, newState: Camcorder.State) = Unit

    /**
     * All instances share one HandlerThread named RecorderThread, created and started on the first
     * access from any instance.
     */
    protected val recorderThread: HandlerThread
        get() = RECORDER_THREAD

    // Class for recorder state
    class RecorderState {
        // Extras data
        val extras: Camera.Extras = Camera.Extras()
    }
    /**
     * Enables property logging for the enabled flag and the state property as soon as the instance
     * is constructed.
     */
    init {
        this.enablePropertyLogs(Camcorder.PROP_IS_CAMCORDER_ENABLED, 1)
        this.enablePropertyLogs(Camcorder.PROP_CAMCORDER_STATE, 1)
    }
    /**
     * Kotlin's lazy is synchronized by default, so even concurrent first accesses create and start
     * only one recorder thread.
     */
    companion object {
        // Static fields
        private val RECORDER_THREAD by lazy { HandlerThread.createAndStart("RecorderThread") }
    }
}
