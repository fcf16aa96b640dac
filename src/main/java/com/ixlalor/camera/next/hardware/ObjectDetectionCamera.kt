package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.Feature

interface ObjectDetectionCamera : SimpleFeatureCamera {
    /**
     * Object type enumeration.
     * @property id Unique ID of Object type.
     */
    enum class ObjectType(val id: Int) {
        /**
         * Building.
         */
        BUILDING(2),
        /**
         * Chart.
         */
        CHART(7),
        /**
         * Cat
         */
        CAT(4),
        /**
         * Dog.
         */
        DOG(5),
        /**
         * None.
         */
        NONE(0),
        /**
         * Plant.
         */
        PLANTS(6),
        /**
         * screen.
         */
        SCREEN(3),
        /**
         * Sky.
         */
        SKY(1);

        /**
         * fromId never throws: any ID with no matching enum constant maps to NONE.
         */
        companion object {
            /**
             * Get Object type for specific ID.
             * @param id Object type ID.
             * @return Object type.
             */
            fun fromId(id: Int) : ObjectType = values().find { type -> type.id == id } ?: NONE
        }
    }


    /**
     * Class for object information,including its Type and region  as <em>normalized</em> value.
     * @property type Object type.
     * @property roi Region of Interest.
     */
    class Object(val type : ObjectType, val roi: NormalizedROI) {
        /**
         * NONE uses NaN coordinates, and since NaN never equals itself, checks on its ROI values
         * will not match real regions.
         */
        companion object {
            /**
             * None object.
             */
            @JvmField
            val NONE = Object(ObjectType.NONE, NormalizedROI(Float.NaN, Float.NaN, Float.NaN, Float.NaN))
        }

        /**
         * Prints as, for example, "Object : CAT=" followed by the ROI's own string form.
         */
        override fun toString(): String = "Object : $type=$roi"
    }

    /**
     * PROP_OBJECTS starts as an empty list, so readers see no objects until the driver publishes
     * some.
     */
    companion object {
        /**
         * Contains all available Object list.
         * Default value is empty.
         * Owner is driver.
         */
        val PROP_OBJECTS = PropertyKey.createAdvanced<List<Object>>("Objects", ObjectDetectionCamera::class.java, emptyList())
        val FEATURE_OBJECT_DETECTION_COUNTS = Feature.create("ObjectDetectionCamera.ObjectDetectionCounts")
        val FEATURE_IS_OBJECT_DETECTION_ENABLED = Feature.create("ObjectDetectionCamera.IsObjectDetectionEnabled")
    }
}


/**
 * The read goes straight to the property store and holds no state of its own.
 */
@ThreadSafe
val ObjectDetectionCamera.objects: List<ObjectDetectionCamera.Object>
    get() = this[ObjectDetectionCamera.PROP_OBJECTS]
