/*
 * Provides a super-slow-motion camcorder, which records at capture rates above 480 by running the
 * sensor at captureRate / interpolationFactor and asking the camera, through vendor request keys,
 * to interpolate the missing frames. The Builder creates an instance only for suitable cameras.
 * During session setup the class picks a custom session type and fills the session parameters and
 * each preview request with a fixed AE FPS range and the interpolation factor. Each preview burst
 * is one preview-plus-video request followed by seven video-only requests. A recording runs in
 * stages: start() clears completedCapture and completedProcessing, preview requests carry
 * capture-start 1 while RECORDING, and a capture-complete result calls stop(). onPrepareStopping
 * then keeps its handle IN_PROGRESS until a processing-complete result closes it.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Log
import android.util.Range
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SuperSlowMotionCamcorder
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.wrappers.PreviewSizesSelector
import com.ixlalor.util.Feature

import java.io.File
import java.io.FileDescriptor

/**
 * Camcorder implementation for super slow motion.
 */
class QualcommInterpolationCamcorderImpl private constructor(camera:Camera2) : CamcorderImpl(camera), PreviewSizesSelector<Camera2>, SuperSlowMotionCamcorder {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super form names CamcorderImpl as the supertype whose implementation runs.
        super<CamcorderImpl>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // The qualified super form names CamcorderImpl as the supertype whose implementation runs.
        super<CamcorderImpl>.onBind(wrappedCamera)
    }


    /**
     * The vendor keys are built with Int::class.javaObjectType, so requests and results carry
     * boxed Integer values.
     */
    companion object {

        // Constants
        /** Bit-rate of video for 960 fps.  */
        private const val BIT_RATE_960_FPS: Int = 12582912


        /** Key to save the flag of supporting super slow motion  */
        private const val CACHE_KEY_IS_SUPER_SLOW_MOTION_SUPPORTED = "QualcommInterpolationCamcorderImpl.IsSuperSlowMotionSupported"


        /** Session type for super slow motion  */
        private const val OP_SESSION_TYPE_QUALCOMM_INTERPOLATION: Int = 0xF080

        // Private static fields
        private val FEATURE_ENABLE_SUPER_SLOW_MOTION = Feature.create("QualcommInterpolationCamcorder.EnableSuperSlowMotion")
        /**
         * Read once in init with a default of 2; a non-positive value makes construction throw.
         */
        private val FEATURE_INTERPOLATION_FACTOR = Feature.create("QualcommInterpolationCamcorder.InterpolationFactor")

        // Keys
        private val KEY_CAPTURE_COMPLETE = newCaptureResultKey("com.qti.chi.superslowmotionfrc.CaptureComplete", Int::class.javaObjectType)
        /**
         * Set to 1 on preview requests while RECORDING, and to 0 once completedCapture is true;
         * see applyCaptureStarted.
         */
        private val KEY_CAPTURE_START = newCaptureRequestKey("com.qti.chi.superslowmotionfrc.CaptureStart", Int::class.javaObjectType)
        /**
         * Written by applyInterpolationFactor into both the session parameters and every enabled
         * preview request.
         */
        private val KEY_INTERPOLATION_FACTOR = newCaptureRequestKey("com.qti.chi.superslowmotionfrc.InterpolationFactor", Int::class.javaObjectType)

        /**
         * Read only by the Builder with a default of 0, meaning unsupported; the answer is cached,
         * so characteristics are queried only when the cache has no entry.
         */
        private val KEY_IS_SUPER_SLOW_MOTION_SUPPORTED  = newCameraCharacteristicsKey("${OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS}SuperSlowMotion", Int::class.javaObjectType)
        /**
         * Both result keys are read with a default of 0, so a result that lacks the key counts as
         * not complete.
         */
        private val KEY_PROCESSING_COMPLETE = newCaptureResultKey("com.qti.chi.superslowmotionfrc.ProcessingComplete", Int::class.javaObjectType)
    }

    /**
     * null right after start(); true once the first capture-complete result arrives, which makes
     * later non-recording preview requests send capture-start 0.
     */
    private var completedCapture : Boolean? = null
    /**
     * null after start(), false once capture completes, true once processing completes. The
     * capture-complete branch acts only while both flags are null, so it runs once per recording.
     */
    private var completedProcessing: Boolean? = null

    /** Whether manual control is on or off  */
    @ThreadSafe
    override var isManualControl: Boolean = false
        private set

    /** Whether video snapshot is enabled or not  */
    @ThreadSafe
    override var isVideoSnapshotEnabled: Boolean = false
        private set
    /** Interpolation factor which greater than 0.  */
    private var interpolationFactor:Int = 2

    // Private fields
    private var disableCaptureDecisionHandle: Handle = Handle.INVALID
    /**
     * Handle passed to onPrepareStopping; it is held until a processing-complete result closes it
     * and stores the value close() returns.
     */
    private var prepareStoppingHandle: Handle = Handle.INVALID

    init {
        this.interpolationFactor = FEATURE_INTERPOLATION_FACTOR.getInt(2)
        // The factor divides the capture rate in applyAeTargetFpsRange and peekVideoSizes, so zero
        // would divide by zero. For example, 960 / 2 gives an FPS of 480.
        if (this.interpolationFactor <= 0) {
            throw IllegalArgumentException("Interpolation factor should be a positive integer")
        }
        this.addCallback(Camcorder.PROP_CAMCORDER_STATE, object : PropertyChangedCallback<Camcorder.State> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camcorder.State>, args: PropertyChangeEventArgs<Camcorder.State>) {
                // Entering RECORDING resends the preview request, so the next request is built
                // while the state is RECORDING and carries capture-start 1.
                if (args.newValue == Camcorder.State.RECORDING) {
                    core.requestSendPreviewRequest(this@QualcommInterpolationCamcorderImpl)
                }
            }
        })

        this.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED,
            object : PropertyChangedCallback<Boolean> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                    // Enabling takes a handle from OPCameraCore.disableCaptureDecision, and
                    // disabling closes it. The cast of core holds because the Builder only
                    // constructs instances for OPCameraCore cameras.
                    if (args.newValue as Boolean) {
                        disableCaptureDecisionHandle = (core as OPCameraCore).disableCaptureDecision(TAG)
                    } else {
                        disableCaptureDecisionHandle.close()
                    }
                }
            })
    }

    /**
     * Apply AE target FPS range.
     * @param captureRequestBuilder CaptureRequestBuilder to build request
     * @return Operation result.
     */
    @AccessOnDependencyThread
    private fun applyAeTargetFpsRange(captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // NONE means this component adds nothing while disabled, which callers can tell apart from
        // FAILED.
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // Without a video size no range can be checked, so the method falls through to FAILED.
        val videoSize = get(Camcorder.PROP_VIDEO_SIZE)
        if (videoSize != null) {
            val streamConfigurationMap = core.streamConfigurationMap
            val captureRate: Double = get(Camcorder.PROP_CAPTURE_RATE)

            // A NaN capture rate cannot be turned into an FPS range, so it fails at once.
            if (captureRate.isNaN()) {
                return OperationResult.FAILED
            }
            // The range is fixed, with lower equal to upper: the capture rate is truncated and
            // then integer-divided by the factor. For example, 960 with factor 2 gives [480, 480],
            // and 960 with factor 4 gives [240, 240].
            val range = Range(captureRate.toInt() / interpolationFactor, captureRate.toInt() / interpolationFactor)
            val highSpeedVideoFpsRanges = streamConfigurationMap.getHighSpeedVideoFpsRangesFor(videoSize)
            for (rangeItem in highSpeedVideoFpsRanges) {
                // The range is accepted if any high-speed range for this size contains it. For
                // example, [30, 480] contains [480, 480].
                if (rangeItem.contains(range)) {
                    captureRequestBuilder[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] = range
                    return OperationResult.SUCCEEDED
                }
            }

            // When no range matches, the builder is left untouched.
            Log.e(TAG, "applyAeTargetFpsRange() - $range is not supported")
            return OperationResult.FAILED
        }

        return OperationResult.FAILED
    }

    @AccessOnDependencyThread
    private fun applyCaptureStarted(isStarted: Boolean, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (!this.isEnabled) {
            return OperationResult.NONE
        }
        // The key is a boxed Int, so the flag is sent as 1 or 0 rather than a Boolean.
        captureRequestBuilder[KEY_CAPTURE_START] = if (isStarted) 1 else 0

        return OperationResult.SUCCEEDED
    }

    /**
     * Apply interpolation factor.
     * @param captureRequestBuilder CaptureRequestBuilder to build request
     * @return Operation result.
     */
    @AccessOnDependencyThread
    private fun applyInterpolationFactor(captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (!isEnabled) {
            return OperationResult.NONE
        }

        captureRequestBuilder[KEY_INTERPOLATION_FACTOR] = interpolationFactor
        return OperationResult.SUCCEEDED
    }

    /**
     * Calculate the max possible capture duration, as [CamcorderImpl] does; named here because
     * the interface also provides a default.
     */
    @AccessOnDependencyThread
    override fun calculateMaxDuration() = super<CamcorderImpl>.calculateMaxDuration()

    /**
     * Prepare recording, as [CamcorderImpl] does; named here because the interface also provides
     * a default.
     */
    @AccessOnDependencyThread
    override fun prepare(flags: Int) = super<CamcorderImpl>.prepare(flags)

    /**
     * Any capture rate above 480 gets a fixed bit rate, whatever the size and frame rate. At 480
     * or below, including NaN (every comparison with NaN is false), the base estimate is used.
     */
    @AccessOnDependencyThread
    override fun estimateBitRate(videoSize: Size, captureRate: Double, frameRate: Double): Int? {
        return if (captureRate > 480) {
            220500000
        }
        else {
            super.estimateBitRate(videoSize, captureRate, frameRate)
        }
    }

    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(
        device: CameraDevice,
        captureSession: CameraCaptureSession,
        params: Camera.PreviewParams,
        captureRequestBuilder: CaptureRequestBuilder,
        captureRequests: MutableList<CaptureRequest>
    ): OperationResult {
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // Only PRIVATE-format streams are considered; if several share a usage, the last one in
        // outputStreams wins.
        var previewStream:OutputStreamInfo? = null
        var videoStream:OutputStreamInfo? = null
        for (stream in this.outputStreams) {
            if (stream.format != ImageFormat.PRIVATE) {
                continue
            }
            when(stream.usage) {
                OutputStreamUsage.PREVIEW -> previewStream = stream
                OutputStreamUsage.VIDEO -> videoStream = stream
                else -> {}
            }
        }

        // Both surfaces are needed to build the burst, so a missing one fails before the builder
        // is changed.
        if (previewStream == null || videoStream == null) {
            Log.e(TAG, "onBuildPreviewCaptureRequests() - No preview or video stream")
            return OperationResult.FAILED
        }

        captureRequestBuilder.save()

        // 1 preview + 7 video
        captureRequestBuilder.streams.clear()
        // The first request in the burst targets both the preview and the video surface.
        captureRequestBuilder.streams.add(previewStream)
        captureRequestBuilder.streams.add(videoStream)

        // create 1 preview request
        captureRequests.add(captureRequestBuilder.build())

        // create 7 video request
        captureRequestBuilder.streams.remove(previewStream)
        // After the preview stream is removed, each build() adds one video-only request, so
        // captureRequests grows by eight in total.
        for (i in 1..7) {
            captureRequests.add(captureRequestBuilder.build())
        }


        return OperationResult.SUCCEEDED
    }

    /**
     * Insert video output stream.
     * @param info Video output stream.
     * @param streams Current output streams.
     * @return True if there is at least one stream which needs preview repeating request.
     */
    @AccessOnDependencyThread
    override fun onInsertVideoStream(info: OutputStreamInfo, streams: MutableList<OutputStreamInfo>): Boolean {
        // Walks the list with an explicit iterator so entries can be removed during the loop
        // without a ConcurrentModificationException.
        val it = streams.iterator()
        while (it.hasNext()) {
            val oldStream = it.next()
            // Only PRIVATE-format preview streams survive. For example, [PREVIEW/PRIVATE,
            // PREVIEW/YUV, VIDEO] becomes [PREVIEW/PRIVATE, info].
            if (oldStream.usage == OutputStreamUsage.PREVIEW) {
                if (oldStream.format != ImageFormat.PRIVATE) {
                    Log.w(TAG, "onInsertVideoStream() - remove OutputStreamInfo = $oldStream")
                    it.remove()
                }
            } else {
                Log.w(TAG, "onInsertVideoStream() - remove OutputStreamInfo = $oldStream")
                it.remove()
            }
        }
        streams.add(info)
        // Always reports that a preview repeating request is needed.
        return true
    }

    /**
     * MediaRecorder requires this order: set the video source before the output format, and set
     * the output format before the frame rate, size, bit rate, encoder and output file.
     */
    @AccessOnWorkerThread
    override fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: CamcorderImpl.InternalRecordingParams): Boolean {
        Log.d(TAG, "onPrepareMediaRecorder()")

        // setup video source
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)

        // setup parameters of media recorder
        val frameSize = params.frameSize
        val frameRate = params.frameRate
        val captureRate = params.captureRate
        // The format, rate, size, bit rate and encoder are set only when all three values are
        // present.
        if (frameSize != null && frameRate != null && captureRate != null) {
            // 1280x720 picks the high-speed 720p profile and 1920x1080 picks the high-speed 1080p
            // profile. Any other size, or a null from those lookups, falls back to QUALITY_720P,
            // and if that is also null the method returns false. Only the profile's videoCodec is
            // used.
            val profile = when {
                frameSize.height == 720 && frameSize.width == 1280 -> CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_720P)
                frameSize.height == 1080 && frameSize.width == 1920 -> CamcorderProfile
                    .get(CamcorderProfile.QUALITY_HIGH_SPEED_1080P)
                else -> null
            } ?: CamcorderProfile.get(CamcorderProfile.QUALITY_720P)
                ?: run {
                    Log.e(TAG, "onPrepareMediaRecorder() - Unavailable camcorder profile")
                    return false
                }
            // Only rates above 480 get through; for example, 240 or NaN returns false before any
            // format is set.
            if (captureRate.isNaN() || captureRate <= 480) {
                Log.e(TAG, "onPrepareMediaRecorder() - Unexpected $captureRate capture rate")
                return false
            }
            // A NaN frame rate falls back to 30 fps of playback.
            val actualFrameRate = if (frameRate.isNaN()) 30.0 else frameRate
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setVideoFrameRate(actualFrameRate.toInt())
            // The recorder is given a fixed capture rate of 30.0; params.captureRate only gates
            // the check above.
            mediaRecorder.setCaptureRate(30.0)
            mediaRecorder.setVideoSize(frameSize.width, frameSize.height)
            // The bit rate is a constant, whatever the frame size.
            mediaRecorder.setVideoEncodingBitRate(BIT_RATE_960_FPS)
            mediaRecorder.setVideoEncoder(profile.videoCodec)
        }

        // setup capture orientation
        val captureRotation = get(Camera.PROP_CAPTURE_ROTATION)
        if (captureRotation != null) {
            // The hint is skipped when no capture rotation is known.
            mediaRecorder.setOrientationHint(calculateOrientationDiff(captureRotation))
        }

        // Only File, FileDescriptor and String targets set an output file; any other type sets
        // none.
        when(val outputTarget = params.outputTarget) {
            is File -> mediaRecorder.setOutputFile(outputTarget)
            is FileDescriptor -> mediaRecorder.setOutputFile(outputTarget)
            is String -> mediaRecorder.setOutputFile(outputTarget)
        }

        // set geographic location
        val location = params.location
        if (location != null) {
            Log.d(TAG, "onPrepareMediaRecorder() - Set geographic location")
            // Latitude and longitude are narrowed from Double to Float, as setLocation requires.
            mediaRecorder.setLocation(location.latitude.toFloat(), location.longitude.toFloat())
        }

        // setup maximum file size
        val maxFileSize = params.maxFileSize
        // Null, zero or negative sizes set no limit.
        if(maxFileSize != null && maxFileSize > 0) {
            mediaRecorder.setMaxFileSize(maxFileSize)
        }

        //stop of prepare MediaRecorder
        return true
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(
        device: CameraDevice,
        params: Camera.PreviewParams,
        inputStream: InputStreamInfo?,
        outputStreams: MutableList<OutputStreamInfo>,
        paramsBuilder: CaptureRequestBuilder
    ): OperationResult {
        // call super first
        val superResult = super.onPrepareCaptureSessionParams(device, params, inputStream, outputStreams, paramsBuilder)
        // A FAILED result from the base wins. When enabled, the branch's value is the result of
        // applyInterpolationFactor, its last expression.
        return if (superResult == OperationResult.FAILED)
            OperationResult.FAILED
        else if (isEnabled) {
            applyAeTargetFpsRange(paramsBuilder)
            applyInterpolationFactor(paramsBuilder)
        }
        else
            superResult
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // call super first
        val superResult = super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
        return if (superResult == OperationResult.FAILED)
            OperationResult.FAILED
        else if (isEnabled) {
            // While RECORDING, capture-start is 1. Once a capture has completed and the state has
            // left RECORDING, it is 0. Before any capture completes, the key is not written.
            if (this.get(Camcorder.PROP_CAMCORDER_STATE) === Camcorder.State.RECORDING) {
                applyCaptureStarted(true, captureRequestBuilder)
            } else if (this.completedCapture == true) {
                // reset capture start signal
                applyCaptureStarted(false, captureRequestBuilder)
            }
            applyAeTargetFpsRange(captureRequestBuilder)
            applyInterpolationFactor(captureRequestBuilder)
        }
        else
            superResult
    }

    @AccessOnDependencyThread
    override fun onPrepareStopping(handle: Handle, recorder: MediaRecorder, callStop: Boolean): OperationResult {
        // Returning IN_PROGRESS leaves the stop unfinished; the handle is closed later in
        // onPreviewCaptureCompleted when processing completes.
        this.prepareStoppingHandle = handle
        return OperationResult.IN_PROGRESS
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        super.onPreviewCaptureCompleted(params, request, result, state)
        // The read defaults to 0 when the result lacks the key, so only a non-zero value counts as
        // complete.
        if (result[KEY_CAPTURE_COMPLETE, 0] != 0) {
            if (completedCapture == null && this.completedProcessing == null) {
                completedCapture = true
                this.completedProcessing = false
                // After stopping, the preview request is resent. With completedCapture now true, a
                // request built outside RECORDING carries capture-start 0.
                stop()

                core.requestSendPreviewRequest(this)
            }
        }

        if (result[KEY_PROCESSING_COMPLETE, 0] != 0) {
            // This acts only after the capture-complete branch has set completedCapture to true
            // and completedProcessing to false. Closing the handle finishes the stop that
            // onPrepareStopping left IN_PROGRESS.
            if(completedCapture == true && this.completedProcessing != null){
                this.completedProcessing = if (this.completedProcessing != null) {
                    prepareStoppingHandle = prepareStoppingHandle.close()
                    true
                } else {
                    null
                }
            }

        }
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        if (!this.isEnabled) {
            return OperationResult.NONE
        }
        // If another component already chose a session type, only the same custom value is
        // accepted; any other value is a conflict and fails.
        val sessionType = sessionTypeRef.get()
        if (sessionType != null) {
            return if (sessionType == OP_SESSION_TYPE_QUALCOMM_INTERPOLATION) {
                OperationResult.SUCCEEDED
            } else {
                Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $sessionType")
                OperationResult.FAILED
            }
        }

        sessionTypeRef.set(OP_SESSION_TYPE_QUALCOMM_INTERPOLATION)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult {
        // Requests at or below 480, or NaN, are left to other components; otherwise SUCCEEDED is
        // returned even if no sizes were found.
        return if (this.isDisabled || targetFrameRate <= 480 || targetFrameRate.isNaN()) {
            OperationResult.NONE
        } else {
            selectedSizes.addAll(peekVideoSizes(targetFrameRate))
            OperationResult.SUCCEEDED
        }
    }

    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): Set<Size> {
        if(targetFrameRate > 480) {
            val streamConfigurationMap = core.streamConfigurationMap
            // Builds the same fixed range as applyAeTargetFpsRange. Array.contains uses
            // Range.equals, so [480, 480] must be listed exactly, and a wider [30, 480] does not
            // match.
            val range = Range(targetFrameRate.toInt() / this.interpolationFactor, targetFrameRate.toInt() / this.interpolationFactor)
            val ranges: Array<Range<Int>> = streamConfigurationMap.highSpeedVideoFpsRanges
            if (!ranges.contains(range)) {
                Log.w(TAG, "peekVideoSizes() - Not support fps " + range + " with " + this.interpolationFactor + " tnterpolation factor")
                return emptySet<Size>()
            }

            // Returns the high-speed sizes for that exact range, with an empty set if the map
            // returns null.
            return streamConfigurationMap.getHighSpeedVideoSizesFor(range)?.toSet() ?: emptySet<Size>()
        }

        return emptySet<Size>()
    }

    /**
     * On success, both flags are reset to null so the next capture-complete result is acted on,
     * and the result of the preview resend becomes the return value.
     */
    @AccessOnDependencyThread
    override fun start(params: Camcorder.RecordingParams): Boolean {
        return if (super.start(params)) {
            this.completedProcessing = null
            this.completedCapture = null
            core.requestSendPreviewRequest(this)
        } else {
            false
        }
    }

    @AccessOnDependencyThread
    override fun onSelectAudioSource(): Int? {
        return null
    }

    // Builder for QualcommInterpolationCamcorderImpl
    class Builder : AbstractCameraInterfaceBuilder<QualcommInterpolationCamcorderImpl>(QualcommInterpolationCamcorderImpl::class.java) {
        // Called to create QualcommInterpolationCamcorderImpl instance.
        override fun build(camera: Camera): QualcommInterpolationCamcorderImpl? {
            // The checks run in order and return null to decline. The camera must be both a
            // Camera2 and an OPCameraCore, the platform must be at least SM8150, and the feature
            // must not be set to false.
            if (camera !is Camera2) {
                return null
            } else if (camera !is OPCameraCore) {
                return null
            } else if (HardwarePlatform.current < HardwarePlatform.SM8150) {
                return null
            }
            else if(FEATURE_ENABLE_SUPER_SLOW_MOTION.isFalse)
            {
                return null
            }
            val core = camera as OPCameraCore
            val isSuperSlowMotionSupported: Boolean
            // A cached flag avoids reading the characteristics again on later builds.
            val flag = core.persistentCache.getBoolean(CACHE_KEY_IS_SUPER_SLOW_MOTION_SUPPORTED)
            if (flag != null) {
                isSuperSlowMotionSupported = flag
            }
            else{
                isSuperSlowMotionSupported = camera.characteristics[KEY_IS_SUPER_SLOW_MOTION_SUPPORTED, 0] != 0
                core.persistentCache.set(CACHE_KEY_IS_SUPER_SLOW_MOTION_SUPPORTED, isSuperSlowMotionSupported)
            }
            if (!isSuperSlowMotionSupported) {
                return null
            }
            // The capability list is cached under a fixed key. On a cache miss it is read from the
            // characteristics with an empty default, so a camera without the list is declined.
            var availableCapabilities = core.persistentCache.getIntArray("OPCameraCore.AvailableCapabilities")
            if (availableCapabilities == null) {
                availableCapabilities = camera.characteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, emptyIntArray()]!!
                core.persistentCache["OPCameraCore.AvailableCapabilities"] = availableCapabilities
            }
            // The FPS ranges and sizes used above come from the high-speed stream configuration,
            // so the constrained high-speed video capability is required.
            return if (availableCapabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO)) QualcommInterpolationCamcorderImpl(
                camera
            ) else null
        }
    }
}
