/*
 * Records high-speed video on Camera2 devices through a constrained high-speed capture session,
 * building on CamcorderImpl's recording flow. The nested Builder creates an instance only when the
 * camera reports the constrained high-speed video capability. While the session is set up, the
 * class asks for session type 1 and prunes the output streams so that only the video stream and
 * PRIVATE-format preview streams remain. It also pins the AE target FPS range to the capture rate,
 * on both the session parameters and each preview request, and expands each preview request into a
 * high-speed request list. On the worker thread it configures MediaRecorder from a high-speed
 * CamcorderProfile. A descriptor opened for a Uri target is kept in the recording extras and
 * closed again on stop and on release.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.Range
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.HighSpeedCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PreviewSizesSelector
import java.io.File
import java.io.FileDescriptor

open class HighSpeedCamcorderImpl protected constructor(camera: Camera2) : CamcorderImpl(camera), HighSpeedCamcorder, PreviewSizesSelector<Camera2>, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualifier names CamcorderImpl as the supertype whose implementation runs; nothing
        // else is done here.
        super<CamcorderImpl>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<CamcorderImpl>.onBind(wrappedCamera)
    }

    /**
     * Always true, because the getter returns the initialized backing field unchanged.
     */
    @ThreadSafe
    override val includeVideoStreamInPreview: Boolean = true
        get() = field

    /**
     * Open so a subclass can supply another value. onPrepareMediaRecorder uses it only when the
     * capture rate is within 0.01 of 480.
     */
    @ThreadSafe
    protected open val bitrateFor480Fps: Int = BIT_RATE_480_FPS
        get() = field

    @ThreadSafe
    override val isVideoSnapshotEnabled: Boolean = false

    @AccessOnDependencyThread
    override val reusingRecorderSurface: Boolean = false

    /**
     * Fails when no video size or capture rate is set. Otherwise it builds a fixed range from the
     * capture rate and sets it as CONTROL_AE_TARGET_FPS_RANGE if any high-speed range listed for
     * that size contains it. For example, a rate of 240.0 gives Range(240, 240); a listed [30,
     * 240] contains it, so the builder receives [240, 240], not the listed range.
     */
    @AccessOnDependencyThread
    private fun applyPreviewAeTargetFpsRange(captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        val resultSize = this.get(Camcorder.PROP_VIDEO_SIZE) ?: return OperationResult.FAILED
        val cmFps = this.get(Camcorder.PROP_CAPTURE_RATE)
        val result: OperationResult
        if (cmFps != null) {
            val targetFrameRate = cmFps.toDouble()
            val streamMap = this.core.streamConfigurationMap
            // toInt truncates, so 239.9 becomes Range(239, 239).
            val fpsRange = Range(targetFrameRate.toInt(), targetFrameRate.toInt())

            val streamFpsRanges = try {
                // getHighSpeedVideoFpsRangesFor throws IllegalArgumentException for a size that is
                // not a high-speed video size, which is turned into FAILED here.
                streamMap.getHighSpeedVideoFpsRangesFor(resultSize)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "applyPreviewAeTargetFpsRange() - Not support size: " + resultSize.toString())
                return OperationResult.FAILED
            }
            var i = streamFpsRanges.iterator()
            while (i.hasNext()) {
                if (i.next().contains(fpsRange)) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
                    return OperationResult.SUCCEEDED
                }
            }

            Log.e(TAG, "applyPreviewAeTargetFpsRange() - Not support range: " + fpsRange.toString())
            result = OperationResult.FAILED
        } else {
            result = OperationResult.FAILED
        }

        return result
    }

    /**
     * Returns NONE when disabled and FAILED unless the session is a constrained high-speed one. On
     * success the single built request is replaced by the list that createHighSpeedRequestList
     * returns, and that whole list is appended to captureRequests.
     */
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        if (captureSession !is CameraConstrainedHighSpeedCaptureSession) {
            Log.e(TAG, "onBuildPreviewCaptureRequests() - failed: captureSession is not HighSpeed type")
            return OperationResult.FAILED
        }
        captureRequests.addAll(captureSession.createHighSpeedRequestList(captureRequestBuilder.build()))
        return OperationResult.SUCCEEDED
    }

    // Only PRIVATE-format preview streams may accompany the video stream in a high speed session
    @AccessOnDependencyThread
    override fun onInsertVideoStream(info: OutputStreamInfo, streams: MutableList<OutputStreamInfo>): Boolean {
        // Removes every stream that is not PREVIEW usage, whatever its format, and every PREVIEW
        // stream whose format is not PRIVATE. Then the video stream is appended, and the result is
        // always true.
        val i = streams.iterator()
        while (i.hasNext()) {
            val outputStreamInfo = i.next()
            if (outputStreamInfo.usage === OutputStreamUsage.PREVIEW) {
                if (outputStreamInfo.format != ImageFormat.PRIVATE) {
                    Log.w(TAG, "onInsertVideoStream() - remove OutputStreamInfo = " + outputStreamInfo)
                    i.remove()
                }
            } else {
                Log.w(TAG, "onInsertVideoStream() - remove OutputStreamInfo = " + outputStreamInfo)
                i.remove()
            }
        }
        streams.add(info)
        return true
    }

    /**
     * Applies the same pinned FPS range to the session parameters, so the session configuration
     * and the per-request value agree.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        if (!this.isEnabled) {
            return OperationResult.NONE
        }
        return if (this.applyPreviewAeTargetFpsRange(paramsBuilder) === OperationResult.FAILED)
            OperationResult.FAILED
        else OperationResult.SUCCEEDED
    }

    /**
     * Repeats the FPS pinning on each preview request; any result other than FAILED from the
     * helper is reported as SUCCEEDED.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (!this.isEnabled) {
            return OperationResult.NONE
        }
        return if (this.applyPreviewAeTargetFpsRange(captureRequestBuilder) === OperationResult.FAILED)
            OperationResult.FAILED
        else OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // FAILED and NONE from the superclass pass through unchanged. Any other result removes the
        // YUV preview and postview streams and becomes SUCCEEDED.
        val result = super<CamcorderImpl>.onPrepareStreams(device, params, inputStreamRef, outputStreams)
        return when (result) {
            OperationResult.FAILED -> OperationResult.FAILED
            OperationResult.NONE -> OperationResult.NONE
            else -> {
                outputStreams.removeIf { outputStreamInfo -> outputStreamInfo.isYuvPreview || outputStreamInfo.isYuvPostview }
                OperationResult.SUCCEEDED
            }
        }
    }

    @AccessOnWorkerThread
    override fun onReleaseRecorder(recorderToken: Any, params: CamcorderImpl.InternalRecordingParams, mediaRecorder: MediaRecorder) {
        // Calls the superclass first, then closes a descriptor that onPrepareMediaRecorder opened
        // for a Uri target. onStopRecorder does the same, and any error from close is ignored.
        super.onReleaseRecorder(recorderToken, params, mediaRecorder)
        val parcelFileDescriptor = params.extras.get(EXTRA_OPENED_FILE_DESCRIPTOR)
        if (parcelFileDescriptor != null) {
            com.ixlalor.base.Log.w(TAG, "onReleaseRecorder() - Close file descriptor of output target")
            try {
                parcelFileDescriptor.close()
            } catch (ignored: Throwable) {
            }

        }
    }

    @AccessOnDependencyThread
    override fun onSelectAudioSource(): Int? {
        // Always returns null instead of an audio source id.
        return null;
    }

    /**
     * Returns NONE when the camcorder is disabled. If another component already chose a session
     * type other than 1, this returns FAILED. If the type is unset or already 1, it is set to 1.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        if (!this.get(Camcorder.PROP_IS_CAMCORDER_ENABLED)!!) {
            return OperationResult.NONE
        }
        val sessionType = sessionTypeRef.get()
        if (sessionType != null && sessionType != 1) {
            Log.e(TAG, "onSelectCaptureSessionType() - failed: type = $sessionType")
            return OperationResult.FAILED
        }
        sessionTypeRef.set(1)
        return OperationResult.SUCCEEDED
    }

    /**
     * A rate that is NaN or below DEFAULT_CAPTURE_RATE returns NONE and leaves selectedSizes
     * untouched, so 60.0 yields NONE. Otherwise the set is replaced by peekVideoSizes, which may
     * be empty and still count as SUCCEEDED.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult {
        if (!this.get(Camcorder.PROP_IS_CAMCORDER_ENABLED)!!) {
            return OperationResult.NONE
        }
        if (java.lang.Double.isNaN(targetFrameRate) || targetFrameRate < DEFAULT_CAPTURE_RATE) {
            return OperationResult.NONE
        }
        val previewSize = this.peekVideoSizes(targetFrameRate)
        selectedSizes.clear()
        selectedSizes.addAll(previewSize)
        return OperationResult.SUCCEEDED
    }

    @AccessOnWorkerThread
    override fun onStopRecorder(recorderToken: Any, params: CamcorderImpl.InternalRecordingParams, mediaRecorder: MediaRecorder) {
        super.onStopRecorder(recorderToken, params, mediaRecorder)
        val parcelFileDescriptor = params.extras.get(EXTRA_OPENED_FILE_DESCRIPTOR)
        if (parcelFileDescriptor != null) {
            com.ixlalor.base.Log.w(TAG, "onStopRecorder() - Close file descriptor of output target")
            try {
                parcelFileDescriptor.close()
            } catch (ignored: Throwable) {
            }

        }
    }

    @AccessOnWorkerThread
    override fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: CamcorderImpl.InternalRecordingParams): Boolean {
        var profileLow: CamcorderProfile? = null
        var targetFrameRate: Double?
        var maxDuration: Int

        Log.d(TAG, "onPrepareMediaRecorder()")
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        val videoSize = params.frameSize
        targetFrameRate = params.frameRate
        var captureRate = params.captureRate
        maxDuration = params.maxDuration
        // Profile, format, frame rate, size, bitrate and encoder are set only when size, frame
        // rate and capture rate are all present. Otherwise only orientation, output, location and
        // file size are applied.
        if (!(videoSize == null || targetFrameRate == null || captureRate == null)) {
            // Exact 1280x720 and 1920x1080 map to the high-speed profiles; any other size falls
            // back to profile id 5, and a null profile ends preparation with false.
            if (videoSize.getHeight() == 720 && videoSize.getWidth() == 1280) {
                profileLow = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_720P)
            } else if (videoSize.getHeight() == 1080 && videoSize.getWidth() == 1920) {
                profileLow = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_1080P)
            }
            if (profileLow == null) {
                profileLow = CamcorderProfile.get(5)
            }
            if (profileLow == null) {
                return false
            }
            // A NaN frame rate becomes 30 and a NaN capture rate becomes DEFAULT_CAPTURE_RATE
            // (120).
            if (java.lang.Double.isNaN(targetFrameRate)) {
                targetFrameRate = 30.0
            }
            if (java.lang.Double.isNaN(captureRate)) {
                captureRate = DEFAULT_CAPTURE_RATE
            }
            // MediaRecorder needs the output format after the video source and before frame rate,
            // size, encoder and output file, so this order must be kept.
            mediaRecorder.setOutputFormat(2)
            mediaRecorder.setVideoFrameRate(targetFrameRate.toInt())
            // The capture rate is set only at 100 or above. For example, 240 is set, and a NaN
            // rate, replaced by 120, is set too.
            if (captureRate >= 100.0) {
                mediaRecorder.setCaptureRate(captureRate)
            }
            // Example: 1280x720 at capture rate 240 uses the 720p high-speed profile's codec but
            // BIT_RATE_240_FPS instead of its bitrate.
            var videoBitRate = profileLow.videoBitRate
            // 240 and 480 capture rates override the profile bitrate, compared with a 0.01
            // tolerance because the rate is a Double.
            when {
                Math.abs(captureRate - 240.0) < 0.01 -> videoBitRate = BIT_RATE_240_FPS
                Math.abs(captureRate - 480.0) < 0.01 -> videoBitRate = this.bitrateFor480Fps
            }
            mediaRecorder.setVideoSize(videoSize.width, videoSize.height)
            mediaRecorder.setVideoEncodingBitRate(videoBitRate)
            mediaRecorder.setVideoEncoder(profileLow.videoCodec)
            // Zero or a negative value leaves the recorder's default duration limit in place.
            if (maxDuration > 0) {
                mediaRecorder.setMaxDuration(maxDuration)
            }
        }
        // The hint is whatever calculateOrientationDiff returns for the capture rotation; it is
        // skipped when no rotation is set.
        val rotation = this.get(Camera.PROP_CAPTURE_ROTATION)
        if (rotation != null) {
            mediaRecorder.setOrientationHint(this.calculateOrientationDiff(rotation))
        }
        if (params.outputTarget != null) {
            val outputTarget = params.outputTarget
            // A ParcelFileDescriptor passes its raw descriptor, and a Uri is opened for writing
            // through the content resolver. A null descriptor or any exception returns false.
            // Targets of other types are ignored without error.
            when (outputTarget) {
                is File -> mediaRecorder.setOutputFile(outputTarget)
                is FileDescriptor -> mediaRecorder.setOutputFile(outputTarget)
                is ParcelFileDescriptor -> mediaRecorder.setOutputFile(outputTarget.fileDescriptor)
                is Uri -> try {
                    com.ixlalor.base.Log.w(TAG, "onPrepareMediaRecorder() - Open " + outputTarget)
                    val fd = this.context.contentResolver.openFile(outputTarget, "w", null)
                    if (fd == null) {
                        com.ixlalor.base.Log.e(TAG, "onPrepareMediaRecorder() - Failed to open " + outputTarget)
                        return false
                    }
                    // Stored before use so that onStopRecorder and onReleaseRecorder can close the
                    // descriptor this method opened.
                    params.extras.set(EXTRA_OPENED_FILE_DESCRIPTOR, fd)
                    mediaRecorder.setOutputFile(fd.fileDescriptor)
                } catch (e: Throwable) {
                    com.ixlalor.base.Log.e(TAG, "onPrepareMediaRecorder() - Failed to open " + outputTarget, e)
                    return false
                }
                is String -> mediaRecorder.setOutputFile(outputTarget)
            }

        }
        val recordingLocation = params.location
        if (recordingLocation != null) {
            Log.d(TAG, "onPrepareMediaRecorder() - Set geographic location")
            // MediaRecorder takes latitude and longitude as floats, so the doubles are narrowed
            // here.
            mediaRecorder.setLocation(recordingLocation.getLatitude().toFloat(), recordingLocation.getLongitude().toFloat())
        }
        val maxFileSize = params.maxFileSize
        // Only a positive limit is applied; null or zero leaves the size unlimited by this call.
        if (maxFileSize != null && maxFileSize > 0) {
            mediaRecorder.setMaxFileSize(maxFileSize)
        }
        return true
    }

    /**
     * Returns empty for NaN or rates below 120. The fixed range must equal an entry of
     * highSpeedVideoFpsRanges, because array contains compares by equality. So 240.0 needs an
     * exact [240, 240] entry, unlike applyPreviewAeTargetFpsRange, which accepts a containing
     * range.
     */
    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): Set<Size> {
        if (java.lang.Double.isNaN(targetFrameRate) || targetFrameRate < DEFAULT_CAPTURE_RATE) {
            return emptySet()
        }
        val streamMap = this.core.streamConfigurationMap
        val fpsRange = Range(targetFrameRate.toInt(), targetFrameRate.toInt())
        if (!streamMap.highSpeedVideoFpsRanges.contains(fpsRange)) {
            Log.w(TAG, "peekVideoSizes() - Not support fps $fpsRange")
            return emptySet()
        }
        val frameSize = streamMap.getHighSpeedVideoSizesFor(fpsRange)
        return if (frameSize != null) frameSize.toSet() else emptySet()
    }

    /**
     * The constructor is protected, so this is the way to get an instance. It returns null for a
     * non-Camera2 camera or when REQUEST_AVAILABLE_CAPABILITIES is missing or lacks constrained
     * high-speed video.
     */
    class Builder : AbstractCameraInterfaceBuilder<HighSpeedCamcorderImpl>(HighSpeedCamcorderImpl::class.java) {
        override fun build(camera: Camera): HighSpeedCamcorderImpl? {
            if (camera !is Camera2) {
                return null
            }
            val characteristics = camera.characteristics
            val capabilities = characteristics.get<IntArray>(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            if (capabilities == null || !capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO)) {
                Log.w("HighSpeedCamcorderImpl", camera.toString() + " not support High Speed mode")
                return null
            }
            return HighSpeedCamcorderImpl(camera)
        }
    }

    companion object {
        /**
         * Extras key under which onPrepareMediaRecorder keeps the ParcelFileDescriptor it opened
         * for a Uri target.
         */
        private val EXTRA_OPENED_FILE_DESCRIPTOR = Camera.ExtraKey.create("HighSpeedCamcorderImpl.OpenedFileDescriptor", ParcelFileDescriptor::class.java)
        /**
         * Serves both as the lowest accepted high-speed rate and as the fallback for a NaN capture
         * rate.
         */
        private const val DEFAULT_CAPTURE_RATE = 120.0

        /**
         * Bits per second, passed straight to setVideoEncodingBitRate for capture rates near 240
         * and, by default, 480.
         */
        const val BIT_RATE_240_FPS = 10485760
        const val BIT_RATE_480_FPS = 11534336
    }
}
