/*
 * Wraps Feature.create(name).set(value) in typed set operators, so a batch lambda can write either
 * it.set(name, value) or it[name] = value. initializeFeatures builds a fresh FeatureInitializer
 * for each batch, runs the lambda, and then logs the elapsed wall-clock milliseconds and the call
 * count.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log
import com.ixlalor.util.Feature

/**
 * Helper class to initialize features.
 */
class FeatureInitializer {

    /**
     * Get number of initialized feature(s).
     */
    var initializedFeatureCount = 0
        /**
         * Only the set operators raise this count, by one per call, so it counts calls rather than
         * distinct names; setting the same name twice adds 2.
         */
        private set

    /**
     * Initialize feature.
     */
    operator fun set(name: String, value: Boolean) {
        Feature.create(name).set(value)
        ++initializedFeatureCount
    }

    /**
     * Initialize feature.
     */
    operator fun set(name: String, value: Double) {
        Feature.create(name).set(value)
        ++initializedFeatureCount
    }

    /**
     * Initialize feature.
     */
    operator fun set(name: String, value: Float) {
        Feature.create(name).set(value)
        ++initializedFeatureCount
    }

    /**
     * Initialize feature.
     */
    operator fun set(name: String, value: Int) {
        Feature.create(name).set(value)
        ++initializedFeatureCount
    }

    /**
     * Initialize feature.
     */
    operator fun set(name: String, value: Long) {
        Feature.create(name).set(value)
        ++initializedFeatureCount
    }

    /**
     * Initialize feature.
     */
    operator fun set(name: String, value: CharSequence) {
        Feature.create(name).set(value)
        ++initializedFeatureCount
    }

    /**
     * Initialize feature.
     */
    operator fun set(name: String, value: Any?) {
        // Kotlin picks the most specific overload, so this one catches only other types, such as a
        // Short or a null literal. A non-null value is stored as its toString text, and null
        // stores nothing but is still counted.
        if (value != null)
            Feature.create(name).set(value.toString() as CharSequence)
        ++initializedFeatureCount
    }
}


/**
 * Initialize features.
 */
internal inline fun initializeFeatures(action: (FeatureInitializer)->Unit) {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    // Because the function is inline, the lambda runs directly between the two timestamps; if it
    // throws, the log line is skipped.
    action(initializer)
    val endTime = System.currentTimeMillis()
    Log.d("FeatureInitializer", "Take ${endTime - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
