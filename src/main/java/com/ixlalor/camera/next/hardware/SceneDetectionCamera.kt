package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.isCloseTo
import com.ixlalor.util.Feature

/**
 * Camera to detect full scene in camera.
 */
interface SceneDetectionCamera : SimpleFeatureCamera {

    /**
     * PROP_SCENES defaults to an empty list, so readers see no scenes before the first detection
     * result.
     */
    companion object {
        /**
         * Feature ID to specify starting delay of scene detection.
         */
        val FEATURE_STARTING_DELAY = Feature.create("SceneDetectionCamera.StartingDelay")

        /**
         * Feature ID to indicate whether to use FPP for scene detection or not.
         */
        val FEATURE_USE_FPP = Feature.create("SceneDetectionCamera.UseFpp")

        /**
         * Readable [List] property to get detected scene list.
         */
        val PROP_SCENES: PropertyKey<List<Scene>> = PropertyKey("Scenes", List::class.java as Class<List<Scene>>, SceneDetectionCamera::class.java, emptyList<Scene>())
    }

    /**
     * Scene type.
     */
    enum class SceneType(val id: Int) {
        /** Bird */
        BIRD(904),
        /** Blue sky */
        BLUE_SKY(42),
        /** Building */
        BUILDING(60),
        /** Cat */
        CAT(10),
        /** Cloudy */
        CLOUDY(902),
        /** Concert */
        CONCERT(64),
        /** Document */
        DOCUMENT(50),
        /** Dog */
        DOG(11),
        /** Face */
        FACE(1),
        /** Fireworks */
        FIREWORKS(46),
        /** Flower */
        FLOWER(31),
        /** Flower sea */
        FLOWER_SEA(914),
        /** Food */
        FOOD(20),
        /** Fruits */
        FRUITS(22),
        /** Indoor */
        INDOOR(61),
        /** Infant */
        INFANT(906),
        /** Image charts */
        IMAGE_CHARTS(51),
        /** Landscape */
        LANDSCAPE(901),
        /** Meadow */
        MEADOW(43),
        /** Moire */
        MOIRE(905),
        /** Night mode */
        NIGHT(44),
        /** None */
        NONE(0),
        /** Outdoor */
        OUTDOOR(62),
        /** Overcast */
        OVERCAST(903),
        /** Plants */
        PLANTS(30),
        /** Sand beach */
        SAND_BEACH(40),
        /** Screen */
        SCREEN(52),
        /** Screen long distance */
        SCREEN_LONG_DISTANCE(915),
        /** Silhouette */
        SILHOUETTE(47),
        /** Single portrait */
        SINGLE_PORTRAIT(900),
        /** Snacks */
        SNACKS(21),
        /** Snow */
        SNOW(41),
        /** Stage */
        STAGE(63),
        /** Succulents */
        SUCCULENTS(32),
        /** Sunrise/Sunset */
        SUNRISE_SUNSET(45);

        /**
         * Several enum IDs sit at 900 and above, separate from the small base IDs, so the IDs are
         * not a dense range and lookup has to compare each one.
         */
        companion object {
            /**
             * Get [SceneType] instance which corresponding to given ID.
             */
            fun fromId(id: Int): SceneType {
                // This is a linear scan over every constant on each call, which is fine for about
                // forty entries.
                for (sceneType in values()) {
                    if (sceneType.id == id)
                        return sceneType
                }
                // An ID that no constant matches maps to NONE rather than throwing, so callers
                // cannot tell an unknown ID from an actual ID 0.
                return NONE
            }
        }
    }

    /**
     * Scene info.
     */
    class Scene(val type: SceneType, val confidence: Float) {

        companion object {
            /** Unknown scene */
            @JvmField
            val NONE = Scene(SceneType.NONE, 0f)
        }

        /**
         * Two scenes are equal when their types match and their confidences differ by no more than
         * 0.001. For example, 0.5000 and 0.5008 compare equal.
         */
        override fun equals(other: Any?): Boolean {
            // This check also rejects null, so a.equals(null) is false.
            if (other !is Scene)
                return false
            return type == other.type
                    && confidence.isCloseTo(other.confidence, 0.001f)
        }

        override fun toString(): String {
            return "Scene : $type=$confidence"
        }
    }
}
