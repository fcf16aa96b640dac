/*
 * Answers auto-test state reads and writes for exposure by key: compensation and ISO travel as
 * Int, exposure time as Long, and the lists of supported values as ';'-joined Strings. The numeric
 * keys go straight to the ExposureControlCamera returned by findTargetCamera and give NONE when
 * there is none. The list keys read from the Manual capture mode held in manualCaptureMode, which
 * onCaptureUILayoutReady fills and onStopped clears, so they return FAILED outside that window. In
 * the overloads handled here, unknown keys give NONE, no defaultValue argument is read, and result
 * is written only on SUCCEEDED.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.findCaptureMode
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.requestedExposureTime
import com.ixlalor.camera.next.hardware.sensitivity
import com.ixlalor.camera.next.hardware.requestedSensitivity
import com.ixlalor.camera.ui.ManualCaptureControlPanel.ControlMode

/**
 * Handler which used to process some camera service requests.
 *
 * @param autoTestService Associated [AutoTestService]. Should not be null.
 * @constructor Create AutoTestService handler which used to process some camera service requests
 * that related to exposure.
 */
internal class ExposureControllerStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    /** Current manual capture mode */
    private var manualCaptureMode : ManualCaptureMode? = null

    /**
     * Boolean and Float keys are not handled by this class; this override and the other one-line
     * ones below only forward to the base class.
     */
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>)
            = super.getState(key, defaultValue, result)

    @AccessOnDependencyThread
    override fun getKeyOperationState(key: String, result: Ref<Int>)
            = super.getKeyOperationState(key, result)

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>)
            = super.getState(key, defaultValue, result)

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult {
        when (key) {
            "ExposureCompensation" -> {
                // The camera is looked up again on every call rather than kept in a field.
                val camera = findTargetCamera(ExposureControlCamera::class.java)
                return if (camera != null) {
                    result.set(camera.exposureCompensation)
                    OperationResult.SUCCEEDED
                } else
                    OperationResult.NONE
            }
            "Iso" -> {
                val camera = findTargetCamera(ExposureControlCamera::class.java)
                return if (camera != null) {
                    // The getter reports sensitivity, while setState writes requestedSensitivity,
                    // which is a different property.
                    result.set(camera.sensitivity)
                    OperationResult.SUCCEEDED
                } else
                    OperationResult.NONE
            }
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Long, result: Ref<Long>): OperationResult {
        when (key) {
            "ExposureTime" -> {
                // This reads requestedExposureTime, the same property that setState(String, Long)
                // writes for this key.
                val camera = findTargetCamera(ExposureControlCamera::class.java)
                return if (camera != null) {
                    result.set(camera.requestedExposureTime)
                    OperationResult.SUCCEEDED
                } else
                    OperationResult.NONE
            }
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        when(key) {
            // Supported values of the manual control modes
            "AvailableExposureTimes" -> {
                // Each list key maps to one ControlMode, and getSupportedValues builds the joined
                // text.
                return getSupportedValues(ControlMode.EXPOSURE_TIME, result)
            }
            "AvailableExposureCompensations" -> {
                return getSupportedValues(ControlMode.EXPOSURE_COMPENSATION, result)
            }
            "AvailableIsoValues" -> {
                return getSupportedValues(ControlMode.SENSITIVITY, result)
            }
        }
        return OperationResult.NONE
    }

    /** Puts the values supported by the given [controlMode] into [result], separated by ';'.
     * @param controlMode The [ControlMode] to get supported values for.
     * @param result Receives the supported values.
     * @return The current operation result.
     */
    @AccessOnDependencyThread
    fun getSupportedValues(controlMode : ControlMode, result : Ref<String>) : OperationResult {
        // The result is FAILED when no Manual mode is held, that is, before onCaptureUILayoutReady
        // has found one or after onStopped. The return inside run exits getSupportedValues
        // directly.
        return manualCaptureMode?.run {
            val builder = StringBuilder()
            val values = getControlModeSupportedValues(controlMode)
            // If the mode gives a null list, the result is FAILED and result is left untouched.
            return if (values != null) {
                values.forEach {
                    // A separator is written before every value except the first, so the values
                    // 100, 200 and 400 give "100;200;400", and an empty list gives an empty string
                    // with SUCCEEDED.
                    if (builder.isNotEmpty()) {
                        builder.append(';')
                    }
                    builder.append(it)
                }
                result.set(builder.toString())
                OperationResult.SUCCEEDED
            } else
                OperationResult.FAILED
        } ?: OperationResult.FAILED
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // The cast is safe, so if the activity, the CaptureModeManager or the "Manual" mode is
        // missing, this assignment leaves the field null.
        manualCaptureMode = autoTestService.cameraActivity?.run {
            findComponent(CaptureModeManager::class.java)
        }?.run {
            findCaptureMode("Manual")
        } as? ManualCaptureMode
    }

    @AccessOnDependencyThread
    override fun onStopped() {
        // Clearing the field makes the Available* keys return FAILED until the next layout-ready
        // callback fills it again.
        manualCaptureMode = null
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Float) = super.setState(key, value)

    @AccessOnDependencyThread
    override fun setState(key: String, value: Int): OperationResult {
        when (key) {
            "ExposureCompensation" -> {
                val camera = findTargetCamera(ExposureControlCamera::class.java)
                return if (camera != null) {
                    // Compensation is written to the same property that the getter reads.
                    camera.exposureCompensation = value
                    OperationResult.SUCCEEDED
                } else
                    OperationResult.NONE
            }
            "Iso" -> {
                val camera = findTargetCamera(ExposureControlCamera::class.java)
                return if (camera != null) {
                    // ISO is written to requestedSensitivity, while the getter reports
                    // sensitivity.
                    camera.requestedSensitivity = value
                    OperationResult.SUCCEEDED
                } else
                    OperationResult.NONE
            }
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Long): OperationResult {
        when (key) {
            "ExposureTime" -> {
                // The value is logged at error level before the camera lookup, so the entry
                // appears even when no camera is found and NONE is returned.
                Log.e(TAG, "STATE_KEY_EXPOSURE_TIME - $value")
                val camera = findTargetCamera(ExposureControlCamera::class.java)
                return if (camera != null) {
                    camera.requestedExposureTime = value
                    OperationResult.SUCCEEDED
                } else
                    OperationResult.NONE
            }
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: String?) = super.setState(key, value)

    @AccessOnDependencyThread
    override fun setState(key: String, value: Boolean) = super.setState(key, value)
}
