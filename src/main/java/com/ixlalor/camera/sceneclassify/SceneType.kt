package com.ixlalor.camera.sceneclassify

import kotlin.jvm.JvmStatic

/**
 *  Enum scene type
 *
 */
enum class SceneType(val sceneId: Int) {
    /**
     * Scene type for blue_sky.
     */
    BLUE_SKY(42),

    /**
     * Scene type for building.
     */
    BUILDING(60),

    /**
     * Scene type for cat.
     */
    CAT(10),

    /**
     * Scene type for document.
     */
    DOCUMENT(50),

    /**
     * Scene type for dog.
     */
    DOG(11),

    /**
     * Scene type for face.
     */
    FACE(1),

    /**
     * Scene type for fireworks.
     */
    FIREWORKS(46),

    /**
     * Scene type for flower.
     */
    FLOWER(31),

    /**
     * Scene type for food.
     */
    FOOD(20),

    /**
     * Scene type for fruits.
     */
    FRUITS(22),

    /**
     * Scene type for meadow.
     */
    MEADOW(43),

    /**
     * Scene type for night.
     */
    NIGHT(44),

    /**
     * Scene type for none.
     */
    NONE(0),

    /**
     * Scene type for plants.
     */
    PLANTS(30),

    /**
     * Scene type for sand_beach.
     */
    SAND_BEACH(40),

    /**
     * Scene type for snacks.
     */
    SNACKS(21),

    /**
     * Scene type for snow.
     */
    SNOW(41),

    /**
     * Scene type for succulents.
     */
    SUCCULENTS(32),

    /**
     * Scene type for sunrise_sunset.
     */
    SUNRISE_SUNSET(45);

    /**
     * When adding a scene type, also add its id to getSceneType(), otherwise that id resolves to
     * NONE.
     */
    companion object {
        /**
         * Get SceneType by scene id.
         * @param id Scene id.
         * @return SceneType
         */
        @JvmStatic
        fun getSceneType(id: Int): SceneType {
            // This mapping must stay in step with the sceneId values given above. Any unknown id,
            // including 0, maps to NONE.
            return when (id) {
                1    -> FACE
                10   -> CAT
                11   -> DOG
                20   -> FOOD
                21   -> SNACKS
                22   -> FRUITS
                30   -> PLANTS
                31   -> FLOWER
                32   -> SUCCULENTS
                40   -> SAND_BEACH
                41   -> SNOW
                42   -> BLUE_SKY
                43   -> MEADOW
                44   -> NIGHT
                45   -> SUNRISE_SUNSET
                46   -> FIREWORKS
                50   -> DOCUMENT
                60   -> BUILDING
                else -> NONE
            }
        }
    }
}
