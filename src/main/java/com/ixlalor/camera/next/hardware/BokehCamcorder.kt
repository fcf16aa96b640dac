package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.Feature

/**
 * Camcorder interface for bokeh.
 */
interface BokehCamcorder : Camcorder {

    companion object {
        /**
         * Property for zoom ratio.
         */
        val PROP_ZOOM = PropertyKey("Zoom", Float::class.javaObjectType, BokehCamcorder::class.java, 2, 1f);

        /**
         * Separate switches for back and front cameras, each created from its own feature name.
         */
        val FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_BACK = Feature.create("BokehCamcorder.ForceUsingJpegVideoSnapshot.Back")

        val FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_FRONT = Feature.create("BokehCamcorder.ForceUsingJpegVideoSnapshot.Front")
    }


    /**
     * Check whether supports setting discrete zoom factor when preview is active (for blurless only).
     */
    @ThreadSafe
    val canSetDiscreteZoomWhenPreviewActive : Boolean

    /**
     * Check supported zoom factors (for blurless only).
     */
    val supportedDiscreteZoomFactors : List<Float>
}
