package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.media.MediaRecorder
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.Surface
import com.ixlalor.base.AccessOnAnyThread
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.VideoCaptureEventArgs
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.getCamcorderState
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.WorkerThread
import com.ixlalor.util.Feature

open class CamcorderImpl(

) : AbstractCamera2Wrapper(), Camcorder, CaptureHandler, GLPreviewFilter, StreamConfigSelector,
    PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {


    private enum class InternalState {
        DATA_SOURCE_CONFIGURED,
        ERROR,
        INITIAL,
        INITIALIZED,
        PREPARED,
        RECORDING,
        RELEASED
    }

    private var recorderToken: Any? = null

    private var recorder: MediaRecorder? = null

    private var recorderSurface: Surface? = null

    /**
     * Elapsed real time when the duration timer was started.
     * Reference [android.os.SystemClock#elapsedRealtime]
     */
    private var durationStartTime: Long = 0

    private var durationTime: Long = 0

    @Volatile
    private var isWaitingForRecorderStopping = false

    private val waitForStoppingLock = Any()

    private var isStoppingPrepared: Boolean = false

    private var stoppingPreparationHandle: Handle? = null

    private var isMediaRecorderPaused: Boolean = false

    /**
     * Record if the duration timer has been started.
     */
    private var isDurationTimerStarted: Boolean = false

    private var externalOESTexture: ExternalOESTexture? = null

    private var mediaRecorderState = InternalState.INITIAL




    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int?>): OperationResult {
        if (this.isDisabled())
            return OperationResult.NONE
        // JPEG video snapshots are forced only on cameras whose feature flag is set. Otherwise the
        // format choice is left to others.
        if (this.isBackCamera()) {
            if (Camcorder.FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_BACK.isFalse())
                return OperationResult.NONE
        }
        if (this.isFrontCamera()) {
            if (Camcorder.FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_FRONT.isFalse())
                return OperationResult.NONE
        }
        val format = formatRef.get()
        // An earlier non-JPEG choice is a conflict and is reported as FAILED. An existing JPEG
        // choice is accepted unchanged.
        if (format != null) {
            if (format != ImageFormat.JPEG) {
                Log.e(TAG, "onSelectPictureStreamFormat() - Format was set to $format")
                return OperationResult.FAILED
            }
            return OperationResult.SUCCEEDED
        }
        formatRef.set(ImageFormat.JPEG)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int?>): OperationResult {
        if (this.isDisabled())
            return OperationResult.NONE
        val template = templateRef.get()
        // The preview must use TEMPLATE_RECORD. Any other template set earlier makes this call
        // fail.
        if (template != null && template != CameraDevice.TEMPLATE_RECORD) {
            Log.e(TAG, "onPrepareStartingPreview() - Failed: Can not set template")
            return OperationResult.FAILED
        }
        templateRef.set(CameraDevice.TEMPLATE_RECORD)
        return OperationResult.SUCCEEDED
    }

    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult {
        return OperationResult.NONE
    }

    /**
     * Call this method to start recorder asynchronously.
     */
    @AccessOnDependencyThread
    private fun onStartRecorder(recorderToken: Any, params: InternalRecordingParams) {
        // check recorder token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onStartRecorder() - Different recorder token: $recorderToken")
            return
        }

        // check state
        if (this.getCamcorderState() != Camcorder.State.STARTING) {
            Log.e(TAG, "onStartRecorder() - Invalid state : " + this.getCamcorderState())
            return
        }

        // create or get recorder
        this.createMediaRecorder(recorderToken, params)
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onStartRecorder() - Cannot find recorder")
            return
        }

        // get recorder surface
        val recorderSurface = this.recorderSurface
        if (recorderSurface == null) {
            Log.e(TAG, "onStartRecorder() - Cannot find surface")
            return
        }
        Log.d(TAG, "onStartRecorder() - Recorder surface : $recorderSurface")

        // reset duration time
        this.durationTime = 0
        this.durationStartTime = SystemClock.elapsedRealtime()
        this.isDurationTimerStarted = true

        // check is need to request update preview
        if (!this.includeVideoStreamInPreview)
            this.core.requestUpdatePreviewStreams()

        // select profile
        if (params.profile == null) {
            val profile = this.selectProfile()
            if (profile != null)
                params.profile = profile
            else {
                Log.e(TAG, "onStartRecorder() - No profile")
                return
            }
        }

        // start recorder action
        val action: () -> Unit = {
            try {
                recorder.start()
                // RECORDING is set only after start() returns, so a start that throws leaves the
                // state for the reset path when stopping.
                this.mediaRecorderState = InternalState.RECORDING
            } catch (e: Throwable) {
                Log.e(TAG, "onStartRecorder() - Fail to start MediaRecorder", e)
                this.dispatcher.post(DispatcherPriority.SEND) {
                    this.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "onStartRecorder() - Fail to start MediaRecorder")
                }
            }
        }
        // With the video filter on, start is first routed through the GL preview thread and then
        // onto the recorder thread. If scheduling on the GL thread fails, an UNKNOWN error is
        // reported.
        if (this.isVideoFilterEnabled) {
            this.core.runOnGLPreviewThread(Handle.INVALID) {
                this.recordDispatcher.post(action)
            }.let {
                if (!it)
                    this.onError(recorderToken, params, Camcorder.Error.UNKNOWN, "starting() - Operation failed")
            }
        } else
            this.recordDispatcher.post(action)
    }

    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        if (this.isDisabled())
            return
        Log.d(TAG, "onStoppingPreview()")
        val WAIT_TIME: Long = 30 * 1000
        val startTime = System.currentTimeMillis()
        // This blocks preview stopping until all queued recorder work has drained, for at most 30
        // s. A timeout is only logged.
        if (!recorderThread.dispatcher.invoke(WAIT_TIME) { Log.d(TAG, "onStoppingPreview() - Recorder thread finished") })
            Log.e(TAG, "onStoppingPreview() - Time out for waiting recorder thread")
        Log.d(TAG, "onStoppingPreview() - Process duration is ${System.currentTimeMillis() - startTime}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            (this.core as Camera2Core).let { c2c ->
                c2c.accessCameraDevice { }
            }
    }

    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult {
        return OperationResult.NONE
    }

    /**
     * Call this method to stop recorder asynchronously.
     */
    @AccessOnDependencyThread
    internal fun onStopRecorder(recorderToken: Any, params: InternalRecordingParams) {
        // check recorder token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onStopRecorder() - Different recorder token: $recorderToken")
            return
        }

        // check state
        if (this.getCamcorderState() != Camcorder.State.STOPPING)
            return

        // get recorder
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onStopRecorder() - Cannot find recorder")
            return
        }
        Log.d(TAG, "onStopRecorder()")

        // prepare stop recorder
        if (!this.isStoppingPrepared) {
            // check state
            if (this.stoppingPreparationHandle.isValid) {
                Log.w(TAG, "onStopRecorder() - Already preparing")
                return
            }

            // prepare to stop
            Log.d(TAG, "onStopRecorder() - Prepare")
            // Closing this handle marks stopping as prepared and re-enters this method. The second
            // pass skips preparation and goes on to the actual stop.
            val handle = object : Handle("PrepareStopping") {
                override fun onClose(flags: Int) {
                    // continue stopping after preparation
                    this@CamcorderImpl.isStoppingPrepared = true
                    this@CamcorderImpl.onStopRecorder(recorderToken, params)
                }
            }
            this.stoppingPreparationHandle = handle

            // call preparing method
            val result = this.onPrepareStopping(handle, recorder, true)

            // SUCCEEDED and unexpected results close the handle on a later dispatcher pass, never
            // inside this call. IN_PROGRESS leaves closing the handle to whoever is doing the
            // preparation.
            when (result) {
                OperationResult.SUCCEEDED -> {
                    // complete preparation later
                    this.dispatcher.post(DispatcherPriority.SEND, 0) { flags: Int -> handle.close(flags) }
                }

                OperationResult.IN_PROGRESS -> {
                    // wait to start
                    Log.d(TAG, "onStopRecorder() - Waiting for preparation")
                }

                else -> {
                    Log.e(TAG, "onStopRecorder() - Unexpected preparation result")
                    this.dispatcher.post(DispatcherPriority.SEND, 0) { flags: Int -> handle.close(flags) }
                }
            }

            return
        }
        // Time since the timer was last started is added to durationTime, in milliseconds of
        // elapsedRealtime.
        if (this.isDurationTimerStarted) {
            this.durationTime += SystemClock.elapsedRealtime() - this.durationStartTime
        }
        this.isDurationTimerStarted = false

        Log.d(TAG, "onStopRecorder() - Total duration is ${this.durationTime}")
        // pass out the duration time
        params.extras[EXTRA_DURATION_TIME] = this.durationTime

        // stop recorder
        this.recordDispatcher.post {
            // stop recorder
            this.onStopRecorder(recorderToken, params, recorder)
            // notify dispatcher
            this.dispatcher.post(DispatcherPriority.SEND, recorderToken, params) { token: Any, stoppedParams: InternalRecordingParams ->
                if (token === this.recorderToken)
                    this.isStoppingPrepared = false
            }
        }
    }

    /**
     * Call this method to stop recorder synchronously. It should be called from recorder thread only.
     */
    @AccessOnWorkerThread
    protected open fun onStopRecorder(recorderToken: Any, params: InternalRecordingParams, mediaRecorder: MediaRecorder) {
        // get recorded duration
        val duration = params.extras[EXTRA_DURATION_TIME].let {
            // With no recorded duration in the extras, the stop is treated as exactly 2000 ms, so
            // no extra wait is added.
            if (it != null) it else 2000L
        }
        // wait when the video duration is too short
        if (duration < 2000L) {
            // A paused recorder is resumed so it runs during the padding sleep. Any failure to
            // resume is ignored.
            if (this.isMediaRecorderPaused) {
                try {
                    // resume paused recorder before stopping
                    mediaRecorder.resume()
                } catch (e: Throwable) {}
            }
            Log.w(TAG, "onStopRecorder() - The video duration is too short, wait ${2000L - duration}")
            Thread.sleep(2000L - duration)
        }
        // notify camera device thread if required
        synchronized(this.waitForStoppingLock) {
            this.isWaitingForRecorderStopping = false
            this.waitForStoppingLock.notifyAll()
            Log.w(TAG, "onStopRecorder() - Notify camera device thread")
        }

        // change the media recorder state
        this.isMediaRecorderPaused = false

        // stop() is only called once start() has succeeded and set RECORDING. Any other state goes
        // through reset() instead.
        if (this.mediaRecorderState == InternalState.RECORDING) {
            // stop recorder
            var error = OperationResult.SUCCEEDED
            try {
                // code to add simulation feature
                run {
                    // A positive value delays the stop, for testing slow stopping.
                    val simulationDelay = FEATURE_SLOW_STOPPING_SIMULATION_DELAY.getLong()
                    if (simulationDelay > 0L)
                        Thread.sleep(simulationDelay)
                }
                Log.d(TAG, "onStopRecorder() - Recorder stop [Start]")
                mediaRecorder.stop()
                Log.d(TAG, "onStopRecorder() - Recorder stop [End]")
                // code to add simulation feature
                run {
                    // When enabled, this throws after a successful stop() to exercise the error
                    // path.
                    if (FEATURE_ERROR_STOPPING_SIMULATION.getBoolean())
                        throw RuntimeException(FEATURE_ERROR_STOPPING_SIMULATION.name)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "onStopRecorder() - Fail to stop or reset MediaRecorder", e)
                error = OperationResult.FAILED
                this.dispatcher.post(DispatcherPriority.SEND) {
                    this.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "onStopRecorder() - Fail to stop or reset MediaRecorder")
                }
                // This return skips the state reset to INITIAL and the listener removal below, but
                // the finally block still runs.
                return
            } finally {
                // The finally block runs on success and on failure. It closes the output
                // descriptor and always posts EVENT_VIDEO_CAPTURED, with FAILED as the result when
                // stopping threw.
                val c2c = this.core as Camera2Core
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    c2c.accessCameraDevice { }
                }
                // close file descriptor
                params.extras[EXTRA_OPENED_FILE_DESCRIPTOR].let {
                    if (it != null) {
                        Log.w(TAG, "onStopRecorder() - Close file descriptor of output target")
                        try {
                            it.close()
                        } catch (e: Throwable) {}
                    }
                }
                // notify result
                this.dispatcher.post(Camcorder.EVENT_VIDEO_CAPTURED, VideoCaptureEventArgs(params, error), this::raise)
            }
        } else {
            // reset recorder
            try {
                Log.d(TAG, "onStopRecorder() - Recorder reset [Start]")
                mediaRecorder.reset()
                Log.d(TAG, "onStopRecorder() - Recorder reset [End]")
            } catch (e: Throwable) {
                Log.e(TAG, "onStopRecorder() - Fail to stop or reset MediaRecorder", e)
                this.dispatcher.post(DispatcherPriority.SEND) {
                    this.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "onStopRecorder() - Fail to stop or reset MediaRecorder")
                }
            }
        }

        // change the media recorder state
        this.mediaRecorderState = InternalState.INITIAL

        // remove texture listener
        if (this.isVideoFilterEnabled) {
            this.core.runOnGLPreviewThread(Handle.INVALID) {
                try {
                    this.externalOESTexture?.surfaceTexture?.setOnFrameAvailableListener(null)
                } catch (e: Throwable) {
                    Log.e(TAG, "onStopRecorder() - Failed to remove texture listener", e)
                }
            }
        }
    }

    companion object {

        private val FEATURE_ERROR_STOPPING_SIMULATION: Feature =
            Feature.create("Simulation.Camcorder.ErrorStopping")

        private val FEATURE_SLOW_STOPPING_SIMULATION_DELAY: Feature =
            Feature.create("Simulation.Delay.Camcorder.SlowStopping")

        private val EXTRA_DURATION_TIME = Camera.ExtraKey.create<Long>(
                "CamcorderImpl.DurationTime", Long::class.javaObjectType)

        private val EXTRA_OPENED_FILE_DESCRIPTOR = Camera.ExtraKey.create<ParcelFileDescriptor>(
                "CamcorderImpl.OpenedFileDescriptor", ParcelFileDescriptor::class.java)

        // Thread to run media recorder operations.
        @AccessOnAnyThread
        val recorderThread = object : WorkerThread(){
            init {
                registerInstance(this)
            }
        }
    }
}
