package com.ixlalor.media

/**
 * XMP properties which the camera writes into its photos.
 */
object OnePlusXMP {

    /**
     * Namespace of camera properties.
     */
    const val NAMESPACE = "http://ns.ixlalor.com/camera/1.0/"

    /**
     * Prefix of camera namespace.
     */
    const val PREFIX = "OPCamera"


    /**
     * ID of capture mode which took the photo.
     */
    @JvmField
    val KEY_CAPTURE_MODE = XMPPropertyKey(NAMESPACE, PREFIX, "CaptureMode")

    /**
     * Whether bokeh was active, "True" or "False".
     */
    @JvmField
    val KEY_IS_BOKEH_ACTIVE = XMPPropertyKey(NAMESPACE, PREFIX, "IsBokehActive")

    /**
     * Whether HDR was active, "True" or "False".
     */
    @JvmField
    val KEY_IS_HDR_ACTIVE = XMPPropertyKey(NAMESPACE, PREFIX, "IsHDRActive")

    /**
     * Whether night mode was active, "True" or "False".
     */
    @JvmField
    val KEY_IS_NIGHT_MODE_ACTIVE = XMPPropertyKey(NAMESPACE, PREFIX, "IsNightModeActive")

    /**
     * Lens facing, "Back" or "Front".
     */
    @JvmField
    val KEY_LENS_FACING = XMPPropertyKey(NAMESPACE, PREFIX, "LensFacing")

    /**
     * Scene mode, such as "HDR" or "AutoHDR".
     */
    @JvmField
    val KEY_SCENE = XMPPropertyKey(NAMESPACE, PREFIX, "Scene")

    /**
     * Confidences of detected scenes, in the order of [KEY_SCENE_DETECT_RESULT_IDS].
     */
    @JvmField
    val KEY_SCENE_DETECT_RESULT_CONFIDENCES = XMPPropertyKey(NAMESPACE, PREFIX, "SceneDetectResultConfidences")

    /**
     * IDs of detected scenes.
     */
    @JvmField
    val KEY_SCENE_DETECT_RESULT_IDS = XMPPropertyKey(NAMESPACE, PREFIX, "SceneDetectResultIds")
}
