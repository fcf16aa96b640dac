/*
 * Records video for a Camera2 camera with a MediaRecorder that takes its frames from a persistent
 * codec input surface, while preview frame callbacks stay available. Each lifecycle hook runs on
 * the dependency thread. It posts the blocking recorder work to recorderThread and returns
 * IN_PROGRESS, and the worker then posts the matching complete* call back to dispatcher. A post
 * result of 0 is treated as a failure that is reported at once. The recorder surface is created
 * once and reused across recorders, and subclasses are told of it through onRecorderSurfaceReady
 * and onRecorderSurfaceReleased. Recording time is summed across pause and resume so that stopping
 * waits until the clip reaches a minimum length, and on API 30 and later camera vibration and
 * sound are restricted from start to stop.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraDevice
import android.media.CamcorderProfile
import android.media.ImageReader
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.VideoCaptureEventArgs
import com.ixlalor.camera.next.hardware.VideoFilter
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.maxDuration
import com.ixlalor.camera.next.hardware.videoFrameRate
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.media.MediaRecorder
import java.io.File
import java.io.FileDescriptor

/**
 * Base class for implementation of video recorder using [MediaRecorder].
 */
abstract class AbstractPreviewFrameCamcorder(camera: Camera2) : AbstractCamcorder(camera) {

    // Constants
    companion object {
        /**
         * Key of extra for storing opened file descriptor to write video content.
         */
        private val EXTRA_OPENED_FILE_DESCRIPTOR = Camera.ExtraKey.create("AbstractPreviewFrameCamcorder.OpenedFileDescriptor",
            ParcelFileDescriptor::class.java)

        /**
         * Minimum clip length in milliseconds. It is compared with durationTime, which is summed
         * from SystemClock.elapsedRealtime differences, and any shortfall is slept away in
         * checkFinalDurationWhenStopping.
         */
        private val MIN_DURATION = 2000L

        /**
         * Timeout passed to recorderThread.dispatcher.invoke in onStoppingPreview while it waits
         * for the duration check to finish on the recorder thread.
         */
        private val WAITING_RECORDER_TIMEOUT = 30000L
    }

    /**
     * Second recorder used only to configure the persistent surface in onPrepareRecorder. It is
     * created on first need, reset after each use, and released on the recorder thread by
     * onRelease.
     */
    private var configSurfaceMediaRecorder: MediaRecorder? = null
    /**
     * elapsedRealtime value taken at the last start or resume. It is only meaningful while
     * isDurationTimerStarted is true.
     */
    private var durationStartTime: Long = 0
    /**
     * Recorded time from finished running spans. It is set to zero at start and grows at each
     * pause, and the final check adds any span still open.
     */
    private var durationTime: Long = 0
    /**
     * True while a span is being timed, so the final check knows whether to add the time since
     * durationStartTime.
     */
    private var isDurationTimerStarted: Boolean = false
    /**
     * Armed when a recording starts and cleared after the first check. Both onStoppingPreview and
     * stopMediaRecorder call the check, so the flag keeps the minimum-length wait to once per
     * recording.
     */
    private var needToCheckFinalDurationTime: Boolean = false
    /**
     * Chooses whether onPrepareRecorder must configure the surface through the temporary recorder.
     * When it is false, preparing finishes synchronously. onPrepareStartingPreview clears it.
     */
    private var reconfigRecorderSurface: Boolean = false

    /** Whether audio zoom is supported or not. */
    @ThreadSafe
    override val isAudioZoomSupported = false
    /** Whether manual control is needed or not. */
    @ThreadSafe
    override val isManualControl = true
    /** Media recorder. */
    var mediaRecorder: MediaRecorder? = null
        /**
         * Only this class assigns it. Each onPrepareRecorder replaces it with a fresh instance,
         * and each worker method reads it and treats null as nothing to do.
         */
        private set
    /** Whether preview frame callback is supported when recording or not. */
    @ThreadSafe
    override val isPreviewFrameCallbackSupported = true
    /** Recorder surface. */
    @ThreadSafe
    protected var recorderSurface: Surface? = null
        /**
         * Created lazily by MediaCodec.createPersistentInputSurface so that the same Surface
         * outlives individual recorders and can be handed to each new one. onRelease clears it.
         */
        private set
    /** Whether recorder surface is ready or not. */
    @ThreadSafe
    protected var isRecorderSurfaceReady = false
        /**
         * Set in onRecorderPrepared and cleared in onRecorderReleased, so it tracks whether the
         * surface currently belongs to a prepared recorder.
         */
        private set
    /** Whether video snapshot is enabled or not. */
    @ThreadSafe
    override val isVideoSnapshotEnabled = true

    // Wait until the video reaches the minimum duration.
    @AccessOnWorkerThread
    private fun checkFinalDurationWhenStopping() {
        // Returns at once unless a recording has been started and not yet checked, so the second
        // of the two callers does no waiting.
        if (!this.needToCheckFinalDurationTime)
            return
        // If a span is still running, its length up to now is added. After a pause the span was
        // already folded in by pauseMediaRecorder, so nothing more is counted.
        this.durationTime = if (this.isDurationTimerStarted) {
            this.durationTime + SystemClock.elapsedRealtime() - this.durationStartTime
        } else
            this.durationTime
        Log.d(TAG, "checkFinalDurationWhenStopping() - Total duration is $durationTime")
        // Example: started at 1000 ms, paused at 1500 (500 ms), resumed at 3000 and stopped at
        // 3200 (200 ms) gives 700 ms in total, so the thread sleeps 1300 ms before the recorder is
        // stopped.
        if (this.durationTime < MIN_DURATION) {
            val sleepDuration = MIN_DURATION - this.durationTime
            Log.w(TAG, "checkFinalDurationWhenStopping() - The video durationTime is too short, wait $sleepDuration")
            // This sleep blocks the recorder thread, so every task queued behind it, including the
            // stop, is delayed by up to MIN_DURATION.
            Thread.sleep(sleepDuration)
        }
        this.needToCheckFinalDurationTime = false
    }

    // Called when paused.
    @AccessOnDependencyThread
    override fun onPauseRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult {
        // post pause operation
        val result = this.recorderThread.dispatcher.post({
            // Runs on the recorder thread. Its outcome reaches completePauseRecorder on
            // dispatcher, so callers see IN_PROGRESS until then.
            val operationResult = if (this.pauseMediaRecorder(recorderState, params))
                OperationResult.SUCCEEDED
            else
                OperationResult.FAILED
            this.dispatcher.post { this.completePauseRecorder(recorderState, params, operationResult) }
        })
        // A zero handle is treated as the task not being queued. No completion could follow in
        // that case, so FAILED is returned directly instead of IN_PROGRESS.
        if (result == 0L) {
            Log.e(TAG, "onPauseRecorder() - Fail to post")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.IN_PROGRESS
    }

    // Called when preparing recorder.
    @AccessOnDependencyThread
    override fun onPrepareRecorder(recorderState: RecorderState): OperationResult {
        // create media recorder
        this.mediaRecorder = MediaRecorder()
        // Every prepare creates a new recorder, while the surface below is kept and reused if it
        // already exists.
        Log.d(TAG, "onPrepareRecorder() - Create media recorder : ${this.mediaRecorder}")

        // get recorder surface
        val recorderSurface = this.recorderSurface ?: MediaCodec.createPersistentInputSurface().also { this.recorderSurface = it }

        // check recorder surface configuration
        if (!this.reconfigRecorderSurface) {
            // With no reconfiguration needed, the surface is taken as usable as is, and the step
            // returns SUCCEEDED synchronously instead of posting work.
            Log.d(TAG, "onPrepareRecorder() - No need to reconfig recorder surface")
            return OperationResult.SUCCEEDED
        }

        // configure recorder surface
        val result = this.recorderThread.dispatcher.post({
            // create new media recorder to configure surface
            if (this.configSurfaceMediaRecorder == null)
                // The temporary recorder is kept between calls, so only the first reconfiguration
                // creates it.
                this.configSurfaceMediaRecorder = MediaRecorder()
            val configRecorder = this.configSurfaceMediaRecorder!!

            // configure
            var operationResult: OperationResult
            try {
                // prepare
                val params = object : Camcorder.RecordingParams() {}
                // The temporary recorder is prepared with the shared surface and a throwaway temp
                // file, so the surface gets configured without using the real output target. The
                // empty anonymous params add no location or file size limit.
                params.outputTarget = File.createTempFile("_AbstractPreviewFrameCamcorder", "TempMediaRecorder")
                this.prepareMediaRecorder(recorderState, configRecorder, params, recorderSurface)

                // complete
                Log.d(TAG, "onPrepareRecorder() - Recorder surface configured")
                operationResult = OperationResult.SUCCEEDED
            } catch (ex: Throwable) {
                // Any throw, including from temp file creation, turns into FAILED for
                // completePrepareRecorder.
                Log.e(TAG, "onPrepareRecorder() - Fail to configure temp media recorder", ex)
                operationResult = OperationResult.FAILED
            } finally {   // reset temp media recorder
                // Reset runs on success and failure alike, so the temporary recorder can be
                // configured again on the next reconfiguration.
                configRecorder.reset()
            }

            // notify completion
            this.dispatcher.post(recorderState, operationResult, ::completePrepareRecorder)
        })
        if (result == 0L) {
            Log.e(TAG, "onPrepareRecorder() - Fail to post to configure recorder surface")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.IN_PROGRESS
    }

    // Perform starting preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // no need to reconfigure recorder surface
        this.reconfigRecorderSurface = false

        // call super
        return super.onPrepareStartingPreview(handle, device, params)
    }

    // Pre-start recorder.
    @AccessOnDependencyThread
    override fun onPrestartRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult {
        // check media recorder
        var mediaRecorder = this.mediaRecorder
        // The recorder from onPrepareRecorder and the shared surface must both exist. Otherwise
        // the method fails at once without posting anything.
        if (mediaRecorder == null)
            return OperationResult.FAILED

        // check recorder surface
        val recorderSurface = this.recorderSurface
        if (recorderSurface == null)
            return OperationResult.FAILED

        // prepare
        val result = this.recorderThread.dispatcher.post({
            // The real recorder is configured on the recorder thread with the caller's params and
            // the shared surface. completePrestartRecorder then receives SUCCEEDED or FAILED on
            // dispatcher.
            val operationResult = if (this.prepareMediaRecorder(recorderState, mediaRecorder, params, recorderSurface))
                OperationResult.SUCCEEDED
            else
                OperationResult.FAILED
            this.dispatcher.post(recorderState, params, operationResult, ::completePrestartRecorder)
        })
        if (result == 0L) {
            Log.e(TAG, "onPrestartRecorder() - Fail to post")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.IN_PROGRESS
    }

    // Called when recorder prepared.
    @AccessOnDependencyThread
    override fun onRecorderPrepared(recorderState: RecorderState) {
        val recorderSurface = this.recorderSurface
        // Surface readiness follows the recorder lifecycle. If no surface exists, neither the flag
        // nor the subclass hook changes.
        if (recorderSurface != null) {
            this.isRecorderSurfaceReady = true
            this.onRecorderSurfaceReady(recorderSurface)
        }
    }

    // Called when recorder released.
    @AccessOnDependencyThread
    override fun onRecorderReleased(recorderState: RecorderState) {
        val recorderSurface = this.recorderSurface
        // Mirrors onRecorderPrepared: the flag is cleared and subclasses are told the surface is
        // no longer backed by a prepared recorder.
        if (recorderSurface != null) {
            this.isRecorderSurfaceReady = false
            this.onRecorderSurfaceReleased(recorderSurface)
        }
    }

    // Called when recorder surface is ready.
    protected open fun onRecorderSurfaceReady(surface: Surface) {}

    // Called when recorder surface is released.
    protected open fun onRecorderSurfaceReleased(surface: Surface) {}

    // Called when releasing
    @AccessOnDependencyThread
    override fun onRelease() {
        // Both fields are cleared here on the dependency thread through local copies. The objects
        // themselves are released later by the task posted to the recorder thread, where they are
        // used.
        val configSurfaceMediaRecorder = this.configSurfaceMediaRecorder
        if (configSurfaceMediaRecorder != null) {
            this.configSurfaceMediaRecorder = null
        }
        val recorderSurface = this.recorderSurface
        if (recorderSurface != null) {
            this.recorderSurface = null
        }
        // The post result is not checked. super.onRelease runs once this task has been queued, not
        // after it has finished.
        this.recorderThread.dispatcher.post {
            Log.w(TAG, "onRelease() - Release temp recorder and recorder surface")
            configSurfaceMediaRecorder?.release()
            recorderSurface?.release()
        }
        super.onRelease()
    }

    // Called when releasing recorder.
    @AccessOnDependencyThread
    override fun onReleaseRecorder(recorderState: RecorderState): OperationResult {
        // release recorder
        val result = this.recorderThread.dispatcher.post({
            // releaseMediaRecorder swallows its own errors, so completion is always reported as
            // SUCCEEDED once the task runs.
            this.releaseMediaRecorder(recorderState)
            this.dispatcher.post(recorderState, OperationResult.SUCCEEDED, ::completeReleaseRecorder)
        })
        if (result == 0L) {
            Log.e(TAG, "onReleaseRecorder() - Fail to post")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.IN_PROGRESS
    }

    // Called when resumed.
    @AccessOnDependencyThread
    override fun onResumeRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult {
        // post resume operation
        val result = this.recorderThread.dispatcher.post({
            // Same pattern as pausing: the resume runs on the recorder thread, and the outcome
            // goes to completeResumeRecorder on dispatcher.
            val operationResult = if (this.resumeMediaRecorder(recorderState, params))
                OperationResult.SUCCEEDED
            else
                OperationResult.FAILED
            this.dispatcher.post { this.completeResumeRecorder(recorderState, params, operationResult) }
        })
        if (result == 0L) {
            Log.e(TAG, "onResumeRecorder() - Fail to post")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.IN_PROGRESS
    }

    // Called to select profile.
    @AccessOnDependencyThread
    override fun onSelectProfile(videoSize: Size, captureRate: Double, frameRate: Double): Camcorder.Profile? {
        // Format, encoders, bitrates and audio settings come from the 2160p profile, but the frame
        // size is replaced by videoSize. For example, a 1920x1080 request keeps the 2160p bitrates
        // and records at 1920x1080. Frame and capture rates are set later in prepareMediaRecorder.
        val profile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P)
        profile?.videoFrameWidth = videoSize.width
        profile?.videoFrameHeight = videoSize.height
        Log.d(TAG, "onSelectProfile() - Selected profile : $profile")
        // A null profile gives null; otherwise it is wrapped in Camcorder.Profile.
        return if (profile != null) Camcorder.Profile(profile) else null
    }

    // Called when starting recorder.
    @AccessOnDependencyThread
    override fun onStartRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult {
        // post start operation
        val result = this.recorderThread.dispatcher.post({
            // The outcome of the start is posted to completeStartRecorder on dispatcher.
            val operationResult = if (this.startMediaRecorder(recorderState, params))
                OperationResult.SUCCEEDED
            else
                OperationResult.FAILED
            this.dispatcher.post(recorderState, params, operationResult, ::completeStartRecorder)
        })
        if (result == 0L) {
            Log.e(TAG, "onStartRecorder() - Fail to post")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.IN_PROGRESS
    }

    // Called when stopping preview.
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        // Does nothing at all while the camcorder is disabled.
        if (isDisabled)
            return
        Log.d(TAG, "onStoppingPreview()")

        // check duration on recorder thread
        val processTime = System.currentTimeMillis()
        // invoke holds this camera device thread until the duration check, including any
        // minimum-length sleep, has run on the recorder thread, so preview stops only after that
        // wait. A false result, which the message treats as a timeout, is only logged.
        val result = this.recorderThread.dispatcher.invoke(WAITING_RECORDER_TIMEOUT, {
            Log.d(TAG, "onStoppingPreview() - Check duration")
            this.checkFinalDurationWhenStopping()
        })
        if (!result)
            Log.e(TAG, "onStoppingPreview() - Time out for waiting recorder thread")

        // Measures how long the preview stop was held up by the duration check.
        val delta = System.currentTimeMillis() - processTime
        Log.d(TAG, "onStoppingPreview() - Process duration is $delta")

        // remove audio restriction
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            (this.core as Camera2Core).accessCameraDevice { cameraDevice ->
                cameraDevice?.runCatching { cameraDevice.setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_NONE) }
            }
        }
    }

    // Called when stopping recorder.
    @AccessOnDependencyThread
    override fun onStopRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): OperationResult {
        // post stop operation
        val result = this.recorderThread.dispatcher.post({
            // The outcome of the stop, including the capture event raised inside
            // stopMediaRecorder, precedes completeStopRecorder on dispatcher.
            val operationResult = if (this.stopMediaRecorder(recorderState, params))
                OperationResult.SUCCEEDED
            else
                OperationResult.FAILED
            this.dispatcher.post(recorderState, params, operationResult, ::completeStopRecorder)
        })
        if (result == 0L) {
            Log.e(TAG, "onStopRecorder() - Fail to post")
            return OperationResult.FAILED
        }

        // complete
        return OperationResult.IN_PROGRESS
    }

    // Pause recorder.
    @AccessOnWorkerThread
    private fun pauseMediaRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // get media recorder
        val mediaRecorder = this.mediaRecorder
        // A missing recorder counts as a successful pause.
        if (mediaRecorder != null) {
            // The open span is added to durationTime before pause is attempted, so the timer stays
            // stopped even if pause throws.
            this.durationTime += SystemClock.elapsedRealtime() - this.durationStartTime
            this.isDurationTimerStarted = false
            try {
                Log.d(TAG, "pauseMediaRecorder() - Recorder pause [Start]")
                mediaRecorder.pause()
                Log.d(TAG, "pauseMediaRecorder() - Recorder pause [End]")
            } catch (ex: Throwable) {
                Log.e(TAG, "pauseMediaRecorder() - Fail to pause recorder", ex)
                return false
            }
        }

        // complete
        return true
    }

    // Peek supported video sizes.
    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): Set<Size> {
        // Sizes are the ImageReader output sizes from the stream configuration map. A target of 60
        // fps or more, or a null size array, gives an empty set. NaN means no target and is
        // accepted.
        if (targetFrameRate.isNaN() || targetFrameRate < 60) {
            val sizes = this.core.streamConfigurationMap.getOutputSizes(ImageReader::class.java)
            if (sizes != null)
                return sizes.toSet()
        }
        return emptySet()
    }

    // Prepare media recorder. True will be returned if recorder prepared successfully, otherwise false will be returned.
    @AccessOnWorkerThread
    private fun prepareMediaRecorder(recorderState: RecorderState, mediaRecorder: MediaRecorder, params: Camcorder.RecordingParams, recorderSurface: Surface): Boolean {
        // configuration
        mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.CAMCORDER)
        // The surface video source means frames arrive through recorderSurface. Audio comes from
        // the camcorder audio source.
        mediaRecorder.setVideoSource(android.media.MediaRecorder.VideoSource.SURFACE)

        // prepare configuration
        val profile = this.selectProfile()
        // Every setting below comes from the selected profile, so without a profile the method
        // returns false before anything else is configured.
        if (profile != null) {
            // setup audio/video format
            mediaRecorder.setOutputFormat(profile.fileFormat)
            // Sources were set before the output format, and encoders, sizes and rates come after
            // it, following the order android.media.MediaRecorder requires.
            mediaRecorder.setAudioEncoder(profile.audioEncoder)
            mediaRecorder.setAudioChannels(profile.audioChannels)
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate)
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate)
            mediaRecorder.setVideoEncoder(profile.videoEncoder)
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate)

            // setup video frame size
            mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)
            Log.d(TAG, "prepareMediaRecorder() - Set video frame size : ${profile.videoFrameWidth}x${profile.videoFrameHeight}")

            // setup video frame rate
            val videoFrameRate = this.videoFrameRate
            // NaN means no rate was chosen and falls back to 30 fps. Otherwise the value is
            // truncated, so 29.97 becomes 29.
            if (videoFrameRate.isNaN()) {
                mediaRecorder.setVideoFrameRate(30)
            } else {
                Log.d(TAG, "prepareMediaRecorder() - Set video frame rate : $videoFrameRate")
                mediaRecorder.setVideoFrameRate(videoFrameRate.toInt())
            }

            // setup capture rate
            if (this.captureRate.isNaN()) {
                // The capture rate also falls back to 30.0 when it is NaN. Otherwise the Double is
                // passed through unchanged.
                mediaRecorder.setCaptureRate(30.0)
            } else {
                mediaRecorder.setCaptureRate(this.captureRate)
            }

            // setup max duration
            if (this.maxDuration > 0) {
                // A zero or negative maxDuration leaves the recorder without a duration limit.
                Log.d(TAG, "prepareMediaRecorder() - Set max durationTime : ${this.maxDuration}")
                mediaRecorder.setMaxDuration(this.maxDuration)
            }

            // setup orientation hint
            val captureRotation = this.get(Camera.PROP_CAPTURE_ROTATION)
            if (captureRotation != null) {
                // The hint is whatever calculateOrientationDiff derives from the capture rotation
                // property. With no rotation set, no hint is applied.
                val orientationHint = this.calculateOrientationDiff(captureRotation)
                mediaRecorder.setOrientationHint(orientationHint)
                Log.d(TAG, "prepareMediaRecorder() - Set orientation : $orientationHint")
            }

            // set output target
            val outputTarget = params.outputTarget
            if (outputTarget != null) {
                Log.d(TAG, "prepareMediaRecorder() - Set output target : $outputTarget")
                // File, FileDescriptor and String targets go straight to setOutputFile, and a
                // ParcelFileDescriptor passes its descriptor. A target of any other type sets no
                // output here.
                if (outputTarget is File) {
                    mediaRecorder.setOutputFile(outputTarget)
                } else if (outputTarget is FileDescriptor) {
                    mediaRecorder.setOutputFile(outputTarget)
                } else if (outputTarget is ParcelFileDescriptor) {
                    mediaRecorder.setOutputFile(outputTarget.fileDescriptor)
                } else if (outputTarget is Uri) {
                    try {
                        Log.w(TAG, "prepareMediaRecorder() - Open $outputTarget")
                        // A Uri is opened for writing through the content resolver. The descriptor
                        // is kept in recorderState extras so that stopMediaRecorder can close it
                        // after stopping, and a null or throwing open makes the method return
                        // false.
                        val pfd = this.context.contentResolver.openFile(outputTarget, "w", null)
                        if (pfd == null) {
                            Log.e(TAG, "prepareMediaRecorder() - Failed to open $outputTarget")
                            return false
                        } else {
                            recorderState.extras.set(EXTRA_OPENED_FILE_DESCRIPTOR, pfd)
                            mediaRecorder.setOutputFile(pfd.fileDescriptor)
                        }
                    } catch (ex: Throwable) {
                        Log.e(TAG, "prepareMediaRecorder() - Failed to open $outputTarget", ex)
                        return false
                    }
                } else if (outputTarget is String) {
                    mediaRecorder.setOutputFile(outputTarget)
                }
            }

            // set location
            val location = params.location
            if (location != null) {
                Log.d(TAG, "prepareMediaRecorder() - Set location : ${location.latitude.toFloat()}, ${location.longitude.toFloat()}")
                // The coordinates are narrowed from Double to Float before being passed to
                // setLocation.
                mediaRecorder.setLocation(location.latitude.toFloat(), location.longitude.toFloat())
            }

            // limit maximum file size
            val sizeLimit = params.maxFileSize
            if (sizeLimit != null) {
                val maxSize = sizeLimit
                // Only a positive limit is applied. A null or non-positive maxFileSize leaves file
                // size unlimited.
                if (maxSize > 0) {
                    Log.d(TAG, "prepareMediaRecorder() - Set max file size : $maxSize")
                    mediaRecorder.setMaxFileSize(maxSize)
                }
            }

            // setup recorder surface
            try {
                // The shared persistent surface becomes the video input. If this fails, the method
                // returns false before prepare is reached.
                mediaRecorder.setInputSurface(recorderSurface)
            } catch (ex: Throwable) {
                Log.e(TAG, "prepareMediaRecorder() - Fail to set input surface", ex)
                return false
            }

            // prepare
            try {
                // prepare comes last, after every setting, and its success is the method's result.
                mediaRecorder.prepare()
                return true
            } catch (ex: Throwable) {
                Log.e(TAG, "prepareMediaRecorder() - Fail to prepare media recorder", ex)
                return false
            }
        } else {    // not continue if no profile is selected
            Log.e(TAG, "prepareMediaRecorder() - No profile is selected")
            return false
        }
    }

    // Register video filter.
    @AccessOnDependencyThread
    override fun registerFilter(filter: VideoFilter<*>): Handle {
        // Video filters are not supported by this recorder. Every registration gets
        // Handle.INVALID.
        return Handle.INVALID
    }

    // Release media recorder.
    @AccessOnWorkerThread
    private fun releaseMediaRecorder(recorderState: RecorderState) {
        val mediaRecorder = this.mediaRecorder
        if (mediaRecorder != null) {
            // Reset and release are in separate try blocks, so a failed reset still lets release
            // run. Errors from both are discarded.
            try {
                Log.d(TAG, "releaseMediaRecorder() - Recorder reset : $mediaRecorder [Start]")
                mediaRecorder.reset()
                Log.d(TAG, "releaseMediaRecorder() - Recorder reset : $mediaRecorder [End]")
            } catch (ex: Throwable) {
            }

            try {
                Log.d(TAG, "releaseMediaRecorder() - Recorder release : $mediaRecorder [Start]")
                mediaRecorder.release()
                Log.d(TAG, "releaseMediaRecorder() - Recorder release : $mediaRecorder [End]")
            } catch (ex: Throwable) {
            }

        }
    }

    // Resume recorder.
    @AccessOnWorkerThread
    private fun resumeMediaRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // get media recorder
        val mediaRecorder = this.mediaRecorder
        if (mediaRecorder != null) {
            try {
                Log.d(TAG, "resumeMediaRecorder() - Recorder resume [Start]")
                mediaRecorder.resume()
                Log.d(TAG, "resumeMediaRecorder() - Recorder resume [End]")
                // The timer restarts only after resume returns, so a failed resume leaves the time
                // count stopped.
                this.durationStartTime = SystemClock.elapsedRealtime()
                this.isDurationTimerStarted = true
            } catch (ex: Throwable) {
                Log.e(TAG, "resumeMediaRecorder() - Fail to resume recorder", ex)
                return false
            }
        }

        // complete
        return true
    }

    // Start recorder.
    @AccessOnWorkerThread
    private fun startMediaRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // get media recorder
        val mediaRecorder = this.mediaRecorder
        if (mediaRecorder != null) {
            // On API 30 and later, camera vibration and sound are restricted before start. The
            // catch lifts the restriction again if start throws, so it stays in force only for a
            // running recording.
            try {
                // restrict vibration and sound while recording
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (this.core as Camera2Core).accessCameraDevice { cameraDevice ->
                        if (cameraDevice != null)
                            cameraDevice.setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_VIBRATION_SOUND)
                    }
                }

                Log.d(TAG, "startMediaRecorder() - Recorder start [Start]")
                mediaRecorder.start()
                Log.d(TAG, "startMediaRecorder() - Recorder start [End]")
                // The count restarts from zero once start returns, and the flag arms the one-time
                // minimum-length check for this recording.
                this.durationTime = 0
                this.durationStartTime = SystemClock.elapsedRealtime()
                this.isDurationTimerStarted = true
                this.needToCheckFinalDurationTime = true
            } catch (ex: Throwable) {
                Log.e(TAG, "startMediaRecorder() - Fail to start recorder", ex)

                // remove audio restriction if failed to start
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (this.core as Camera2Core).accessCameraDevice { cameraDevice ->
                        if (cameraDevice != null)
                            cameraDevice.setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_NONE)
                    }
                }
                return false
            }

        }

        // complete
        return true
    }

    // Stop recorder.
    @AccessOnWorkerThread
    private fun stopMediaRecorder(recorderState: RecorderState, params: Camcorder.RecordingParams): Boolean {
        // get media recorder
        val mediaRecorder = this.mediaRecorder
        if (mediaRecorder != null) {
            try {
                // Resume is tried first so that a paused recorder is running when it is stopped,
                // and any failure is ignored. The duration timer is not restarted here, so paused
                // time is not counted. The minimum-length check may then sleep before stop.
                mediaRecorder.resume()
            } catch (ignored: Throwable) {
            }


            // check duration
            this.checkFinalDurationWhenStopping()

            // try to stop recorder
            var captureResult = OperationResult.SUCCEEDED
            // The finally block runs whether stop succeeds or throws. It lifts the audio
            // restriction, closes any descriptor opened for a Uri target, and raises
            // EVENT_VIDEO_CAPTURED with captureResult, which is FAILED when stop threw.
            try {
                Log.d(TAG, "stopMediaRecorder() - Recorder stop [Start]")
                mediaRecorder.stop()
                Log.d(TAG, "stopMediaRecorder() - Recorder stop [End]")
            } catch (ex: Throwable) {
                Log.w(TAG, "stopMediaRecorder() - Fail to stop recorder")
                captureResult = OperationResult.FAILED
                return false
            } finally {   // remove audio restriction
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (this.core as Camera2Core).accessCameraDevice { cameraDevice ->
                        cameraDevice?.runCatching { cameraDevice.setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_NONE) }
                    }
                }

                // close file descriptor of output target
                val outputFileDescriptor = recorderState.extras.get(EXTRA_OPENED_FILE_DESCRIPTOR)
                // The descriptor exists only when the output target was a Uri. Close errors are
                // ignored so the capture event is still raised.
                if (outputFileDescriptor != null) {
                    Log.w(TAG, "stopMediaRecorder() - Close file descriptor of output target")
                    try {
                        outputFileDescriptor.close()
                    } catch (ignored: Throwable) {

                    }

                }

                // notify capture completion
                this.dispatcher.post(Camcorder.EVENT_VIDEO_CAPTURED, VideoCaptureEventArgs(params, captureResult), ::raise)
            }

            // reset recorder
            try {
                Log.d(TAG, "stopMediaRecorder() - Recorder reset [Start]")
                // Reached only after a successful stop. It returns the recorder to its initial
                // state for the next recording, and a reset failure makes the method return false
                // even though the capture event has already been posted.
                mediaRecorder.reset()
                Log.d(TAG, "stopMediaRecorder() - Recorder reset [End]")
            } catch (ex: Throwable) {
                Log.e(TAG, "stopMediaRecorder() - Fail to reset recorder", ex)
                return false
            }

        }

        // complete
        return true
    }
}
