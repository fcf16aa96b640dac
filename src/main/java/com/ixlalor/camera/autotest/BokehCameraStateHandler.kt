/*
 * Exposes zoom and face beauty settings of the current bokeh camera to the automation test
 * service, keyed by the strings in Keys. The calls are split by value type: Float for zoom, Int
 * for the beauty level and String for the lists of allowed values. Each call looks up the camera
 * again through findTargetCamera, so results follow whatever camera the activity currently holds.
 * Any key not handled here returns NONE, and FAILED means no bokeh camera was available.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.zoom

internal class BokehCameraStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler
{
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // Kept for setState(Float), which needs the activity to suspend preview while it changes
        // zoom.
        this.cameraActivity = this.autoTestService.cameraActivity
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
        return when(key) {
            Keys.DIGITAL_ZOOM_IN_BOKEH -> this.findTargetCamera(BokehCamera::class.java)?.let {
                result.set(it.zoom)
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            else -> OperationResult.NONE
        }
    }


    @AccessOnDependencyThread
    override fun setState(key: String, value: Float): OperationResult {
        return when (key) {
            Keys.DIGITAL_ZOOM_IN_BOKEH -> this.findTargetCamera(BokehCamera::class.java)?.let {
                // The zoom change runs inside suspendCameraPreview. SUCCEEDED is returned once a
                // bokeh camera is found, whatever the block itself returns.
                this.cameraActivity?.suspendCameraPreview {
                    it.zoom = value
                    OperationResult.SUCCEEDED
                }
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            else -> OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult {
        return when (key) {
            Keys.FACE_BEAUTY_VALUE_IN_BOKEH -> this.findTargetCamera(BokehCamera::class.java)?.let {
                // Reports the numeric level of the current beauty step.
                result.set(it.faceBeautyStep.level)
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            else -> OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Int): OperationResult {
        return when (key) {
            Keys.FACE_BEAUTY_VALUE_IN_BOKEH -> this.findTargetCamera(BokehCamera::class.java)?.let {
                // The value is wrapped as BeautyLevel with no range check here.
                // AVAILABLE_FACE_BEAUTY_VALUES_IN_BOKEH lists the levels a caller can pick from.
                it.faceBeautyStep = BokehCamera.BeautyLevel(value)
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            else -> OperationResult.NONE
        }
    }


    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        return when (key) {
            Keys.AVAILABLE_ZOOM_VALUES_IN_BOKEH -> this.findTargetCamera(BokehCamera::class.java)?.let {
                result.set(StringBuilder().apply {
                    // Joins the factors with ';' and no trailing separator, writing each one as a
                    // float. For factors 1 and 2 the result is "1.0;2.0".
                    it.supportedDiscreteZoomFactors.forEach { value ->
                        if (this.isNotEmpty()) {
                            append(';')
                        }
                        this.append(value.toFloat())
                    }
                }.toString())
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            Keys.AVAILABLE_FACE_BEAUTY_VALUES_IN_BOKEH -> this.findTargetCamera(BokehCamera::class.java)?.let {
                result.set(StringBuilder().apply {
                    // Lists every level from 0 through the maximum, so a maximum of 3 gives
                    // "0;1;2;3". A negative maximum yields an empty string, still with SUCCEEDED.
                    it.maxFaceBeautyStep.level.takeIf { it >= 0 }?.let {
                        for (value in 0..it) {
                            if (this.isNotEmpty()) {
                                append(';')
                            }
                            this.append(value)
                        }
                    }
                }.toString())
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            else -> OperationResult.NONE
        }
    }

    object Keys {
        // Available face beauty values
        const val AVAILABLE_FACE_BEAUTY_VALUES_IN_BOKEH: String = "AvailableFaceBeautyValuesInBokeh"
        // Available Zoom values
        const val AVAILABLE_ZOOM_VALUES_IN_BOKEH: String = "AvailableZoomValuesInBokeh"
        // Digital Zoom key
        const val DIGITAL_ZOOM_IN_BOKEH: String = "DigitalZoomInBokeh"
        // Face beauty value
        const val FACE_BEAUTY_VALUE_IN_BOKEH: String = "FaceBeautyValueInBokeh"
    }
}
