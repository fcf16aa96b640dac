/*
 * Declares the keys for a camera that can detect lens stains: features for enabling detection,
 * dumping results and simulating a detected stain, plus a Boolean property reporting detection.
 */
package com.ixlalor.camera.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.util.Feature

interface LensStainDetectionCamera : SimpleFeatureCamera {

    /**
     * The stain property defaults to false, so no stain is reported unless a value is set.
     */
    companion object {

		/**
		 * Type: (Boolean)
		 */
		val FEATURE_DUMP_RESULT = Feature.create("Dump.LensStainDetection.Result")

		/**
		 * Type: Boolean
		 */
		val FEATURE_IS_ENABLED = Feature.create("LensStainDetection.IsEnabled")
		
        /**
         * Type: Boolean (default: false)
         */
        val PROP_IS_STAIN_DETECTED = PropertyKey<Boolean>("IsStainDetected", Boolean::class.javaObjectType, LensStainDetectionCamera::class.java, false)

		/**
		 * Type: Boolean
		 */
		val FEATURE_SIMULATE_STAIN_DETECTED = Feature.create("Simulation.LensStainDetection.StainDetected")
    }
}
