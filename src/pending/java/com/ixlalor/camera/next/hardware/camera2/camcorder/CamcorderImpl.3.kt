package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.gl.Texture2D
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.io.File
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException

/**
 * [Camcorder] implementation on top of [Camera2].
 */
open class CamcorderImpl : AbstractCamera2Wrapper(), Camcorder, CaptureHandler, GLPreviewFilter, StreamConfigSelector, PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {
    /// Recorder internal state.
    private enum class InternalState {
        DATA_SOURCE_CONFIGURED,
        ERROR,
        INITIAL,
        INITIALIZED,
        PREPARED,
        RECORDING,
        RELEASED
    }

    // Private members.
    private var durationStartTime: Long = 0
    private var durationTime: Long = 0
    private var isDurationTimerStarted: Boolean = false
    @Volatile
    private var isWaitingForRecorderStopping: Boolean = false
    private var mediaRecorderState: InternalState? = null
    private var previewCaptureCompletedTimeoutOperation: UniqueDispatcherOperation? = null
    private var internalRecordingParams: InternalRecordingParams? = null
    private var recorder: MediaRecorder? = null
    private var recorderToken: Any? = null
    private var scheduledPauseOperationId: Long = 0
    private var streamSurface: Surface? = null
    private val waitForStoppingLock = Object()

    /**
     * Insert video stream into selected streams.
     * @param info
     * Video stream to insert.
     * @param streams
     * List of selected streams.
     * @return True if video stream inserted, false otherwise.
     */
    @AccessOnDependencyThread
    protected open fun onInsertVideoStream(info: OutputStreamInfo, streams: MutableList<OutputStreamInfo>): Boolean {
        // Keeps at most one VIDEO stream and places it where the first non-preview stream sat, or
        // where the first removed non-private preview stream sat, whichever comes first.
        // Non-private preview streams are dropped. With [PREVIEW(yuv), PREVIEW(private), JPEG],
        // the YUV entry is removed, insertIndex becomes 0, and the result is [VIDEO,
        // PREVIEW(private), JPEG].
        val iterator = streams.iterator()
        var insertIndex = -1
        var index = 0
        while (iterator.hasNext()) {
            val stream = iterator.next()
            if (stream.usage == OutputStreamUsage.VIDEO) {
                Log.e(TAG, "onInsertVideoStream() - Not support multiple video streams, return false")
                // Returns before inserting anything, but streams removed earlier in the loop stay
                // removed.
                return false
            }
            if (stream.usage == OutputStreamUsage.PREVIEW) {
                // remove preview streams which are not in private format
                if (stream.format != ImageFormat.PRIVATE) {
                    if (insertIndex < 0)
                        insertIndex = index
                    Log.w(TAG, "onInsertVideoStream() - Remove output stream info: $stream")
                    iterator.remove()
                    // Skips the increment so that index keeps matching positions in the shrinking
                    // list, which keeps insertIndex valid for add().
                    continue
                }
            } else if (insertIndex < 0) {
                insertIndex = index
            }
            ++index
        }
        if (insertIndex >= 0)
            streams.add(insertIndex, info)
        else
            streams.add(info)
        return true
    }

    /** {@inheritDoc}  */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // The camcorder follows the preview lifecycle. Recording becomes ready once preview has
        // started, and is stopped as soon as preview begins stopping.
        addCallback(Camera.PROP_PREVIEW_STATE, PropertyChangedCallback<OperationState> { _, _, e ->
            if (isDisabled)
                return@PropertyChangedCallback
            Log.d(TAG, "PROP_PREVIEW_STATE: ${e.oldValue} -> ${e.newValue}")
            when (e.newValue) {
                OperationState.STARTED -> checkReady()
                OperationState.STOPPING -> stop()
                else -> {
                }
            }
        })
    }

    /**
     * Called when closing capture session.
     * @param device
     * [CameraDevice] being closed.
     * @param captureSession
     * [CameraCaptureSession] to be closed.
     * @param params
     * Related [PreviewParams].
     * @return
     * Operation result.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        if (super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params) == OperationResult.FAILED)
            return OperationResult.FAILED
        // The camera device thread is blocked while the recorder thread finishes stopping, so the
        // session is not closed under an active recorder surface. The flag is checked again under
        // the lock to avoid waiting after the stop has already signalled. The 30 s bound keeps a
        // stuck recorder from hanging session closing for good.
        if (isEnabled && isWaitingForRecorderStopping) {
            synchronized(this.waitForStoppingLock) {
                if (this.isWaitingForRecorderStopping) {
                    Log.w(TAG, "onClosingCaptureSession() - Wait for recorder thread [start]")
                    this.waitForStoppingLock.wait(30000)
                    Log.w(TAG, "onClosingCaptureSession() - Wait for recorder thread [end]")
                }
            }
        }
        return OperationResult.NONE
    }

    /**
     * Called when error occurred.
     * @param recorderToken
     * Corresponding recorder token.
     * @param params
     * Corresponding parameters for recording.
     * @param error
     * [Camcorder.Error].
     * @param message
     * Message.
     */
    @AccessOnDependencyThread
    private fun onError(recorderToken: Any?, params: InternalRecordingParams?, error: Camcorder.Error, message: String) {
        // Token identity filters out callbacks from an earlier recorder session that arrive after
        // a new one has started.
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onError() - Different recorder token: $recorderToken")
            return
        }
        Log.e(TAG, "onError() - $message")
        // update error
        when (camcorderState) {
            // When the camcorder is unavailable or releasing, no error is published, but the
            // streams are still refreshed and the recorder is still reset.
            Camcorder.State.UNAVAILABLE, Camcorder.State.RELEASING -> {
            }
            else -> {
                setReadOnly(Camcorder.PROP_ERROR, error)
                this.updateState(Camcorder.State.ERROR)
            }
        }
        // update preview streams
        core.requestUpdatePreviewStreams()
        // reset recorder
        val recorder = recorder
        if (recorder != null)
            // The reset runs on the recorder dispatcher. Only after it finishes is the internal
            // state set back to INITIAL and readiness re-checked on the main dispatcher.
            recordDispatcher.post {
                try {
                    Log.d(TAG, "onError() - Recorder reset [Start]")
                    recorder.reset()
                    Log.d(TAG, "onError() - Recorder reset [End]")
                } catch (e: Throwable) {
                    Log.e(TAG, "onError() - Fail to release MediaRecorder", e)
                }

                mediaRecorderState = InternalState.INITIAL
                dispatcher.post { checkReady() }
            }
    }

    /** {@inheritDoc}  */
    @AccessOnWorkerThread
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {
        // Preview frames are passed through unfiltered.
        return OperationResult.NONE
    }

    /**
     * Called to handle MediaRecorder error event.
     * @param recorderToken
     * Recorder token.
     * @param params
     * Corresponding recording parameters.
     * @param mediaRecorder
     * MediaRecorder.
     * @param what
     * Error type.
     * @param extra
     * Error-specific code.
     */
    @AccessOnDependencyThread
    private fun onError(recorderToken: Any?, params: InternalRecordingParams, mediaRecorder: MediaRecorder, what: Int, extra: Int) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onError() - Different recorder token: $recorderToken")
            return
        }
        // Extra code -1007 is reported as a prepare error. Every other code is reported as a
        // generic MediaRecorder error.
        when (extra) {
            -1007 -> this.onError(recorderToken, params, Camcorder.Error.PREPARE_ERROR, "MediaRecorder error: $mediaRecorder, $what, $extra")
            else -> this.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "MediaRecorder error: $mediaRecorder, $what, $extra")
        }
    }

    /**
     * Called to handle Recorder info.
     * @param recorderToken
     * Recorder token.
     * @param mediaRecorder
     * MediaRecorder.
     * @param what
     * Info type.
     * @param extra
     * Error-specific code.
     */
    @AccessOnDependencyThread
    private fun onInfo(recorderToken: Any?, mediaRecorder: MediaRecorder, what: Int, extra: Int) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onInfo() - Different recorder token: $recorderToken")
            return
        }
        when (what) {
            // Reaching either limit ends the recording through the normal stop path. Only the file
            // size limit is recorded as an error.
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> this.stop()
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                this.setReadOnly(Camcorder.PROP_ERROR, Camcorder.Error.MAX_FILE_SIZE_REACHED)
                this.stop()
            }
            else -> {
            }
        }
    }

    /**
     * Called to select preview streams.
     * @param device
     * [CameraDevice] to be configured.
     * @param params
     * Related [PreviewParams].
     * @param availableStreams
     * List of available streams.
     * @param selectedStreams
     * List of selected stream.
     * @return
     * Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams,
                                        availableStreams: List<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE

        // check stream mode
        if (!this.includeVideoStreamInPreview) {
            when (camcorderState) {
                Camcorder.State.STARTING,
                Camcorder.State.RECORDING,
                Camcorder.State.PAUSING,
                Camcorder.State.PAUSED,
                Camcorder.State.RESUMING,
                Camcorder.State.STOPPING -> {
                }
                else ->
                    // no need to add video stream in this mode
                    return OperationResult.NONE
            }

        }

        // check video size
        val videoSize = this.videoSize
        if (videoSize == null) {
            Log.e(TAG, "onSelectPreviewStreams() - Failed: Can not find video Size")
            return OperationResult.FAILED
        }
        // check surface
        val streamSurface = this.streamSurface
        if (streamSurface == null) {
            Log.e(TAG, "onSelectPreviewStreams() - Failed: Can not find surface")
            return OperationResult.FAILED
        }
        // find stream info
        var streamInfo: OutputStreamInfo? = null
        for (info in availableStreams) {
            // The stream must match the current video size and recorder surface exactly, in
            // PRIVATE format, with VIDEO usage. Otherwise selection fails rather than choosing
            // some other stream.
            if (info.width == videoSize.width
                    && info.height == videoSize.height
                    && info.surface == this.streamSurface
                    && info.format == ImageFormat.PRIVATE
                    && info.usage == OutputStreamUsage.VIDEO) {
                Log.d(TAG, "onSelectPreviewStreams() - Stream surface : $streamSurface")
                streamInfo = info
                break
            }
        }
        if (streamInfo == null) {
            Log.e(TAG, "onSelectPreviewStreams() - Failed: Can not find selected stream")
            return OperationResult.FAILED
        }
        // insert stream info
        return if (this.onInsertVideoStream(streamInfo, selectedStreams)) OperationResult.SUCCEEDED else OperationResult.FAILED
    }

    /**
     * Called to pause recorder.
     * @param recorderToken
     * Recorder token.
     * @param params
     * Related recording parameters.
     */
    @AccessOnDependencyThread
    private fun onPauseRecorder(recorderToken: Any?, params: InternalRecordingParams) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onPauseRecorder() - Different recorder token: $recorderToken")
            return
        }
        // Only acts if the camcorder is still PAUSING, since a resume or stop may have arrived
        // before this ran.
        if (camcorderState != Camcorder.State.PAUSING)
            return
        val recorder = this.recorder
        if (recorder != null) {
            Log.d(TAG, "onPauseRecorder()")
            // The elapsed running time is added up before pausing. If that total is below the
            // minimum pause duration, the pause is delayed by the shortfall and the shortfall is
            // counted as recorded time. With a 1000 ms minimum and 400 ms recorded, the pause runs
            // 600 ms later and durationTime becomes 1000.
            this.durationTime += SystemClock.elapsedRealtime() - this.durationStartTime
            val duration = this.durationTime
            this.isDurationTimerStarted = false
            var delay: Long = 0
            if (duration < FEATURE_MIN_DURATION_TO_PAUSE.getLong()) {
                delay = FEATURE_MIN_DURATION_TO_PAUSE.getLong() - duration
                this.durationTime = duration + delay
            }
            this.scheduledPauseOperationId = recordDispatcher.post(delay) {
                try {
                    recorder.pause()
                } catch (e: Throwable) {
                    Log.e(TAG, "onPauseRecorder() - Fail to pause MediaRecorder", e)
                    dispatcher.post { onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "Fail to pause MediaRecorder") }
                    return@post
                }
                dispatcher.post {
                    // The token and state are checked again, because a new recorder session or a
                    // state change may have happened during the delayed pause.
                    if (recorderToken === this.recorderToken && camcorderState == Camcorder.State.PAUSING)
                        updateState(Camcorder.State.PAUSED)
                }
            }
        } else {
            Log.e(TAG, "onPauseRecorder() - Cannot find recorder")
        }
    }

    /**
     * Called to prepare MedieRecorder.
     * @param mediaRecorder
     * MediaRecorder.
     * @param params
     * Recording parameters.
     * @return True if MediaRecorder prepared successfully, false otherwise.
     */
    @AccessOnWorkerThread
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    protected open fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: InternalRecordingParams): Boolean {
        Log.d(TAG, "onPrepareMediaRecorder()")

        // video/audio source
        var hasAudio = false
        val audioSource = this.onSelectAudioSource()
        if (audioSource != null) {
            hasAudio = true
            mediaRecorder.setAudioSource(audioSource)
        }
        mediaRecorder.setVideoSource(this.onSelectVideoSource())

        // check parameters
        val videoSize = params.frameSize
        val frameRate = params.frameRate
        val captureRate = params.captureRate
        val maxDuration = params.maxDuration
        if (videoSize == null || frameRate == null || captureRate == null) {
            Log.e(TAG, "onPrepareMediaRecorder() - No video size, capture rate or frame rate")
            return false
        }
        val profile = params.profile
        if (profile == null) {
            Log.e(TAG, "onPrepareMediaRecorder() - No profile selected")
            return false
        }

        // set output format
        mediaRecorder.setOutputFormat(profile.fileFormat)

        // set audio info
        if (hasAudio) {
            mediaRecorder.setAudioEncoder(profile.audioEncoder)
            mediaRecorder.setAudioChannels(profile.audioChannels)
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate)
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate)
        }

        // set video info
        mediaRecorder.setVideoEncoder(profile.videoEncoder)
        mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate)
        mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)

        // set frame rate
        var realFrameRate = frameRate
        // NaN means unspecified. The frame rate falls back to 30, and the capture rate falls back
        // to the frame rate. A capture rate of zero or below skips both rate settings, leaving the
        // recorder defaults.
        if (java.lang.Double.isNaN(frameRate)) {
            realFrameRate = 30.0
        }
        var realCaptureRate = captureRate
        if (java.lang.Double.isNaN(captureRate))
            realCaptureRate = realFrameRate
        if (realCaptureRate > 0) {
            mediaRecorder.setVideoFrameRate(realFrameRate.toInt())
            mediaRecorder.setCaptureRate(realCaptureRate)
        }

        // set max duration
        if (maxDuration > 0)
            mediaRecorder.setMaxDuration(maxDuration)

        // set orientation
        val rotation = get(Camera.PROP_CAPTURE_ROTATION)
        if (rotation != null)
            mediaRecorder.setOrientationHint(calculateOrientationDiff(rotation))

        // set output file
        val output = params.outputTarget
        if (output is File)
            mediaRecorder.setOutputFile(output as File?)
        else if (output is FileDescriptor)
            mediaRecorder.setOutputFile(output as FileDescriptor?)
        else if (output is ParcelFileDescriptor)
            mediaRecorder.setOutputFile(output.fileDescriptor)
        else if (output is Uri) {
            try {
                Log.w(TAG, "onPrepareMediaRecorder() - Open $output")
                val fd = context.contentResolver.openFile(output, "w", null)
                if (fd == null) {
                    Log.e(TAG, "onPrepareMediaRecorder() - Failed to open $output")
                    return false
                }
                // The descriptor opened from the Uri is kept in the params extras, so it stays
                // reachable after prepare and can be closed later.
                params.extras.set(EXTRA_OPENED_FILE_DESCRIPTOR, fd)
                mediaRecorder.setOutputFile(fd.fileDescriptor)
            } catch (e: Throwable) {
                Log.e(TAG, "onPrepareMediaRecorder() - Failed to open $output", e)
                return false
            }

        } else if (output is String)
            mediaRecorder.setOutputFile(output)

        // set location
        val location = params.location
        if (location != null) {
            Log.d(TAG, "onPrepareMediaRecorder() - Set geographic location")
            mediaRecorder.setLocation(location.latitude.toFloat(), location.longitude.toFloat())
        }

        // set max file size
        val maxFileSize = params.maxFileSize
        if (maxFileSize != null) {
            // Zero or a negative size means no limit, so no maximum is set.
            val fileSize = maxFileSize.toLong()
            if (fileSize > 0)
                mediaRecorder.setMaxFileSize(fileSize)
        }

        // complete
        return true
    }

    /**
     * Callback method to inform preview capture has been completed.
     *
     * @param params
     * Related [PreviewParams].
     * @param request
     * Capture request.
     * @param result
     * Capture result.
     * @param state
     * Extras of preview capturing.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        if (this.isDisabled)
            return
        // simulate slow preview capturing
        val simulateDelay = FEATURE_SLOW_PREVIEW_CAPTURING_SIMULATION_DELAY.getLong()
        // This is a test hook that only applies while the duration timer runs. A delay longer than
        // the timeout fires the pending timeout at once instead of rescheduling it.
        if (simulateDelay > 0 && this.isDurationTimerStarted) {
            Log.w(TAG, "onPreviewCaptureCompleted() - Simulate slow preview capturing with $simulateDelay ms")
            Thread.sleep(simulateDelay)

            if (simulateDelay > FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE.getLong()) {
                this.previewCaptureCompletedTimeoutOperation?.invokeIfScheduled()
                return
            }
        }

        // reschedule timeout operation
        this.previewCaptureCompletedTimeoutOperation?.reschedule(FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE.getLong())
    }
    /**
     * Called to handle preview capture complete timeout.
     */
    private fun onPreviewCaptureCompletedTimeout(recorderToken: Any?) {
        // calculate duration time
        var duration = this.durationTime
        if (this.isDurationTimerStarted)
            duration += SystemClock.elapsedRealtime() - this.durationStartTime
        this.durationTime = duration
        if (recorderToken === this.recorderToken)
            // A stall while the timer is running with under 6000 ms recorded counts as a prepare
            // error. Any other stall counts as unknown.
            this.onError(recorderToken, this.internalRecordingParams, if (duration < 6000 && this.isDurationTimerStarted) Camcorder.Error.PREPARE_ERROR else Camcorder.Error.UNKNOWN, "Preview capture completely timeout")
        else
            Log.w(TAG, "onPreviewCaptureCompletedTimeout() - Different recorder token: $recorderToken")
    }

    companion object {

        // Constants.
        private val EXTRA_OPENED_FILE_DESCRIPTOR = Camera.ExtraKey.create("CamcorderImpl.OpenedFileDescriptor", ParcelFileDescriptor::class.java)
        /**
         * The values of these features are read each time they are used, not cached.
         */
        private val FEATURE_MIN_DURATION_TO_PAUSE = Feature.create("Camcorder.MinDurationToPause") // millisecond
        private val FEATURE_SLOW_PREVIEW_CAPTURING_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowPreviewCapturing") // millisecond
        private val FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE = Feature.create("Camcorder.TimeoutPreviewCaptureComplete") // millisecond
    }
}
