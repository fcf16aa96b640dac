package com.ixlalor.camera.next.hardware

import android.graphics.PointF
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.util.Feature

interface ObjectTrackingCamera : SimpleFeatureCamera {

    /**
     * Shares the name PROP_OBJECTS with ObjectDetectionCamera but holds plain NormalizedROI values
     * under the key "objects".
     */
    companion object {
        /**
         * Property for available objects.
         * Default value is empty list.
         * Dependency thread is driver thread.
         * Owner is [Camera].
         */
        val PROP_OBJECTS = PropertyKey.createAdvanced("objects", ObjectTrackingCamera::class.java, emptyList<NormalizedROI>())

        /**
         * Property for if ever tracked object or not
         * Default value is False.
         * Dependency thread is driver thread.
         * Owner is [Camera].
         */
        val PROP_IS_TRACKING = PropertyKey.createAdvanced("isTracking", ObjectTrackingCamera::class.java, false)

        /**
         * Property for current target coordinate.
         * Default value is invalid coordinate.
         * Dependency thread is driver thread.
         * Owner is [Camera].
         */
        val PROP_TARGET_COORDINATE = PropertyKey.createAdvanced("targetCoordinate", ObjectTrackingCamera::class.java, PointF(- 2f, - 2f), 2)

        val FEATURE_IS_ENABLED = Feature.create("ObjectTracking.IsEnabled")
        val FEATURE_SMOOTH_RESULT = Feature.create("ObjectTracking.SmoothResult")
        val FEATURE_WITH_BIAS = Feature.create("ObjectTracking.WithBias")
        val FEATURE_DUMP_FRAME = Feature.create("Dump.ObjectTracking.Frame")
        val FEATURE_DUMP_DEBUG_LOG = Feature.create("Dump.ObjectTracking.DebugLog")
    }
}


/**
 * Setting this property is meant only for the driver (dependency) thread, which owns it.
 */
@AccessOnDependencyThread
var ObjectTrackingCamera.isTracking: Boolean
    get() = this[ObjectTrackingCamera.PROP_IS_TRACKING]
    set(value) {
        this.set(ObjectTrackingCamera.PROP_IS_TRACKING, value)
    }


/**
 * The PointF is passed to the property as given, so avoid changing an instance after setting it.
 */
@AccessOnDependencyThread
var ObjectTrackingCamera.targetCoordinate: PointF
    get() = this[ObjectTrackingCamera.PROP_TARGET_COORDINATE]
    set(value) {
        this.set(ObjectTrackingCamera.PROP_TARGET_COORDINATE, value)
    }
