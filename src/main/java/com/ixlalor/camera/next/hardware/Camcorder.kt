package com.ixlalor.camera.next.hardware

import android.location.Location
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isCloseTo
import com.ixlalor.location.sameCoordinatesAndTimeAs
import com.ixlalor.util.Feature
import kotlin.math.abs
import com.ixlalor.camera.next.hardware.Camera.Extras

/** Abstraction of video recording. */
interface Camcorder : Camera
{
    /** Video recording error. */
    enum class Error
    {
        /** To check whether call in progress. */
        IN_CALL,
        /** File size reach max limitation. */
        MAX_FILE_SIZE_REACHED,
        /** Media recorder error */
        MEDIA_RECORDER,
        /** None. */
        NONE,
        /** An error in API call. */
        PREPARE_ERROR,
        /** Unknown error. */
        UNKNOWN
    }


    /** Video recording parameters. */
    open class RecordingParams(params: RecordingParams? = null)
    {
        // Public fields.
        /** Video recording location. */
        var location: Location? = null
        /** Maximum file size since current recording started. */
        var maxFileSize: Long? = null
        /** Where to write output to. */
        var outputTarget: Any? = null

        // Extra camera-specific parameters.
        val extras: Extras


        /**
         * Create recording parameters.
         */
        init
        {
            // With a source given, this copies its fields. Location is duplicated so later edits
            // to either object's location do not affect the other. outputTarget is shared by
            // reference, and extras are passed through the Extras copy constructor.
            if (params != null)
            {
                this.location = params.location?.let { Location(it) }
                this.maxFileSize = params.maxFileSize
                this.outputTarget = params.outputTarget
                // extras is a val, so both branches must assign it exactly once.
                this.extras = Extras(params.extras)
            }
            else
                this.extras = Extras()
        }


        /** Check equality. */
        override fun equals(other: Any?) = when(other)
        {
            is RecordingParams -> (other.outputTarget == this.outputTarget && other.location.sameCoordinatesAndTimeAs(this.location))
            else -> false
        }


        /** Get hash code. */
        override fun hashCode() = this.outputTarget?.hashCode() ?: 0


        /** Get string representation. */
        override fun toString() = "[${javaClass.simpleName}(${hashCode().toString(16)}), Location: $location]"
    }


    /** Video recording profile for different video qualities, bitrate, etc. */
    class Profile() : Cloneable
    {
        // Public fields.

        /** The audio encoding bit rate. */
        @Volatile
        var audioBitRate = 0
        /** The number of audio channels for the recording. */
        @Volatile
        var audioChannels = 0
        /** The audio encoder used for the recording. */
        @Volatile
        var audioEncoder = MediaRecorder.AudioEncoder.AAC
        /** The audio sampling rate used for the recording. */
        @Volatile
        var audioSampleRate = 0
        /** The file output format for the recording. */
        @Volatile
        var fileFormat = MediaRecorder.OutputFormat.MPEG_4
        /** The video encoding bit rate. */
        @Volatile
        var videoBitRate = 0
        /** The video encoder used for the recording. */
        @Volatile
        var videoEncoder = MediaRecorder.VideoEncoder.H264
        /** The video frame height. */
        @Volatile
        var videoFrameHeight = 0
        /** The video frame width. */
        @Volatile
        var videoFrameWidth = 0


        /**
         * Initialize with profile from [CamcorderProfile].
         */
        constructor(camcorderProfile: CamcorderProfile) : this()
        {
            // The profile's codec fields hold MediaRecorder encoder constants, so they map
            // directly onto audioEncoder and videoEncoder.
            this.audioBitRate = camcorderProfile.audioBitRate
            this.audioChannels = camcorderProfile.audioChannels
            this.audioEncoder = camcorderProfile.audioCodec
            this.audioSampleRate = camcorderProfile.audioSampleRate
            this.fileFormat = camcorderProfile.fileFormat
            this.videoBitRate = camcorderProfile.videoBitRate
            this.videoEncoder = camcorderProfile.videoCodec
            this.videoFrameHeight = camcorderProfile.videoFrameHeight
            this.videoFrameWidth = camcorderProfile.videoFrameWidth
        }


        /** Clone. */
        public override fun clone() = (super.clone() as Profile)


        // The size-to-profile table below matches exact height and width pairs only. A swapped
        // orientation, such as 1080x1920, returns null.
        companion object
        {
            /**
             * Get default profile by the given size and capture rate.
             *
             * @param videoSize Requested frame size.
             * @param captureRate Requested camera capture frame rate.
             * @param frameRate Requested video frame rate.
             * @param videoEncoder Requested video encoder.
             * @return Video recording profile.
             */
            fun getDefaultProfile(videoSize: Size, captureRate: Double = Double.NaN, frameRate: Double = Double.NaN, videoEncoder: Int): Profile?
            {
                // Capture rates within 0.1 of 30 fps (29.9 to 30.1), or a NaN capture rate, count
                // as normal, which selects the regular quality profiles. frameRate takes no part
                // in choosing the profile.
                val normalFrameRate = (captureRate.isNaN() || captureRate.isCloseTo(DEFAULT_FRAME_RATE, 0.1))
                // CamcorderProfile.get throws when the device lacks a quality level, so any
                // failure inside this block turns into a null result rather than an exception.
                return runCatching {
                    val profile = when (videoSize.height)
                    {
                        144 ->
                        {
                            when (videoSize.width)
                            {
                                176 ->
                                {
                                    if (normalFrameRate) CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF) else null
                                }
                                else -> null
                            }
                        }
                        720 ->
                        {
                            when (videoSize.width)
                            {
                                1280 ->
                                {
                                    // Only capture rates of 100 fps or more fall back to the
                                    // high-speed profile. A rate such as 60 fps is not normal, so
                                    // it yields null here and the method returns null.
                                    if (normalFrameRate) CamcorderProfile.get(CamcorderProfile.QUALITY_720P) else if (captureRate >= 100) CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_720P) else null
                                }
                                else -> null
                            }
                        }
                        1080 ->
                        {
                            when (videoSize.width)
                            {
                                1920 ->
                                {
                                    if (normalFrameRate) CamcorderProfile.get(CamcorderProfile.QUALITY_1080P) else if (captureRate >= 100) CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_1080P) else null
                                }
                                else -> null
                            }
                        }
                        822 ->
                        {
                            when (videoSize.width)
                            {
                                1920 ->
                                {
                                    // The 1920x822 size reuses the 1080P profile and only
                                    // overrides the frame height, so width, bitrate and codecs
                                    // still come from the 1080P entry unless changed below.
                                    if (normalFrameRate) CamcorderProfile.get(CamcorderProfile.QUALITY_1080P)?.apply {
                                        videoFrameHeight = 822
                                    } else if (captureRate >= 100) CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_1080P)?.apply {
                                        videoFrameHeight = 822
                                    } else null
                                }
                                else -> null
                            }
                        }
                        1644 ->
                        {
                            when (videoSize.width)
                            {
                                3840 ->
                                {
                                    // The 3840x1644 size reuses the 2160P profile with only the
                                    // frame height replaced, in the same way the 822 case reuses
                                    // 1080P.
                                    if (normalFrameRate) CamcorderProfile.get(CamcorderProfile.QUALITY_2160P)?.apply {
                                        videoFrameHeight = 1644
                                    } else if (captureRate >= 100) CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_2160P)?.apply {
                                        videoFrameHeight = 1644
                                    } else null
                                }
                                else -> null
                            }
                        }
                        2160 ->
                        {
                            when (videoSize.width)
                            {
                                3840 ->
                                {
                                    if (normalFrameRate) CamcorderProfile.get(CamcorderProfile.QUALITY_2160P) else if (captureRate >= 100) CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH_SPEED_2160P) else null
                                }
                                else -> null
                            }
                        }
                        4320 ->
                        {
                            when (videoSize.width)
                            {
                                7680 ->
                                {
                                    // No high speed profile for 8K.
                                    if (normalFrameRate) CamcorderProfile.get(3001) else null
                                }
                                else -> null
                            }
                        }
                        else -> null
                    }
                    if (profile != null)
                    {
                        // The starting bitrate comes from the system profile. It is replaced below
                        // only for the sizes and rates listed; every other size keeps the profile
                        // value.
                        var bitRate = profile.videoBitRate
                        // HEVC overrides apply whenever HEVC is requested, while H264 overrides
                        // apply only when FEATURE_ENABLE_HEVC is set. Without that feature, H264
                        // keeps the profile bitrate.
                        if (videoEncoder == MediaRecorder.VideoEncoder.HEVC)
                        {
                            // A NaN capture rate fails this check, so it takes the 30 fps branch,
                            // as does any rate other than about 60.
                            if (captureRate.isCloseTo(60.0, 0.01))
                            {
                                when (videoSize.height)
                                {
                                    822 ->
                                    {
                                        // Each Feature supplies its configured value or the given
                                        // default. For example, 1920x1080 HEVC at 60 fps gives
                                        // 15,000,000 bps when the feature is not set.
                                        bitRate = FEATURE_HEVC_BITRATE_1080P_60FPS.getInt(15_000_000)
                                    }
                                    1080 ->
                                    {
                                        bitRate = FEATURE_HEVC_BITRATE_1080P_60FPS.getInt(15_000_000)
                                    }
                                    1644 ->
                                    {
                                        bitRate = FEATURE_HEVC_BITRATE_4K_60FPS.getInt(40_000_000)
                                    }
                                    2160 ->
                                    {
                                        bitRate = FEATURE_HEVC_BITRATE_4K_60FPS.getInt(40_000_000)
                                    }
                                }
                            }
                            else
                            {
                                when (videoSize.height)
                                {
                                    822 ->
                                    {
                                        bitRate = FEATURE_HEVC_BITRATE_1080P_30FPS.getInt(10_000_000)
                                    }
                                    1080 ->
                                    {
                                        bitRate = FEATURE_HEVC_BITRATE_1080P_30FPS.getInt(10_000_000)
                                    }
                                    1644 ->
                                    {
                                        bitRate = FEATURE_HEVC_BITRATE_4K_30FPS.getInt(26_000_000)
                                    }
                                    2160 ->
                                    {
                                        bitRate = FEATURE_HEVC_BITRATE_4K_30FPS.getInt(26_000_000)
                                    }
                                }
                            }
                        }
                        else if(FEATURE_ENABLE_HEVC.isTrue && videoEncoder == MediaRecorder.VideoEncoder.H264)
                        {
                            // The H264 tables have no 822 entry, so 1920x822 keeps the bitrate
                            // from the 1080P profile.
                            if (captureRate.isCloseTo(60.0, 0.01))
                            {
                                when (videoSize.height)
                                {
                                    1080 ->
                                    {
                                        bitRate = FEATURE_H264_BITRATE_1080P_60FPS.getInt(25_000_000)
                                    }
                                    1644 ->
                                    {
                                        bitRate = FEATURE_H264_BITRATE_4K_60FPS.getInt(80_000_000)
                                    }
                                    2160 ->
                                    {
                                        bitRate = FEATURE_H264_BITRATE_4K_60FPS.getInt(80_000_000)
                                    }
                                }
                            }
                            else
                            {
                                when (videoSize.height)
                                {
                                    1080 ->
                                    {
                                        bitRate = FEATURE_H264_BITRATE_1080P_30FPS.getInt(20_000_000)
                                    }
                                    1644 ->
                                    {
                                        bitRate = FEATURE_H264_BITRATE_4K_30FPS.getInt(42_000_000)
                                    }
                                    2160 ->
                                    {
                                        bitRate = FEATURE_H264_BITRATE_4K_30FPS.getInt(42_000_000)
                                    }
                                }
                            }
                        }
                        // The result is a new Profile copied from the system profile, with the
                        // chosen bitrate and the caller's encoder. The encoder is stored even when
                        // it is neither HEVC nor H264.
                        Profile(profile).apply {
                            videoBitRate = bitRate
                            this.videoEncoder = videoEncoder
                        }
                    }
                    else
                        null
                }.getOrNull()
            }
        }
    }


    /** Video recording state. */
    enum class State
    {
        /** Unavailable. */
        UNAVAILABLE,
        /** Video recording is preparing. */
        PREPARING,
        /** Video recording is ready to start. */
        READY,
        /** Video recording is prestarting. */
        PRESTARTING,
        /** Video recording is prestarted */
        PRESTARTED,
        /** Video recording is starting. */
        STARTING,
        /** Video recording is on going. */
        RECORDING,
        /** Video recording is pausing. */
        PAUSING,
        /** Video recording is paused. */
        PAUSED,
        /** Video recording is resuming. */
        RESUMING,
        /** Video recording is stopping. */
        STOPPING,
        /** Error occurred on video recording. */
        ERROR,
        /** Video recording is releasing. */
        RELEASING
    }


    /**
     * Estimate bitrate for recording in bits-per-second.
     */
    @AccessOnDependencyThread
    fun estimateBitRate(videoSize: Size, captureRate: Double = Double.NaN, frameRate: Double = Double.NaN): Int?


    /**
     * Calculate the max possible capture duration in milliseconds.
     */
    @AccessOnDependencyThread
    fun calculateMaxDuration()
    {
        // This uses the videoSize and captureRate members of Camera. A null size matches no branch
        // and gives -1.
        val height = this.videoSize?.height
        // The limit is in seconds. Every size and rate combination not listed gives -1.
        val maxDuration = when (height)
        {
            // 2160 and 1644 heights share the 4K 60 fps limit, but only when the width is 3840 and
            // the capture rate is within 0.01 of 60.
            2160 -> if (this.videoSize?.width == 3840 && abs(this.captureRate - 60.0) < 0.01) MAX_VIDEO_DURATION_4K_60FPS else -1
            1644 -> if (this.videoSize?.width == 3840 && abs(this.captureRate - 60.0) < 0.01) MAX_VIDEO_DURATION_4K_60FPS else -1
            1080 -> if (this.videoSize?.width == 1920 && abs(this.captureRate - 240.0) < 0.01) MAX_SLOW_MOTION_VIDEO_DURATION_1080P_240FPS else -1
            720 -> if (this.videoSize?.width == 1280 && abs(this.captureRate - 480.0) < 0.01) MAX_SLOW_MOTION_VIDEO_DURATION_720P_480FPS else -1
            else -> -1
        }
        // Converts seconds to milliseconds. For example, 5 * 60 s becomes 300,000 ms, and -1
        // becomes -1000, which still marks the case where no limit applies.
        this.maxDuration = maxDuration * 1000
    }


    /**
     * Get video sizes supported by recorder.
     *
     * @param targetFrameRate Expected video frame rate.
     */
    @AccessOnDependencyThread
    fun getVideoSizes(targetFrameRate: Double = Double.NaN): Set<Size>


    /**
     * Check whether audio zoom is supported or not.
     */
    @ThreadSafe
    val isAudioZoomSupported: Boolean


    /**
     * Check whether manually control on recording is required or not.
     */
    @ThreadSafe
    val isManualControl: Boolean


    /**
     * Check whether frame call-back from video recording is supported or not.
     */
    @ThreadSafe
    val isPreviewFrameCallbackSupported: Boolean


    /**
     * Check whether current camcorder supports taking video snapshot.
     */
    @ThreadSafe
    val isVideoSnapshotEnabled: Boolean


    /**
     * Pause video recording.
     *
     * @return True if recording will be paused.
     */
    @AccessOnDependencyThread
    fun pause(): Boolean


    /**
     * Peek video sizes.
     *
     * @param targetFrameRate Expected frame rate.
     * @return Video sizes.
     */
    @AccessOnDependencyThread
    fun peekVideoSizes(targetFrameRate: Double = Double.NaN): Set<Size>


    /** Prepare recorder for pre-starting. */
    @AccessOnDependencyThread
    fun prepare(flags: Int = 0): Boolean = false


    /** Prestart video recording associated with given parameters. */
    @AccessOnDependencyThread
    fun prestart(params: RecordingParams): Boolean


    /**
     * Register video filter.
     *
     * @param filter Video filter to register.
     */
    @AccessOnDependencyThread
    fun registerFilter(filter: VideoFilter<*>): Handle


    /**
     * Resume video recording.
     *
     * @return True if recording will be resumed.
     */
    @AccessOnDependencyThread
    fun resume(): Boolean


    /**
     * Start video recording asynchronously.
     *
     * Application can start a recording without calling [prestart] method.
     */
    @AccessOnDependencyThread
    fun start(params: RecordingParams): Boolean


    /**
     * Stop video recording.
     */
    @AccessOnDependencyThread
    fun stop()


    // The duration limits below are in seconds. calculateMaxDuration converts them to
    // milliseconds.
    companion object
    {
        /** Default video frame rate. */
        const val DEFAULT_FRAME_RATE = 30.0

        // Private constants.
        private const val MAX_VIDEO_DURATION_4K_60FPS = 5 * 60
        private const val MAX_SLOW_MOTION_VIDEO_DURATION_1080P_240FPS = 8 * 60
        // 720P at 480 fps gets twice the 1080P 240 fps limit: 16 * 60 = 960 seconds.
        private const val MAX_SLOW_MOTION_VIDEO_DURATION_720P_480FPS = MAX_SLOW_MOTION_VIDEO_DURATION_1080P_240FPS * 2

        // Features.
        /** Enable tracing of GLVideoOutput. */
        val FEATURE_TRACE_GL_VIDEO_OUTPUT = Feature.create("Tracing.Camcorder.GLVideoOutput")
        /** Force use JPEG for video snapshot for specific camera. */
        val FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_BACK = Feature.create("Camcorder.ForceUsingJpegVideoSnapshot.Back")
        /** Force use JPEG for video snapshot for specific camera. */
        val FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_FRONT = Feature.create("Camcorder.ForceUsingJpegVideoSnapshot.Front")
        /** Enable HEVC encoder feature*/
        val FEATURE_ENABLE_HEVC = Feature.create("Camcorder.EnableHevc")
        /** Set HEVC bitrate for 1080p 30fps */
        val FEATURE_HEVC_BITRATE_1080P_30FPS = Feature.create("Camcorder.HevcBitrate1080P30Fps")
        /** Set HEVC bitrate for 1080p 60fps */
        val FEATURE_HEVC_BITRATE_1080P_60FPS = Feature.create("Camcorder.HevcBitrate1080P60Fps")
        /** Set HEVC bitrate for 4k 30fps */
        val FEATURE_HEVC_BITRATE_4K_30FPS = Feature.create("Camcorder.HevcBitrate4K30Fps")
        /** Set HEVC bitrate for 4k 60fps */
        val FEATURE_HEVC_BITRATE_4K_60FPS = Feature.create("Camcorder.HevcBitrate4K60Fps")
        /** Set H264 bitrate for 1080p 30fps */
        val FEATURE_H264_BITRATE_1080P_30FPS = Feature.create("Camcorder.H264Bitrate1080P30Fps")
        /** Set H264 bitrate for 1080p 60fps */
        val FEATURE_H264_BITRATE_1080P_60FPS = Feature.create("Camcorder.H264Bitrate1080P60Fps")
        /** Set H264 bitrate for 4k 30fps */
        val FEATURE_H264_BITRATE_4K_30FPS = Feature.create("Camcorder.H264Bitrate4K30Fps")
        /** Set H264 bitrate for 4k 60fps */
        val FEATURE_H264_BITRATE_4K_60FPS = Feature.create("Camcorder.H264Bitrate4K60Fps")

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // CAMCORDER PROPERTIES
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        /**
         * [Double] Gain for audio focus listener.
         */
        val PROP_AUDIO_FOCUS_GAIN = newPropertyKey("AudioFocusGain", Double.NaN)


        /**
         * [State] Get video recording state.
         */
        val PROP_CAMCORDER_STATE = newPropertyKey("CamcorderState", State.UNAVAILABLE)


        /**
         * [Double] Get captured frame rate per second.
         */
        val PROP_CAPTURE_RATE = newPropertyKey("CaptureRate", 2, Double.NaN)


        /**
         * [Error] Get error.
         */
        val PROP_ERROR = newPropertyKey("Error", Error.NONE)


        /**
         * [Boolean] Get/Set whether current camcorder is enabled or not.
         */
        val PROP_IS_CAMCORDER_ENABLED = newPropertyKey("IsCamcorderEnabled", 2, false)


        /**
         * [Boolean] Get flag to determine the current status on audio zoom.
         */
        val PROP_IS_AUDIO_ZOOM_ACTIVATED = newPropertyKey("IsAudioZoomActivated", false)


        /**
         * [Int] Get video encoder.
         */
        val PROP_VIDEO_ENCODER = newPropertyKey("VideoEncoder", 2, MediaRecorder.VideoEncoder.H264)


        /**
         * [Int] Get max video recording duration in milliseconds
         */
        val PROP_VIDEO_MAX_DURATION = newPropertyKey("MaxDuration", 2, 0)


        /**
         * [Double] Get video frame rate per second.
         */
        val PROP_VIDEO_FRAME_RATE = newPropertyKey("VideoFrameRate", 2, Double.NaN)


        /**
         * [Size] Get video size.
         */
        val PROP_VIDEO_SIZE = newPropertyKey("VideoSize", 0, null as Size?)


        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // CAMCORDER EVENTS
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        /**
         * [VideoCaptureEventArgs] Video captured.
         */
        val EVENT_VIDEO_CAPTURED = EventKey("VideoCaptured", VideoCaptureEventArgs::class.java, Camcorder::class.java)


        // Create PropertyKey owned by Camcorder.
        private inline fun <reified TValue> newPropertyKey(name: String, defaultValue: TValue): PropertyKey<TValue> =
            PropertyKey(name, TValue::class.java, Camcorder::class.java, defaultValue)
        // Create PropertyKey with extra flags.
        private inline fun <reified TValue> newPropertyKey(name: String, flags: Int, defaultValue: TValue): PropertyKey<TValue> =
            PropertyKey(name, TValue::class.java, Camcorder::class.java, flags, defaultValue)
    }
}
