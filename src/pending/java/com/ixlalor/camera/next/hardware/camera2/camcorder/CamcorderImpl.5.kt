package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraDevice
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

open class CamcorderImpl : AbstractCamera2Wrapper(), Camcorder, CaptureHandler, GLPreviewFilter, StreamConfigSelector, PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {
    companion object {
        /**
         * Recorder thread.
         */
        val recorderThread: HandlerThread by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // A single recorder thread is shared by every instance. It is created on first access,
            // and the synchronized lazy makes sure only one is ever created.
            return@lazy HandlerThread.create(CamcorderImpl::class.java.simpleName)
        }

        // Private constants.
        /**
         * Slow releasing simulation delay [Feature].
         */
        private val FEATURE_SLOW_RELEASING_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowReleasing")

        /**
         * [Extra][Camera.Extra] for holding opened [ParcelFileDescriptor].
         */
        private val EXTRA_OPENED_FILE_DESCRIPTOR = Camera.ExtraKey.create<ParcelFileDescriptor>("CamcorderImpl.OpenedFileDescriptor", ParcelFileDescriptor::class.java)
    }

    private var prepareStartingPreviewHandle: Handle? = null
    private var recorder: MediaRecorder? = null
    private var recorderToken: Any? = null
    private var mediaRecorderState: InternalState? = null


    private enum class InternalState {
        DATA_SOURCE_CONFIGURED,
        ERROR,
        INITIAL,
        INITIALIZED,
        PREPARED,
        RECORDING,
        RELEASED
    }

    /**
     * Called to release resources used for preview.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        if(isDisabled())
            return
        Log.d(TAG, "onReleasePreviewResources()")

        // release GLSurface
        core.runOnGLPreviewThread(Handle.INVALID) { _ ->
            releaseGLVideoOutput()
        }

        // release MediaRecorder
        releaseRecorder()

        // The handle is reset after the preview resources are released, so a pending prepare step
        // is not treated as still active.
        prepareStartingPreviewHandle = Handle.INVALID
    }

    /**
     * Called to release resources used for recording
     *
     * @param recorderToken Token to identify the recorder.
     * @param params Current params.
     */
    @AccessOnDependencyThread
    private fun onReleaseRecorder(recorderToken: Any, params: InternalRecordingParams) {
        // A release request carries the token of the recorder it was issued for; if a newer
        // recorder has been set up since, the request is stale and is dropped so it cannot tear
        // down the current recorder.
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onReleaseRecorder() - Different recorder token: $recorderToken")
            return
        }
        // Releasing may have been cancelled between posting this request and running it; only a
        // camcorder still in RELEASING goes on to release.
        if (camcorderState != Camcorder.State.RELEASING) {
            Log.w(TAG, "onReleaseRecorder() - Releasing is canceled, state : $camcorderState")
            return
        }
        recorder?.let {
            // Stopping and releasing the MediaRecorder can block, so it runs on the recorder
            // dispatcher. The completion is posted back to the main dispatcher only after the
            // worker call returns, so onRecorderReleased never runs before the recorder is
            // actually stopped and released.
            recordDispatcher.post {
                onReleaseRecorder(recorderToken, params, it)
                dispatcher.post(DispatcherPriority.SEND, recorderToken, params, ::onRecorderReleased)
            }
            return
        } ?: run {
            Log.w(TAG, "onReleaseRecorder() - No recorder to release")
            // With no recorder there is nothing to stop, but completion is still reported so the
            // RELEASING state can finish.
            dispatcher.post(DispatcherPriority.SEND, recorderToken, params, ::onRecorderReleased)
        }
    }

    /**
     * Called to release resources used for recording
     * @param mediaRecorder recorder to be released
     * @param recorderToken Token to identify the recorder.
     * @param params Current params.
     */
    @AccessOnWorkerThread
    protected open fun onReleaseRecorder(recorderToken: Any, params: InternalRecordingParams, mediaRecorder: MediaRecorder) {
        // Only a recorder that is actually recording is stopped. The state then drops to INITIAL,
        // so the release step below runs in the same call. A recorder in any other state besides
        // INITIAL is neither stopped nor released here.
        if (mediaRecorderState == InternalState.RECORDING) {
            try {
                Log.d(TAG, "onReleaseRecorder() - Recorder stop [Start]")
                mediaRecorder.stop()
                Log.d(TAG, "onReleaseRecorder() - Recorder stop [End]")

                // check whether need to simulate slow-releasing
                val releaseDelay = FEATURE_SLOW_RELEASING_SIMULATION_DELAY.getLong()
                if (releaseDelay > 0) {
                    Log.w(TAG, "onReleaseRecorder() - Simulate slow releasing with $releaseDelay ms")
                    Thread.sleep(releaseDelay)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "onReleaseRecorder() - Fail to stop or release MediaRecorder", e)
            }finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (core as Camera2Core).accessCameraDevice {
                    }
                }
                // close file descriptor of output target
                params.extras[EXTRA_OPENED_FILE_DESCRIPTOR]?.let {
                    Log.w(TAG, "onReleaseRecorder() - Close file descriptor of output target")
                    try {
                        it.close()
                    } catch (e: Throwable) {
                    }
                }
            }
            // This is set after the try block, so a failed stop still moves on to release instead
            // of leaving the recorder stuck in RECORDING.
            mediaRecorderState = InternalState.INITIAL
        }
        if (mediaRecorderState == InternalState.INITIAL) {
            try {
                Log.d(TAG, "onReleaseRecorder() - Recorder release [Start]")
                mediaRecorder.release()
                Log.d(TAG, "onReleaseRecorder() - Recorder release [End]")
            } catch (e: Throwable) {
            }
            // The state becomes RELEASED even if release() throws, so the same MediaRecorder is
            // never released twice.
            this.mediaRecorderState = InternalState.RELEASED
        }
    }

    /**
     * Called to select audio source.
     *
     * @return The selected audio source. Returns [MediaRecorder.AudioSource.CAMCORDER] by default.
     */
    @AccessOnDependencyThread
    protected open fun onSelectAudioSource(): Int? {
        return MediaRecorder.AudioSource.CAMCORDER
    }

    /**
     * Called to select [Camcorder.Profile].
     *
     * @param videoSize Video resolution.
     * @param captureRate Capture rate.
     * @param frameRate Frame rate.
     * @return Selected profile. Returns null if there is no proper profile.
     */
    @AccessOnDependencyThread
    protected open fun onSelectProfile(videoSize: Size, captureRate: Double = Double.NaN, frameRate: Double = Double.NaN): Camcorder.Profile? {
        verifyAccess()
        // An unset capture rate (NaN) or one within 0.1 of 30 counts as normal. For example, 29.95
        // is normal. 60 is neither normal nor at least 100, so it gets no profile.
        val isNormal = captureRate.isNaN() || captureRate.isCloseTo(30.0, 0.1)
        try {
            // The height picks the quality level, and the width must match it exactly. Any other
            // size returns null.
            return CamcorderProfile.get(when (videoSize.height) {
                144 -> {
                    if (videoSize.width != 176 || !isNormal) {
                        return null
                    }
                    CamcorderProfile.QUALITY_QCIF
                }
                720 -> {
                    if (videoSize.width != 1280) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_720P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_720P
                    } else {
                        return null
                    }
                }
                // A height of 822 is paired with a width of 1920 and reuses the 1080P profiles.
                // Its frame height is overwritten further down.
                822 -> {
                    if (videoSize.width != 1920) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_1080P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_1080P
                    } else {
                        return null
                    }
                }
                //1080p
                1080 -> {
                    if (videoSize.width != 1920) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_1080P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_1080P
                    } else {
                        return null
                    }
                }
                // A height of 1644 is paired with a width of 3840 and reuses the 2160P profiles.
                // Its frame height is overwritten further down.
                1644 -> {
                    if (videoSize.width != 3840) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_2160P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_2160P
                    } else {
                        return null
                    }
                }
                //4k
                2160 -> {
                    if (videoSize.width != 3840) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_2160P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_2160P
                    } else {
                        return null
                    }
                }
                else -> return null
            }).also {
                // reduced heights reuse the profile of the full height with their own frame height
                when (videoSize.height) {
                    822, 1644 -> it.videoFrameHeight = videoSize.height
                }
            }.let {
                var videoBitRate = it.videoBitRate
                val videoCodec = it.videoCodec

                val videoEncoder = this[Camcorder.PROP_VIDEO_ENCODER]
                // The profile's own bit rate is kept unless a rule below replaces it. For H.264,
                // the override applies only while the HEVC feature is enabled. The defaults are in
                // bits per second, so 20*1000*1000 is 20 Mbps.
                if(videoEncoder != MediaRecorder.VideoEncoder.HEVC){

                    if(FEATURE_ENABLE_HEVC.isTrue() && this[Camcorder.PROP_VIDEO_ENCODER] == MediaRecorder.VideoEncoder.H264){
                        videoBitRate = if(isNormal){
                            when(videoSize.height){
                                1080 -> FEATURE_H264_BITRATE_1080P_30FPS.getInt(20 *1000 * 1000)
                                1644, 2160 -> FEATURE_H264_BITRATE_4K_30FPS.getInt(42*1000*1000)
                                else -> videoBitRate
                            }
                        }else{
                            when(videoSize.height){
                                1080 -> FEATURE_H264_BITRATE_1080P_60FPS.getInt(25*1000*1000)
                                1644, 2160 -> FEATURE_H264_BITRATE_4K_60FPS.getInt(80 *1000*1000)
                                else -> videoBitRate
                            }
                        }
                    }
                }else{
                    // HEVC always takes its own bit rates at 1080 and 4K heights. For example, 4K
                    // at the normal rate defaults to 26 Mbps, roughly 60% of the 42 Mbps used for
                    // H.264.
                    videoBitRate = if(isNormal){
                        when(videoSize.height){
                            1080 -> FEATURE_HEVC_BITRATE_1080P_30FPS.getInt(10*1000* 1000)
                            1644, 2160 -> FEATURE_HEVC_BITRATE_4K_30FPS.getInt(26*1000* 1000)
                            else -> videoBitRate
                        }
                    }else{
                        when(videoSize.height){
                            1080 -> FEATURE_HEVC_BITRATE_1080P_60FPS.getInt(15*1000* 1000)
                            1644, 2160 -> FEATURE_HEVC_BITRATE_4K_60FPS.getInt(40*1000*1000)
                            else -> videoBitRate
                        }
                    }
                }
                // The bit rate is written on a copy made from the platform profile.
                Camcorder.Profile(it).also { newProfile ->
                    newProfile.videoBitRate = videoBitRate
                    newProfile.videoEncoder = videoCodec
                }
            }
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Called to select proper capture request template.
     *
     * @param device Target camera device.
     * @param params Parameters used for capture.
     * @param templateRef Template to be selected for [CaptureRequest][android.hardware.camera2.CaptureRequest].
     * For example, [CameraDevice.TEMPLATE_PREVIEW].
     *
     * @return Result of layer.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
        if (isDisabled())
            return OperationResult.NONE
        // Another layer may already have chosen a template. Anything other than the video snapshot
        // template conflicts with recording, so the layer reports failure instead of overriding
        // it.
        templateRef.get()?.let {
            if (it != CameraDevice.TEMPLATE_VIDEO_SNAPSHOT) {
                Log.e(TAG, "onSelectCaptureRequestTemplate() - Failed: Can not set template")
                return OperationResult.FAILED
            }
        }
        templateRef.set(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT)
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select proper capture streams.
     *
     * @param device Target camera device.
     * @param params Parameters used for capture.
     * @param availableStreams Available streams that configured by application.
     * @param selectedStreams Selected streams used for capture.
     *
     * @return Result of layer.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (isDisabled())
            return OperationResult.NONE

        // check video stream
        if (selectedStreams.any { it.isVideo }) {
            return OperationResult.NONE
        }

        // get available video stream
        val videoStream = availableStreams.firstOrNull { it.isVideo } ?: run {
            Log.w(TAG, "onSelectCaptureStreams() - No video stream")
            return OperationResult.SUCCEEDED
        }

        // select proper position (after the first private preview stream) to insert video stream
        var isVideoStreamAdded = false
        // The video stream goes right after the first private-format preview stream, which keeps
        // the order of the other selected streams.
        for (i in 0 until selectedStreams.size) {
            val stream = selectedStreams[i]
            if (stream.isPreview && stream.isPrivateFormat) {
                selectedStreams.add(i + 1, videoStream)
                isVideoStreamAdded = true
                break
            }
        }

        // insert video stream in case of no private preview stream found
        if (!isVideoStreamAdded) {
            Log.w(TAG, "onSelectCaptureStreams() - No preview stream")
            // Without such a preview stream, the video stream is put first.
            selectedStreams.add(0, videoStream)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select proper picture sizes for camera capturing.
     *
     * @param selectedSizes Selected picture sizes which will be updated by layer if necessary.
     *
     * @return Result of layer.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        if (isDisabled())
            return OperationResult.NONE

        // clear
        selectedSizes.clear()

        // use recording size as picture size
        val recordingSize = this.videoSize
        if (recordingSize != null) {
            selectedSizes.add(recordingSize)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.FAILED
    }
}
