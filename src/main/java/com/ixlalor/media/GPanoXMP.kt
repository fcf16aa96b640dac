package com.ixlalor.media

/**
 * XMP properties of Google's photo sphere (GPano) schema, which panorama viewers read.
 */
object GPanoXMP {

    /**
     * Namespace of GPano schema.
     */
    const val NAMESPACE = "http://ns.google.com/photos/1.0/panorama/"

    /**
     * Prefix of GPano namespace.
     */
    const val PREFIX = "GPano"


    /**
     * Height of the image area in the full panorama, in pixels.
     */
    @JvmField
    val KEY_CROPPED_AREA_IMAGE_HEIGHT_PIXELS = XMPPropertyKey(NAMESPACE, PREFIX, "CroppedAreaImageHeightPixels")

    /**
     * Width of the image area in the full panorama, in pixels.
     */
    @JvmField
    val KEY_CROPPED_AREA_IMAGE_WIDTH_PIXELS = XMPPropertyKey(NAMESPACE, PREFIX, "CroppedAreaImageWidthPixels")

    /**
     * Left edge of the image area in the full panorama, in pixels.
     */
    @JvmField
    val KEY_CROPPED_AREA_LEFT_PIXELS = XMPPropertyKey(NAMESPACE, PREFIX, "CroppedAreaLeftPixels")

    /**
     * Top edge of the image area in the full panorama, in pixels.
     */
    @JvmField
    val KEY_CROPPED_AREA_TOP_PIXELS = XMPPropertyKey(NAMESPACE, PREFIX, "CroppedAreaTopPixels")

    /**
     * Height of the full panorama, in pixels.
     */
    @JvmField
    val KEY_FULL_PANO_HEIGHT_PIXELS = XMPPropertyKey(NAMESPACE, PREFIX, "FullPanoHeightPixels")

    /**
     * Width of the full panorama, in pixels.
     */
    @JvmField
    val KEY_FULL_PANO_WIDTH_PIXELS = XMPPropertyKey(NAMESPACE, PREFIX, "FullPanoWidthPixels")

    /**
     * Projection type, such as "equirectangular".
     */
    @JvmField
    val KEY_PROJECTION_TYPE = XMPPropertyKey(NAMESPACE, PREFIX, "ProjectionType")

    /**
     * Whether the panorama viewer is used to show the image.
     */
    @JvmField
    val KEY_USE_PANORAMA_VIEWER = XMPPropertyKey(NAMESPACE, PREFIX, "UsePanoramaViewer")
}
