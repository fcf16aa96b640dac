/*
 * Builds an initializer and logs its timing and count without setting any feature keys.
 */
package com.ixlalor.camera.features

import com.ixlalor.base.Log

fun initializeSdk30Features() {
    val initializer = FeatureInitializer()
    val startTime = System.currentTimeMillis()
    Log.d("FeatureInitializer", "Take ${System.currentTimeMillis() - startTime} ms to initialize ${initializer.initializedFeatureCount} feature(s)")
}
