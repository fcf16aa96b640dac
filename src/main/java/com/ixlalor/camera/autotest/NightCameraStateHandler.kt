/*
 * Exposes the night camera's digital zoom to auto-tests. The current zoom can be read and written
 * as a Float, and the supported discrete zoom factors can be read as a ';'-separated string. Each
 * call finds the target NightCamera again, returns FAILED if there is none and NONE for keys it
 * does not handle. The two getState overloads are chosen by result type, and each handles a
 * different key.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.zoom

/**
 * System state handler for night camera.
 */
class NightCameraStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {


    // Get state.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
        // Only "DigitalZoomInNight" is served on the Float overload, and defaultValue is not used.
        when (key) {
            "DigitalZoomInNight" -> {
                // get camera
                val camera = findTargetCamera(NightCamera::class.java) ?: return OperationResult.FAILED
                // get value
                result.set(camera.zoom)
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }


    // Get state.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        when (key) {
            "AvailableZoomValuesInNight" -> {
                // get camera
                val camera = findTargetCamera(NightCamera::class.java) ?: return OperationResult.FAILED
                // get value
                val builder = StringBuilder()
                // Each factor is converted to Float before it is appended, so factors 1 and 2 give
                // "1.0;2.0", and an empty list gives an empty string.
                camera.supportedDiscreteZoomFactors.forEach { zoomFactor ->
                    if (builder.isNotEmpty())
                        builder.append(';')
                    builder.append(zoomFactor.toFloat());
                }
                result.set(builder.toString())
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }


    // Set state.
    @AccessOnDependencyThread
    override fun setState(key: String, value: Float): OperationResult {
        // check key
        when (key) {
            "DigitalZoomInNight" -> {}
            else -> return OperationResult.NONE
        }
        // get camera
        val camera = findTargetCamera(NightCamera::class.java) ?: return OperationResult.FAILED
        // set value
        camera.zoom = value
        // The value is written as given, with no check here against supportedDiscreteZoomFactors.
        return OperationResult.SUCCEEDED
    }
}
