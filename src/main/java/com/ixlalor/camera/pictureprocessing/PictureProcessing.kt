/*
 * Defines the shared vocabulary for talking to a separate picture processing service. It holds
 * string names for capture modes, filter types, processing units and parameter keys, integer codes
 * for modes, suggestions, roles, results, versions and zoom features, and a helper that builds an
 * Intent naming the service. The class has a private constructor and no instance members, so
 * everything is reached through its companion object. The PARAM_ constants are keys, and judging
 * by their names several other groups are the values meant for one of them, such as
 * QUICK_SNAPSHOT_MODE_ with PARAM_QUICK_SNAPSHOT_MODE and ROLE_ with PARAM_ROLE. The only
 * executable path is buildServiceIntent, which joins the two service name constants into a
 * component.
 */
package com.ixlalor.camera.pictureprocessing

import android.content.ComponentName
import android.content.Intent

/**
 * Classes for interaction with picture processing service.
 */
@Suppress("PublicApiImplicitType")
class PictureProcessing private constructor() {

    /**
     * Every member here is a const val, which Kotlin inlines at each use site, so code compiled
     * against these values keeps the old value after a change until that code is rebuilt too.
     */
    companion object {

        /**
         * Capture mode names are exact, case-sensitive strings, including the hyphens in
         * "Slow-motion" and "Time-lapse". "Bokeh", "IrFusion" and "MonoFusion" are also the values
         * of UNIT_BOKEH, UNIT_IR_FUSION and UNIT_MONO_FUSION, so a bare string cannot tell a mode
         * from a unit.
         */
        const val CAPTURE_MODE_BOKEH = "Bokeh"
        const val CAPTURE_MODE_IRFUSION = "IrFusion"
        const val CAPTURE_MODE_MANUAL = "Manual"
        const val CAPTURE_MODE_MONO_FUSION = "MonoFusion"
        const val CAPTURE_MODE_NIGHT = "Night"
        const val CAPTURE_MODE_PANORAMA = "Panorama"
        const val CAPTURE_MODE_PHOTO = "Photo"
        const val CAPTURE_MODE_SLOW_MOTION = "Slow-motion"
        const val CAPTURE_MODE_TIME_LAPSE = "Time-lapse"
        const val CAPTURE_MODE_VIDEO = "Video"

        /**
         * Most filter names end in ".Photo" or ".Video", but "None", "Food", "Portrait" and
         * "Landscape" have no suffix, so code that splits on the dot finds no kind for them.
         * BlackWhite, NightCity, NorthCalifornia and Pop each come as a Photo and a Video pair
         * that differ only in the suffix.
         */
        const val FILTER_TYPE_NONE = "None"
        const val FILTER_TYPE_SAREK_PHOTO = "SAREK.Photo"
        const val FILTER_TYPE_LENGDIAO_PHOTO = "LENGDIAO.Photo"
        const val FILTER_TYPE_YLLAAS_PHOTO = "YLLAAS.Photo"
        const val FILTER_TYPE_VAEROY_PHOTO = "VAEROY.Photo"
        const val FILTER_TYPE_OPLUS_TEAL_ORANGE_PHOTO = "OPLUS_TEAL_ORANGE.Photo"
        const val FILTER_TYPE_OPLUS_BLACK_GOLD_PHOTO = "OPLUS_BLACK_GOLD.Photo"
        const val FILTER_TYPE_OPLUS_CYBERPUNK_PHOTO = "OPLUS_CYBERPUNK.Photo"
        const val FILTER_TYPE_OPLUS_INFRA_PHOTO = "OPLUS_INFRA.Photo"
        const val FILTER_TYPE_FOOD = "Food"
        const val FILTER_TYPE_PORTRAIT = "Portrait"
        const val FILTER_TYPE_LANDSCAPE = "Landscape"
        const val FILTER_TYPE_YUANQI_2020_PHOTO = "YUANQI_2020.Photo"
        const val FILTER_TYPE_SENLIN_2020_PHOTO = "SENLIN_2020.Photo"
        /**
         * The prefix keeps its own mixed case ("Yummy" rather than upper case), and string
         * comparison is case-sensitive, so the value has to be sent exactly as written.
         */
        const val FILTER_TYPE_YUMMY_VIDEO = "Yummy.Video"
        const val FILTER_TYPE_SWEETSNAP_PHOTO = "SweetSnap.Photo"
        const val FILTER_TYPE_INSJUNO_PHOTO = "Insjuno.Photo"
        const val FILTER_TYPE_INSVALENCIA_PHOTO = "Insvalencia.Photo"
        const val FILTER_TYPE_INSCLARE_PHOTO = "Insclare.Photo"
        const val FILTER_TYPE_BLACK_WHITE_PHOTO = "BlackWhite.Photo"
        const val FILTER_TYPE_BLACK_WHITE_VIDEO = "BlackWhite.Video"
        const val FILTER_TYPE_NIGHT_CITY_PHOTO = "NightCity.Photo"
        const val FILTER_TYPE_NIGHT_CITY_VIDEO = "NightCity.Video"
        const val FILTER_TYPE_NORTH_CALIFORNIA_PHOTO = "NorthCalifornia.Photo"
        const val FILTER_TYPE_NORTH_CALIFORNIA_VIDEO = "NorthCalifornia.Video"
        const val FILTER_TYPE_VINTAGE_VIDEO = "Vintage.Video"
        const val FILTER_TYPE_NIGHT_VIDEO = "Night.Video"
        const val FILTER_TYPE_SOFT_PHOTO = "Soft.Photo"
        const val FILTER_TYPE_MONO_PHOTO = "Mono.Photo"
        const val FILTER_TYPE_POP_PHOTO = "Pop.Photo"
        const val FILTER_TYPE_POP_VIDEO = "Pop.Video"
        const val FILTER_TYPE_INFRARED_PHOTO = "Infrared.Photo"
        const val FILTER_TYPE_FUGU_PHOTO = "FUGU.Photo"
        const val FILTER_TYPE_YOUCAM_PHOTO = "YouCam.Photo"
        const val FILTER_TYPE_BEAUTYPLUS_PHOTO = "BeautyPlus.Photo"
        const val FILTER_TYPE_FACEAPP_PHOTO = "FaceApp.Photo"
        const val FILTER_TYPE_SNAPSEED_PHOTO = "SnapSeed.Photo"
        const val FILTER_TYPE_B612_PHOTO = "B612.Photo"

        /**
         * HDR unit will be disabled.
         */
        const val HDR_MODE_OFF = 0
        /**
         * HDR will be performed automatically.
         */
        const val HDR_MODE_AUTO = 1
        /**
         * HDR will be performed always.
         */
        const val HDR_MODE_ON = 2


        /**
         * No suggestion of HDR.
         */
        const val HDR_SUGGESTION_OFF = 0
        /**
         * HDR will be performed by "HdrMode".
         */
        const val HDR_SUGGESTION_ON = 1
        /**
         * HDR suggested in low light environment.
         */
        const val HDR_SUGGESTION_ON_LOW_LIGHT = 2

        /**
         * Non multi-camera mode.
         */
        const val MULTI_CAMERA_MODE_NONE = 0
        /**
         * RTB multi-camera mode.
         */
        const val MULTI_CAMERA_MODE_RTB = 1
        /**
         * SAT multi-camera mode.
         */
        const val MULTI_CAMERA_MODE_SAT = 2

        /**
         * Parameter keys are case-sensitive strings, and each key name matches its value apart
         * from letter case and underscores. A key spelled differently by the other side will not
         * match.
         */
        const val PARAM_APS_CAMERA_VENDOR_TAGS = "ApsCameraVendorTags"
        const val PARAM_APS_SCENE_MODE = "ApsSceneMode"
        const val PARAM_AUTO_COMPLETE = "AutoComplete"
        const val PARAM_AVERAGE_GYROSCOPE_VALUE = "AverageGyroscopeValue"
        const val PARAM_BRACKET_MODE = "BracketMode"
        const val PARAM_CAMERA_CHARACTERISTICS = "CameraCharacteristics"
        const val PARAM_CAMERA_ID = "CameraID"
        const val PARAM_CAPTURE_MODE = "CaptureMode"
        const val PARAM_CAPTURE_RESULT = "CaptureResult"
        const val PARAM_CAPTURE_SESSION_TYPE = "CaptureSessionType"
        const val PARAM_CAPTURE_TIME = "CaptureTime"
        const val PARAM_CROP_REGION = "CropRegion"
        const val PARAM_DEATH_NOTIFIER = "DeathNotifier"
        const val PARAM_ESTIMATED_TOTAL_EXPOSURE_TIME = "EstimatedTotalExposureTime"
        const val PARAM_EXPOSURE_COMPENSATION_STEP_LIST = "ExposureCompensationStepList"
        const val PARAM_FILTER_TYPE = "FilterType"
        const val PARAM_FRAME_COUNT = "FrameCount"
        const val PARAM_HDR_MODE = "HdrMode"
        const val PARAM_HDR_SUGGESTION = "HdrSuggestion"
        const val PARAM_INPUT_FORMAT = "InputFormat"
        const val PARAM_INPUT_FRAME_SIZE = "InputFrameSize" // Primary frame size
        const val PARAM_IS_ANTI_BANDING_SUGGESTED = "IsAntiBandingSuggested"
        const val PARAM_IS_BLURLESS_SUGGESTED = "IsBlurlessSuggested"
        const val PARAM_IS_DEFLICKER_SUGGESTED = "IsDeflickerSuggested"
        const val PARAM_IS_JPEG_UPSCALE_SUGGESTED = "IsJpegUpscaleSuggested"
        const val PARAM_IS_MFNR_SUGGESTED = "IsMfnrSuggested"
        const val PARAM_IS_FACE_SUPER_RESOLUTION_SUGGESTED = "IsFaceSuperResolutionSuggested"
        const val PARAM_IS_FULL_SIZE_PICTURE_SUGGESTED = "IsFullSizePictureSuggested"
        const val PARAM_IS_QCFA_SUGGESTED = "IsQcfaSuggested"
        const val PARAM_IS_SEE_IN_DARK_ENABLED = "IsSeeInDarkEnabled"
        const val PARAM_IS_SERVICE_MODE = "IsServiceMode"
        const val PARAM_IS_SUPER_CLEAR_SUGGESTED = "IsSuperClearSuggested"
        const val PARAM_IS_SUPER_RESOLUTION_SUGGESTED = "IsSuperResolutionSuggested"
        const val PARAM_IS_TRIPOD_MODE_ENABLED = "IsTripodModeEnabled"
        const val PARAM_IS_VIVID_EFFECT_SUGGESTED = "IsVividEffectSuggested"
        const val PARAM_IS_ZSL_REQUIRED = "IsZslRequired"
        const val PARAM_LOCATION = "Location"
        const val PARAM_MULTI_CAMERA_MODE = "MultiCameraMode"
        const val PARAM_OBJECT_DETECTION_ID_LIST = "ObjectDetectionIdList"
        const val PARAM_OBJECT_DETECTION_ROI_LIST = "ObjectDetectionRoiList"
        const val PARAM_OPERATION_MODE = "OperationMode"
        const val PARAM_ORIENTATION = "Orientation"
        const val PARAM_OUTPUT_FORMAT = "OutputFormat"
        const val PARAM_PARENT_PICTURE_PROCESSING = "ParentPictureProcessing"
        const val PARAM_PHYSICAL_CAMERA_ID = "PhysicalCameraID"
        const val PARAM_PICTURE_PROCESSING_UNIT_LIST = "PictureProcessingUnitList"
        const val PARAM_QUICK_SNAPSHOT_MODE = "QuickSnapshotMode"
        const val PARAM_QUICK_SNAPSHOT_ROI_LIST = "QuickSnapshotRoiList"
        const val PARAM_ROLE = "Role"
        const val PARAM_SCENE_DETECTION_CONFIDENCE_LIST = "SceneDetectionConfidenceList"
        const val PARAM_SCENE_DETECTION_ID_LIST = "SceneDetectionIdList"
        /**
         * Together with PARAM_INPUT_FRAME_SIZE (primary) and PARAM_TERTIARY_INPUT_FRAME_SIZE, this
         * gives one frame size key for each of the three ROLE_ names.
         */
        const val PARAM_SECONDARY_INPUT_FRAME_SIZE = "SecondaryInputFrameSize"
        const val PARAM_SUPER_NIGHT_SUGGESTION = "SuperNightSuggestion"
        const val PARAM_TERTIARY_INPUT_FRAME_SIZE = "TertiaryInputFrameSize"
        const val PARAM_WATERMARK_BOUNDS_LIST = "WatermarkBoundsList"
        const val PARAM_WATERMARK_ID_LIST = "WatermarkIdLIST"
        const val PARAM_WATERMARK_PICTURE_SIZE_LIST = "WatermarkPictureSizeList"
        const val PARAM_ZOOM = "Zoom"
        const val PARAM_ZOOM_FEATURE = "ZoomFeature"

        /**
         * These use the same 0/1/2 numbering for off, auto and on as the HDR mode constants, so an
         * int alone does not show which setting it belongs to.
         */
        const val QUICK_SNAPSHOT_MODE_OFF = 0
        const val QUICK_SNAPSHOT_MODE_AUTO = 1
        const val QUICK_SNAPSHOT_MODE_ON = 2

        /**
         * Only RESULT_FAILED is negative, so a sign test separates it from the other two.
         * RESULT_CANCELLED is nonzero but is not a failure, so a plain nonzero test would count a
         * cancellation as an error.
         */
        const val RESULT_FAILED = -1
        const val RESULT_SUCCEEDED = 0
        const val RESULT_CANCELLED = 1

        /**
         * SERVICE_CLASS_NAME is built from this value by a string template, which is allowed
         * because both are const. Changing the package here also moves the class name, giving
         * "com.ixlalor.camera.pictureprocessing.PictureProcessingService" with the current value.
         */
        const val SERVICE_PACKAGE_NAME = "com.ixlalor.camera.pictureprocessing"
        const val SERVICE_CLASS_NAME = "$SERVICE_PACKAGE_NAME.PictureProcessingService"

        /**
         * OFF is zero and the four kinds of suggestion take 1 to 4, so a check for nonzero means
         * some suggestion is present.
         */
        const val SUPER_NIGHT_SUGGESTION_OFF = 0
        const val SUPER_NIGHT_SUGGESTION_FACE = 1
        const val SUPER_NIGHT_SUGGESTION_HANDHELD = 2
        const val SUPER_NIGHT_SUGGESTION_TRIPOD = 3
        const val SUPER_NIGHT_SUGGESTION_SID = 4

        /**
         * The roles are numbered contiguously from zero, primary through tertiary, in the same
         * order as the primary, secondary and tertiary frame size keys.
         */
        const val ROLE_PRIMARY = 0
        const val ROLE_SECONDARY = 1
        const val ROLE_TERTIARY = 2

        /**
         * Unit names are exact, case-sensitive strings. "HDR" and "LowLightHDR" keep the
         * upper-case HDR, unlike the mixed case of the other names.
         */
        const val UNIT_ANTI_BANDING = "AntiBanding"
        const val UNIT_BLURLESS = "Blurless"
        const val UNIT_BOKEH = "Bokeh"
        const val UNIT_CAPTURE_PARAMS_DECISION = "CaptureParamsDecision"
        const val UNIT_DEFLICKER = "Deflicker"
        const val UNIT_DISTORTION_CORRECTION = "DistortionCorrection"
        const val UNIT_FACE_BEAUTY = "FaceBeauty"
        const val UNIT_FACE_SUPER_RESOLUTION = "FaceSuperResolution"
        const val UNIT_FILTER = "Filter"
        const val UNIT_HDR = "HDR"
        const val UNIT_IR_FUSION = "IrFusion"
        const val UNIT_LEGACY = "Legacy"
        const val UNIT_LOW_LIGHT_HDR = "LowLightHDR"
        const val UNIT_MONO_FUSION = "MonoFusion"
        const val UNIT_PICTURE_MIRROR = "PictureMirror"
        const val UNIT_SUPER_CLEAR = "SuperClear"
        const val UNIT_SUPER_NIGHT = "SuperNight"
        const val UNIT_SUPER_PORTRAIT = "SuperPortrait"
        const val UNIT_SUPER_RESOLUTION = "SuperResolution"
        const val UNIT_VIVID_EFFECT = "VividEffect"
        const val UNIT_WATERMARK = "Watermark"

        /**
         * VERSION_UNKNOWN is the only negative value, while the known versions count up from zero
         * with legacy first, so comparing a version against VERSION_LEGACY also sorts out the
         * unknown case.
         */
        const val VERSION_LEGACY = 0
        const val VERSION_1 = 1
        const val VERSION_UNKNOWN = -1

        /**
         * NONE is zero and each named feature takes one of the values 1 to 4, so any nonzero value
         * selects a feature.
         */
        const val ZOOM_FEATURE_NONE = 0
        const val ZOOM_FEATURE_HDR = 1
        const val ZOOM_FEATURE_FUSION = 2
        const val ZOOM_FEATURE_SR = 3
        const val ZOOM_FEATURE_IZOOM = 4


        /**
         * Build intent which can be used to start picture processing service.
         */
        fun buildServiceIntent(): Intent {
            // A new Intent is returned on every call, so a caller can add extras or flags to it
            // without affecting other callers. The intent carries only a component and no action,
            // so Android sends it to exactly that service class and no other.
            return Intent().apply {
                // ComponentName needs the package and the fully qualified class name, which is why
                // SERVICE_CLASS_NAME repeats the package instead of using a relative
                // ".PictureProcessingService" form.
                component = ComponentName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME)
            }
        }
    }
}
