package com.ixlalor.camera.next.hardware

import android.graphics.PointF

import com.ixlalor.base.PropertyKey

/**
 * Document scanning camera.
 */
interface DocumentScanningCamera : SimpleFeatureCamera {

    /**
     * Detection result.
     * @property vertices Vertices of detected document.
     */
    class DetectionResult internal constructor(val vertices: List<PointF>)

    /**
     * Property keys are declared here so every implementation shares one key; the unchecked cast
     * is needed because a generic List class cannot be named directly, and the default is an empty
     * list.
     */
    companion object {

        /**
         * Property for detection results.
         */
        @Suppress("UNCHECKED_CAST")
        val PROP_DETECTION_RESULTS: PropertyKey<List<DetectionResult>> = PropertyKey("DetectionResults", List::class.java as Class<List<DetectionResult>>, DocumentScanningCamera::class.java, emptyList<DetectionResult>())
    }
}
