/*
 * Declares the contract for a camera that applies a named color or beauty filter at an adjustable
 * strength. A filter is identified by its string id and reports its own maximum strength, while
 * the camera reports which filters it supports. The current filter and strength are held as
 * properties keyed by the two property keys below, so reads and writes go through the camera's
 * property get and set.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Filter camera.
 */
interface FilterCamera: SimpleFeatureCamera {
    /**
     * Filter.
     */
    interface Filter {
        /**
         * EMPTY is one shared object without an equals override, so the isEmpty check matches only
         * this instance, and another Filter whose id is "Empty" is not treated as empty.
         */
        companion object {
            // Empty filter.
            const val ID_EMPTY = "Empty"

            /**
             * Empty filter.
             */
            val EMPTY: Filter = object : Filter {
                override val id: String = ID_EMPTY
                // A zero maximum means the empty filter has no strength range to adjust.
                override val maxStrength: Int = 0
                // Returning the id makes the empty filter print as "Empty".
                override fun toString(): String = id
            }


            /**
             * These ids are plain strings, and findFilter matches them against the id of each
             * supported filter.
             */
            const val ID_FACEAPP = "FaceApp"
            const val ID_SWEETSNAP = "SweetSnap"
            const val ID_SNAPSEED = "SnapSeed"
            const val ID_YOUCAM = "YouCam"
            const val ID_B612 = "B612"
            const val ID_BEAUTYPLUS = "BeautyPlus"
            const val ID_PORTRAIT = "Portrait"
            const val ID_LANDSCAPE = "Landscape"
            const val ID_FUGU = "FUGU"
            const val ID_YUANQI_2020 = "YUANQI_2020"
            const val ID_SENLIN_2020 = "SENLIN_2020"

            const val ID_BLACK_WHITE = "BlackWhite"
            const val ID_NORTH_CALIFORNIA = "NorthCalifornia"
            const val ID_SAREK = "Sarek"
            const val ID_NIGHT_CITY = "NightCity"
            const val ID_LENGDIAO = "LENGDIAO"

            const val ID_VAEROY = "Vaeroy"
            const val ID_YLLAAS = "Yllaas"
            const val ID_INFRARED = "Infrared"
            const val ID_VINTAGE = "Vintage"

            const val ID_SOFT = "Soft"
            const val ID_FOOD = "Food"
            const val ID_POP = "Pop"
            const val ID_INSCLARE = "Insclare"
            const val ID_NIGHT = "Night"
            const val ID_YUMMY = "Yummy"
            const val ID_INSVALENCIA = "Insvalencia"
            const val ID_INSJUNO = "Insjuno"

            const val ID_OPLUS_INFRA = "OPLUS_INFRA"
            const val ID_OPLUS_TEAL_ORANGE = "OPLUS_TEAL_ORANGE"
            const val ID_OPLUS_BLACK_GOLD = "OPLUS_BLACK_GOLD"
            const val ID_OPLUS_CYBERPUNK = "OPLUS_CYBERPUNK"
        }

        /**
         * Get identifier of filter.
         */
        val id: String

        /**
         * Get maximum strength.
         */
        val maxStrength: Int
    }

    /**
     * With these defaults, a camera where neither property has been set reads as the empty filter
     * at strength 0.
     */
    companion object {
        /**
         * Current filter.
         */
        val PROP_FILTER = PropertyKey("Filter", Filter::class.java, FilterCamera::class.java, 2, Filter.EMPTY)

        /**
         * Current filter strength.
         */
        val PROP_STRENGTH = PropertyKey("Strength", Int::class.javaObjectType, FilterCamera::class.java, 2, 0)
    }

    /**
     * Get supported filters.
     */
    @ThreadSafe
    val supportedFilters: Set<Filter>
}
