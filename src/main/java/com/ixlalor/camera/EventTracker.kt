/*
 * Defines the vocabulary for recording camera usage. It is a component interface with two
 * recording methods. Its nested enums carry Int codes, and its companion holds string constants
 * for event names and keys. A caller chooses an event-name string, fills a Bundle using key
 * strings and enum value codes, and passes both to logEvent; oneTrace takes a single key and value
 * instead. Each enum has its own numbering, so a code means something only inside its own enum.
 * Nothing here holds state; the recording behaviour comes from implementations.
 */
package com.ixlalor.camera

import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.component.Component

/**
 * An implementation must supply only the two abstract methods near the end; everything else here
 * is nested enums and compile-time constants.
 */
interface EventTracker : Component {

    /**
     * Enabled/Disabled.
     */
    enum class Enabled(val value: Int) {
        /**
         * OFF is 0 and ON is 1, so value can be read as a plain boolean flag.
         */
        OFF(0),
        ON(1)
    }

    /**
     * Capture mode.
     */
    enum class CaptureMode(val value: Int) {
        /**
         * Codes run 1 to 9 in declaration order, so value is ordinal + 1 today, but value is what
         * identifies a mode; reordering members would change ordinal and leave value alone.
         */
        PHOTO(1),
        VIDEO(2),
        BOKEH(3),
        MANUAL(4),
        TIMELAPSE(5),
        SLOWMOTION(6),
        PANORAMA(7),
        SELFIEBOKEH(8),
        NIGHT(9)
    }

    /**
     * Capture mode reported to OneTrace.
     */
    enum class CaptureModeOneTrace(val value: Int) {
        /**
         * A numbering separate from CaptureMode: codes are hex and not in declaration order,
         * UNKNOWN and TILTSHIFT have no CaptureMode member, and SELFIEBOKEH has none here, so any
         * mapping between the two must go by name and handle modes missing on one side.
         */
        UNKNOWN(0x8000),
        PHOTO(0x8001),
        VIDEO(0x800b),
        SLOWMOTION(0x800d),
        PANORAMA(0x8007),
        TIMELAPSE(0x800c),
        BOKEH(0x8011),
        NIGHT(0x8019),
        MANUAL(0x8009),
        TILTSHIFT(0x800f)
    }

    /**
     * Whether the capture is taken in portrait or landscape.
     */
    enum class CaptureRotation(val value: Int) {
        PORTRAIT(1),
        LANDSCAPE(2)
    }

    /**
     * Current selected flash mode.
     */
    enum class CaptureFlashMode(val value: Int) {
        /**
         * Codes start at 1, so 0 is never a flash code, and DISABLED (5) is a distinct code from
         * OFF (1).
         */
        OFF(1),
        AUTO(2),
        ON(3),
        TORCH(4),
        DISABLED(5)
    }

    /**
     * Current selected grid mode.
     */
    enum class CaptureGrid(val value: Int) {
        /**
         * Codes 1 to 4 follow the same order as the grid choices listed above PARAM_CAPTURE_GRID.
         */
        NONE(1),
        UNIFORM_3x3(2),
        UNIFORM_4x4(3),
        GOLDEN_RATIO(4)
    }

    /**
     * Current selected camera facing.
     */
    enum class CaptureCameraFacing(val value: Int) {
        BACK(1),
        FRONT(2)
    }

    /**
     * Current selected HDR mode.
     */
    enum class CaptureScene(val value: Int) {
        /**
         * DISABLED is coded 1 here while Enabled.OFF is 0, so an off state is not coded the same
         * way across enums.
         */
        DISABLED(1),
        AUTOHDR(2),
        HDR(3),
        CLEARSHOT(4)
    }

    /**
     * Current selected video resolution.
     */
    enum class CaptureVideoResolution(val value: Int) {
        /**
         * Codes begin at 2, so value is ordinal + 2; each name gives width x height and frame
         * rate, e.g. VIDEO_3840x2160_60 is sent as 5.
         */
        VIDEO_1920x1080_30(2),
        VIDEO_1920x1080_60(3),
        VIDEO_3840x2160_30(4),
        VIDEO_3840x2160_60(5),
        VIDEO_3840x1644_30(6),
        VIDEO_3840x1644_60(7)
    }

    /**
     * Video duration range.
     */
    enum class CaptureVideoDuration(val value: Int) {
        /**
         * Only the buckets are defined here and the caller maps a duration onto one: by the names
         * a 45 second recording is BETWEEN_31_60 and is sent as 3; the bounds are whole seconds,
         * so the caller decides how a value such as 10.5 is rounded.
         */
        BELOW_10(1),
        BETWEEN_11_30(2),
        BETWEEN_31_60(3),
        BETWEEN_61_300(4),
        BETWEEN_301_600(5),
        ABOVE_600(6)
    }

    /**
     * Current selected zoom in video mode.
     */
    enum class CaptureVideoZoom(val value: Int) {
        /**
         * Each exact zoom step has its own code and the span up to the next step shares one: by
         * the names 1.5x is ZOOM_1_1X_TO_1_9X (4) and 2.0x is ZOOM_2X (5).
         */
        ZOOM_0_6X(1),
        ZOOM_0_7X_TO_0_9X(2),
        ZOOM_1X(3),
        ZOOM_1_1X_TO_1_9X(4),
        ZOOM_2X(5),
        ZOOM_2_1X_TO_2_9X(6),
        ZOOM_3X(7),
        ZOOM_3_1X_TO_4_9X(8),
        ZOOM_5X(9),
        ZOOM_5_1X_TO_9_9X(10),
        ZOOM_10X(11)
    }

    /**
     * Current selected video filter.
     */
    enum class CaptureVideoVideoFilter(val value: Int) {
        /**
         * Filter codes are specific to video: NIGHT_CITY is 6 here but 19 in CapturePhotoFilter,
         * so a photo filter code cannot be reused for video.
         */
        OFF(0),
        LANDSCAPE(1),
        PORTRAIT(2),
        FOOD(3),
        BNW(4),
        NIGHTLIFE(5),
        NIGHT_CITY(6),
        NORTH_CALIFORNIA(7)
    }

    /**
     * Media type of the capture.
     */
    enum class CaptureMediaType(val value: Int) {
        PHOTO(1),
        VIDEO(2)
    }

    enum class CaptureBokehZoom(val value: Int) {
        WIDE(1),
        HIGH_MAGNIFICATION(2)
    }

    enum class CaptureLighting(val value: Int) {
        OUTDOOR(1),
        INDOOR(2),
        LOWLIGHT(3)
    }

    /**
     * Watermark switch.
     */
    enum class CaptureBokehWatermark(val value: Int) {
        /**
         * The same three codes as CapturePhotoWatermark and CaptureManualWatermark: 0 is off and 1
         * and 2 differ only in whether the name is shown.
         */
        OFF(0),
        ON_WITHOUT_NAME(1),
        ON_WITH_NAME(2)
    }

    /**
     * Current selected zoom in photo mode.
     */
    enum class CapturePhotoZoom(val value: Int) {
        /**
         * Codes 1 to 11 match CaptureVideoZoom one for one (ZOOM_3X is 7 in both), and photo adds
         * 12 for 10.1x to 29.9x and 13 for 30x.
         */
        ZOOM_0_6X(1),
        ZOOM_0_7X_TO_0_9X(2),

        ZOOM_1X(3),
        ZOOM_1_1X_TO_1_9X(4),
        ZOOM_2X(5),
        ZOOM_2_1X_TO_2_9X(6),
        ZOOM_3X(7),
        ZOOM_3_1X_TO_4_9X(8),
        ZOOM_5X(9),
        ZOOM_5_1X_TO_9_9X(10),
        ZOOM_10X(11),
        ZOOM_10_1X_TO_29_9X(12),
        ZOOM_30X(13)
    }

    /**
     * Countdown seconds.
     */
    enum class CapturePhotoSelfTimer(val value: Int) {
        /**
         * value is the option's index, not its seconds: a 10 second countdown is sent as 3, and no
         * timer is sent as 0.
         */
        TIMER_0(0),
        TIMER_3(1),
        TIMER_5(2),
        TIMER_10(3)
    }

    enum class CapturePhotoFilter(val value: Int) {
        /**
         * Codes 0 to 20 follow declaration order, so value equals ordinal here, but the explicit
         * value is what identifies each filter.
         */
        OFF(0),
        VIVID(1),
        MATTE(2),
        BNW(3),
        INFRARED(4),
        O1(5),
        O2(6),
        O3(7),
        O4(8),
        O5(9),
        O6(10),
        O7(11),
        P1(12),
        P2(13),
        P3(14),
        SAREK(15),
        VAEROY(16),
        YLLAAS(17),
        MONO(18),
        NIGHT_CITY(19),
        NORTH_CALIFORNIA(20)
    }

    /**
     * Face beauty level in photo mode.
     */
    enum class CapturePhotoFaceBeauty(val value: Int) {
        OFF(0),
        LEVEL_1(1),
        LEVEL_2(2),
        LEVEL_3(3)
    }

    enum class CapturePhotoRatio(val value: Int) {
        /**
         * RATIO_full sits between the fixed ratios with code 2; 4x3 is 1 and 1x1 is 3.
         */
        RATIO_4x3(1),
        RATIO_full(2),
        RATIO_1x1(3)
    }

    /**
     * Watermark switch in photo mode.
     */
    enum class CapturePhotoWatermark(val value: Int) {
        OFF(0),
        ON_WITHOUT_NAME(1),
        ON_WITH_NAME(2)
    }

    /**
     * AWB color temperature range in Kelvin.
     */
    enum class CapturePhotoAWBCCT(val value: Int) {
        /**
         * Colour temperature buckets, coded from 0: by the names a 4000K white balance falls in
         * BETWEEN_3501_4500 and is sent as 2, and 6500K falls in BETWEEN_5501_6500 and is sent as
         * 4. The buckets match the ranges listed above the AWB CCT key.
         */
        BETWEEN_1500_2500(0),
        BETWEEN_2501_3500(1),
        BETWEEN_3501_4500(2),
        BETWEEN_4501_5500(3),
        BETWEEN_5501_6500(4),
        BETWEEN_6501_10000(5)
    }

    /**
     * Selected filter in selfie mode.
     */
    enum class CaptureSelfFilter(val value: Int) {
        /**
         * MATTE and VIVID are in the opposite order from CapturePhotoFilter, so MATTE is 1 here
         * but 2 for photos; only OFF and BNW share codes with the photo filters.
         */
        OFF(0),
        MATTE(1),
        VIVID(2),
        BNW(3)
    }

    /**
     * Face beauty level in selfie mode.
     */
    enum class CaptureSelfFaceBeauty(val value: Int) {
        OFF(0),
        LEVEL_1(1),
        LEVEL_2(2),
        LEVEL_3(3)
    }

    /**
     * Countdown seconds in selfie mode.
     */
    enum class CaptureSelfTimer(val value: Int) {
        /**
         * Codes are indexes: TIMER_2S is 1 and TIMER_5S is 2, whereas code 1 in
         * CapturePhotoSelfTimer means 3 seconds, so the same number stands for different delays in
         * the two enums.
         */
        OFF(0),
        TIMER_2S(1),
        TIMER_5S(2)
    }

    /**
     * Video duration range in slow motion mode.
     */
    enum class CaptureSlomoDuration(val value: Int) {
        /**
         * Bucketed like CaptureVideoDuration but with shorter bounds: by the names a 4 second slow
         * motion clip is BETWEEN_3_5 and is sent as 2.
         */
        BELOW_2(1),
        BETWEEN_3_5(2),
        BETWEEN_6_10(3),
        BETWEEN_11_60(4),
        ABOVE_61(5)
    }

    /**
     * Selected resolution in slow motion mode.
     */
    enum class CaptureSlomoResolution(val value: Int) {
        /**
         * Names give width x height and frame rate, and codes rise with frame rate within each
         * size, from 1 at 720p 120 to 5 at 1080p 480.
         */
        VIDEO_1280x720_120(1),
        VIDEO_1280x720_480(2),
        VIDEO_1280x720_960(3),
        VIDEO_1920x1080_240(4),
        VIDEO_1920x1080_480(5)
    }

    enum class CaptureTypeOneTrace(val value: Int) {
        DEFAULT(1),
        WIDE(2),
        TELE(3),
        MULTIPLE(4)
    }

    /**
     * Selected resolution in time lapse mode.
     */
    enum class CaptureTimeLapseResolution(val value: Int) {
        VIDEO_1280x720_30(1),
        VIDEO_1920x1080_30(2),
        VIDEO_3840x2160_30(3)
    }

    enum class CaptureNightZoom(val value: Int) {
        UW(1),
        TELE(2)
    }

    enum class CapturePanoramaResult(val value: Int) {
        /**
         * SUCCESS is the only success code (1); every other code from 2 upward names a distinct
         * failure reason.
         */
        SUCCESS(1),
        UNKNOWN_ERROR(2),
        WRONG_DIRECTION(3),
        MOVE_TOO_FAST(4),
        BIG_DISPLACEMENT(5)
    }

    /**
     * Picture type to be captured. Value can be JPG, RAW, JPG + 48M.
     */
    enum class CaptureManualImageFormat(val value: Int) {
        /**
         * Zero-based: JPG is 0, and JPG_48M is its own code 2, not a combination of other codes.
         */
        JPG(0),
        RAW(1),
        JPG_48M(2)
    }

    /**
     * Watermark switch.
     */
    enum class CaptureManualWatermark(val value: Int) {
        OFF(0),
        ON_WITHOUT_NAME(1),
        ON_WITH_NAME(2)
    }

    enum class CameraSmartType(val value: Int) {
        PORTRAIT(1),
        ULTRA_WIDE(2),
        NIGHT_SCAPE(3)
    }

    enum class CameraSmartActivity(val value: Int) {
        //  Received the corresponding recommendation prompt popup window and did not perform any operation
        NO_OPERATION(0),

        //  Click on the recommended prompt pop-up window to receive
        CLICK_RECEIVE_RECOMMENDATION(1),

        //  Click on the recommended prompt pop-up window and close it
        CLICK_CLOSE_RECOMMENDATION(2)
    }

    enum class SwitchModeModeSource(val value: Int) {
        SLIDE_ON_PREVIEW(1),
        CLICK_CAPTURE_MODES_PANEL(2),
        CLICK_MODE_INDICATOR(3)
    }

    enum class LaunchSource(val value: Int) {
        NORMAL(1),
        WIGGLE(2),
        POWER_KEY(3),
        GESTURE(4),
        SERVICE(5)
    }

    /**
     * Record the capture mode when the Camera is opened
     */
    enum class LaunchStartMode(val value: Int) {
        /**
         * Numbered independently of CaptureMode: VIDEO is 5 here but 2 there, and SELFIE has no
         * CaptureMode member, so a conversion between the two must go by name.
         */
        PHOTO(1),
        SELFIE(2),
        BOKEH(3),
        MANUAL(4),
        VIDEO(5)
    }

    enum class ChangeZoomSource(val value: Int) {
        PINCH_ON_PREVIEW(1),
        SEEK_BAR(2),
        CLICK_ZOOM_BUTTON(3)
    }

    enum class SwitchCameraCameraSource(val value: Int) {
        /**
         * Unlike most source enums this one starts at 0, so CLICK_BUTTON is sent as 0.
         */
        CLICK_BUTTON(0),
        DOUBLE_TAP_ON_PREVIEW(1)
    }

    /**
     * Takes an event name and a Bundle of parameters. The companion's EVENT_NAME_ strings have the
     * form of action names, and its PARAM_ strings the form of Bundle keys, with enum value codes
     * fitting as the Bundle values. Both methods carry the same thread annotation, so any call
     * must follow the same threading contract.
     */
    @AccessOnDependencyThread
    fun logEvent(action: String, params: Bundle)

    /**
     * Records [value] under [key] for OneTrace.
     */
    @AccessOnDependencyThread
    fun oneTrace(key: String, value: Any)

    companion object {
        // Event names mix styles: this one is lower-case and dotted, most are capitalised and
        // dotted, and the panorama event uses an underscore, so each string must be used exactly
        // as written.
        const val EVENT_NAME_LAUNCH = "camera.launch"

        // Launch param name
        const val PARAM_LAUNCH_SOURCE = "Source"
        // PARAM_LAUNCH_SOURCE is the same "Source" string as PARAM_CHANGE_ZOOM_SOURCE; a key only
        // has to be unique within one event's Bundle, and its meaning comes from the event it is
        // sent with.
        const val PARAM_LAUNCH_START_MODE = "start_mode"


        const val EVENT_NAME_CAPTURE_PHOTO = "Capture.Photo"

        // Photo mode
        const val PARAM_CAPTURE_PHOTO_FINGER = "Finger"
        const val PARAM_CAPTURE_PHOTO_PICTURE_COUNT = "Picture_Count"
        const val PARAM_CAPTURE_PHOTO_IS_BURST = "Is_Burst"
        const val PARAM_CAPTURE_PHOTO_RATIO = "Ratio"
        const val PARAM_CAPTURE_PHOTO_RESOLUTION = "Resolution"
        // The auto-macro key declared below is the string "Auto.Macro", the same string as
        // EVENT_NAME_CAPTURE_AUTO_SWITCHED_TO_MACRO; one is a Bundle key and the other an event
        // name, so they do not collide.
        const val PARAM_CAPTURE_PHOTO_MACRO = "Macro"
        const val PARAM_CAPTURE_PHOTO_ZOOM = "Zoom"
        const val PARAM_CAPTURE_PHOTO_FILTER = "Filter"
        const val PARAM_CAPTURE_PHOTO_FACE_BEAUTY = "Face_Beauty"
        const val PARAM_CAPTURE_PHOTO_SCENE_RECOGNITION = "Scene_recognition"
        const val PARAM_CAPTURE_PHOTO_VIDEO_SNAP = "Video_Snap"
        const val PARAM_CAPTURE_PHOTO_SELF_TIMER = "Self_Timer"

        /* Auto Macro : Off  / On */
        const val PARAM_CAPTURE_PHOTO_MACRO_AUTO = "Auto.Macro"

        /* Water mark : Off  / No name logo / With name and logo */
        const val PARAM_CAPTURE_PHOTO_WATER_MARK = "Water_mark"

        /* AWB CCT: 1500-2500K/2501-3500K/3501-4500K/4501-5500K/5501-6500K/6501-10000K */
        const val PARAM_CAPTURE_PHOTO_AWB_CCT = "AWB CCT"

        /* Flash mode */
        const val PARAM_CAPTURE_FLASH_MODE = "Flash_Mode"

        /* Grid line : None  / 3x3  / 4x4  /  Golden Ratio   */
        const val PARAM_CAPTURE_GRID = "Grid"

        /* Exposure Lock : On / Off */
        const val PARAM_CAPTURE_EXPOSURE_LOCK = "ExposureLock"

        /* Tap Focus : On / Off */
        const val PARAM_CAPTURE_TAP_FOCUS = "Tap_Focus"

        const val PARAM_CAPTURE_EXPOSURE_COMPENSATION = "ExposureCompensation"

        /* Shutter Sound : On / Off */
        const val PARAM_CAPTURE_SHUTTER_SOUND = "Shutter_Sound"



        const val EVENT_NAME_CAPTURE_VIDEO_BACK = "Capture.Back.Video"

        // Video mode
        const val PARAM_CAPTURE_VIDEO_RESOLUTION = "Resolution"
        // "Duration", "Resolution" and "Zoom" are also the keys for slow motion, time lapse, bokeh
        // and night events, so a value under one of them is read alongside its event name.
        const val PARAM_CAPTURE_VIDEO_DURATION = "Duration"
        const val PARAM_CAPTURE_VIDEO_ZOOM = "Zoom"
        const val PARAM_CAPTURE_VIDEO_PAUSE_VIDEO = "Pause_Video"
        const val PARAM_CAPTURE_VIDEO_SUPER_STEADY = "SuperSteady"
        const val PARAM_CAPTURE_VIDEO_VIDEO_FILTER = "Video_filter"
        const val PARAM_CAPTURE_VIDEO_VIDEO_PORTRAIT = "Video_portrait"
        // This is the same "Video_Snap" string as PARAM_CAPTURE_PHOTO_VIDEO_SNAP, so either
        // constant produces the same key.
        const val PARAM_CAPTURE_VIDEO_VIDEO_SNAP = "Video_Snap"
        const val PARAM_CAPTURE_VIDEO_NIGHTSCAPE = "Nightscape"
        const val PARAM_CAPTURE_VIDEO_VIDEO_HDR = "Video_hdr"

        const val EVENT_NAME_CAPTURE_VIDEO_FRONT = "Capture.Front.Video"

        // Manual mode
        const val PARAM_CAPTURE_MANUAL_FINGER = "Finger"
        const val PARAM_CAPTURE_MANUAL_FOCUS = "Focus"
        const val PARAM_CAPTURE_MANUAL_ISO = "ISO"
        const val PARAM_CAPTURE_MANUAL_SHUTTER_SPEED = "ShutterSpeed"
        const val PARAM_CAPTURE_MANUAL_WHITE_BALANCE = "WhiteBalance"
        const val PARAM_CAPTURE_MANUAL_IMAGE_FORMAT = "image_format"
        const val PARAM_CAPTURE_MANUAL_WATERMARK = "Watermark"
        const val PARAM_CAPTURE_MANUAL_IS_CUSTOMIZED_MODE = "IsCustomizedMode"
        const val PARAM_CAPTURE_MANUAL_IS_AE_AF_SEPARATED = "IsAeAfSeparated"
        const val PARAM_CAPTURE_MANUAL_IS_HISTOGRAM_ON = "IsHistogramOn"


        const val EVENT_NAME_CAPTURE = "Capture"
        // The KEY_COLLECTION_ constants are snake_case names, separate from the capitalised event
        // keys; as plain string keys they fit the key parameter of oneTrace.
        const val KEY_COLLECTION_CAPTURE_MODE = "capture_mode"

        // Capture mode
        const val PARAM_CAPTURE_MODE = "Mode"

        // Capture media type
        const val PARAM_CAPTURE_MEDIA_TYPE = "Media_Type"

        // Rotation
        const val PARAM_CAPTURE_ROTATION = "Rotation"

        // Scene mode
        const val PARAM_CAPTURE_SCENE = "Scene"

        // Location
        const val PARAM_CAPTURE_LOCATION = "Location"

        // Camera facing
        const val PARAM_CAPTURE_CAMERA_FACING = "Camera_Facing"

        // Lighting
        const val PARAM_CAPTURE_LIGHTING = "Lighting"

        // Triggered button
        const val PARAM_CAPTURE_TRIGGERED_BUTTON = "Triggered_Button"


        const val EVENT_NAME_CAMERA_PREVIEW_ELAPSED_TIME = "Camera.Preview"

        // preview elapsed time
        const val PARAM_CAMERA_PREVIEW_TIME = "Time"

        // Self Mode
        const val PARAM_CAPTURE_SELF_FINGER = "Finger"
        const val PARAM_CAPTURE_SELF_FACE_COUNT = "Face_Count"
        const val PARAM_CAPTURE_SELF_FILTER = "Filter"
        const val PARAM_CAPTURE_SELF_FACE_BEAUTY = "Face_Beauty"
        const val PARAM_CAPTURE_SELF_LENS_TYPE = "Front_Cam"
        const val PARAM_CAPTURE_SELF_AUTO_FRON_UW = "Auto_Front_uw"
        const val PARAM_CAPTURE_SELF_TIMER = "Timer"
        const val PARAM_CAPTURE_SELF_AI_CLARITY = "AI_Clarity"

        const val KEY_COLLECTION_ACTIVE_CAMERA_TYPE = "active_camera_type"
        const val KEY_COLLECTION_CONNECTED_CAMERA_IDS = "connected_camera_ids"


        const val EVENT_NAME_CAMERA_SMART = "Camera.Smart"

        // Camera Smart
        const val PARAM_CAMERA_SMART_TYPE = "type"
        const val PARAM_CAMERA_SMART_ACTIVITY = "activity"

        const val EVENT_NAME_CAMERA_SETTINGS = "Camera.Settings"

        // Camera Settings
        const val PARAM_CAMERA_STORAGE_TO_SD_CARD = "Camera_Storage_to_SD_Card"
        const val PARAM_CAMERA_SETTINGS_ULTRAWIDE_CORRECTION = "ultrawide_correction"
        const val PARAM_CAMERA_SETTINGS_ULTRASHOT_HDR = "Ultrashot_hdr"
        const val PARAM_CAMERA_SETTINGS_LONG_PRESS_BEHAVIOR = "Longpress_shutter"
        const val PARAM_CAMERA_SETTINGS_SCENE_DETECTION = "scene_detection"
        const val PARAM_CAMERA_SETTINGS_TRIPOD_LONG = "tripod_long"
        const val PARAM_CAMERA_SETTINGS_OBJECT_TRACKING = "Focus_tracking"
        const val PARAM_FINGERPRINT_LONG_PRESS_TO_TAKE_PHOTO = "fingerprint_long_press_to_take_photo"

        const val EVENT_NAME_SWITCH_MODE = "Switch.Mode"

        // Switch mode
        const val PARAM_SWITCH_MODE_MODE_SOURCE = "Mode_Source"

        const val EVENT_NAME_SWITCH_CAMERA = "Switch.Camera"

        // Switch camera
        const val PARAM_SWITCH_CAMERA_CAMERA_SOURCE = "Camera_Source"

        const val EVENT_NAME_CHANGE_ZOOM = "Change.Zoom"

        // Zoom
        const val PARAM_CHANGE_ZOOM_SOURCE = "Source"

        const val EVENT_NAME_CUSTOMIZED_MODES = "Customized.Modes"

        const val PARAM_CUSTOMIZED_MODES_PRO = "pro"
        const val PARAM_CUSTOMIZED_MODES_NIGHTSCAPE = "nightscape"
        const val PARAM_CUSTOMIZED_MODES_TIMELAPSE = "timelapse"
        const val PARAM_CUSTOMIZED_MODES_SLOMO = "slowmo"
        // Keys are written exactly as these literals, so editing any of them, including the slowmo
        // and potrait strings, changes the key that is recorded.
        const val PARAM_CUSTOMIZED_MODES_PORTRAIT = "potrait"
        const val PARAM_CUSTOMIZED_MODES_PANO = "pano"

        const val EVENT_NAME_QUICK_VIDEO = "Quick.Video"

        // Quick record
        const val PARAM_CAPTURE_QUICK_VIDEO_IS_LOCK_ON = "IsLockOn"
        const val PARAM_CAPTURE_QUICK_VIDEO_VOLUME_KEY = "Volume_key"

        const val EVENT_NAME_QUICK_SHARE = "Quick.Share"

        // Quick share
        const val PARAM_QUICK_SHARE_CHANNEL = "Channel"
        const val PARAM_QUICK_SHARE_APP = "app"
        const val PARAM_QUICK_SHARE_CONTENT = "Content"

        const val EVENT_NAME_CAPTURE_SELF = "Capture.Self"

        // Slow motion mode
        const val EVENT_NAME_CAPTURE_SLOMO = "Capture.SloMo"
        // Slow motion reuses the video mode's "Duration", "Pause_Video" and "Resolution" key
        // strings.
        const val PARAM_CAPTURE_SLOMO_DURATION = "Duration"
        const val PARAM_CAPTURE_SLOMO_PAUSE_VIDEO = "Pause_Video"
        const val PARAM_CAPTURE_SLOMO_RESOLUTION = "Resolution"

        // Manual mode
        const val EVENT_NAME_CAPTURE_MANUAL = "Capture.Manual"

        // Panorama
        const val EVENT_NAME_CAPTURE_PANORAMA = "Capture_Panorama"
        const val PARAM_CAPTURE_PANORAMA_CAPTURED_LENGTH = "Captured_Length"
        // "Finger" is also the key for the photo, manual, self and bokeh events, so which capture
        // it describes depends on the event name that travels with the Bundle.
        const val PARAM_CAPTURE_PANORAMA_FINGER = "Finger"
        const val PARAM_CAPTURE_PANORAMA_IS_STOPPED_BY_USER = "IsStoppedByUser"
        const val PARAM_CAPTURE_PANORAMA_RESULT = "Result"

        // Time lapse mode
        const val EVENT_NAME_CAPTURE_TIMELAPSE = "Capture.TimeLapse"
        const val PARAM_CAPTURE_TIMELAPSE_RESOLUTION = "Resolution"

        // Auto macro
        const val EVENT_NAME_CAPTURE_AUTO_SWITCHED_TO_MACRO = "Auto.Macro"

        // Bokeh capture mode
        const val EVENT_NAME_CAPTURE_BOKEH = "Capture.Bokeh"
        const val PARAM_CAPTURE_BOKEH_FACE_BEAUTY = "Face_Beauty"
        const val PARAM_CAPTURE_BOKEH_FACE_COUNT = "Face_Count"
        const val PARAM_CAPTURE_BOKEH_FILTER = "Filter"
        const val PARAM_CAPTURE_BOKEH_FINGER = "Finger"
        const val PARAM_CAPTURE_BOKEH_WATERMARK = "Water_mark"
        const val PARAM_CAPTURE_BOKEH_ZOOM = "Zoom"

        // Auto switched to front wide camera
        const val EVENT_NAME_AUTO_SWITCHED_TO_FRONT_WIDE_CAMERA = "Auto.FrontUW"

        // Night mode
        const val EVENT_NAME_CAPTURE_NIGHT = "Capture.Night"
        const val PARAM_CAPTURE_NIGHT_SID = "SID"
        const val PARAM_CAPTURE_NIGHT_TRIPOD = "Tripod"
        const val PARAM_CAPTURE_NIGHT_ZOOM = "Zoom"

        // Macro capture mode
        const val EVENT_NAME_CAPTURE_MACRO = "Capture.Macro"
        // "Zoom_num" is a different key from the "Zoom" used by the photo, video, bokeh and night
        // events.
        const val PARAM_CAPTURE_MACRO_ZOOM_NUM = "Zoom_num"
    }

}
