/*
 * Exposes white-balance state to the auto-test service through string keys: "ColorTemperature"
 * reads or writes the target WhiteBalanceControlCamera, and "AvailableColorTemperatures" returns
 * the manual capture mode's supported values as one ';'-joined string. The manual mode is looked
 * up in onCaptureUILayoutReady and cleared in onStopped, so the available-temperatures query fails
 * outside that window. Other keys in the Int and String overloads return NONE, and the remaining
 * overloads delegate to the StateHandler defaults.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.findCaptureMode
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.activeColorTemperature
import com.ixlalor.camera.next.hardware.requestedColorTemperature
import com.ixlalor.camera.ui.ManualCaptureControlPanel

/**
 * Handler to process camera related states of white balance.
 */
class WhiteBalanceCameraStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    // Private members
    private var manualCaptureMode: ManualCaptureMode? = null

    /**
     * This and the seven overrides after it only forward to the StateHandler implementation,
     * naming that interface with super<StateHandler> as the supertype whose body runs; only the
     * Int and String getters and the Int setter below add key handling.
     */
    @AccessOnDependencyThread
    override fun getKeyOperationState(key: String, result: Ref<Int>): OperationResult {
        return super<StateHandler>.getKeyOperationState(key, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
        return super<StateHandler>.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Long, result: Ref<Long>): OperationResult {
        return super<StateHandler>.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
        return super<StateHandler>.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Float): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Long): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Boolean): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    // Get state from white balance control camera.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult {
        // Only "ColorTemperature" is served here, and defaultValue is never written into result,
        // so on NONE the caller's Ref keeps whatever it already held.
        when (key) {
            "ColorTemperature" -> {
                // When findTargetCamera gives null, the key returns NONE rather than FAILED, and
                // result is left unchanged.
                this.findTargetCamera(WhiteBalanceControlCamera::class.java)?.let {
                    // Reports the active temperature, while setState below writes
                    // requestedColorTemperature, which is a separate property.
                    result.set(it.activeColorTemperature)
                    return OperationResult.SUCCEEDED
                }
                return OperationResult.NONE
            }
            else -> {
                return OperationResult.NONE
            }
        }
    }

    // Get supported values from current capture mode.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        when (key) {
            "AvailableColorTemperatures" -> {
                // Delegates to getSupportedValues with the COLOR_TEMPERATURE control mode, so this
                // key succeeds only after onCaptureUILayoutReady has found the manual mode.
                return this.getSupportedValues(ManualCaptureControlPanel.ControlMode.COLOR_TEMPERATURE, result)
            }
            else -> {
                return OperationResult.NONE
            }
        }
    }

    // Called to get supported values of given control mode, joined by ';'.
    @AccessOnDependencyThread
    fun getSupportedValues(controlMode: ManualCaptureControlPanel.ControlMode, result: Ref<String>): OperationResult {
        // FAILED when manualCaptureMode is null (before the layout is ready or after onStopped) or
        // when the mode returns no list; otherwise, for example, values 3000, 4000 and 5000 give
        // "3000;4000;5000", and an empty list still returns SUCCEEDED.
        return this.manualCaptureMode?.getControlModeSupportedValues(controlMode)?.let { values ->
            val valueStr = StringBuilder()
            values.forEach { value ->
                if (valueStr.isNotEmpty())
                    valueStr.append(';')
                valueStr.append(value)
            }
            result.set(valueStr.toString())
            OperationResult.SUCCEEDED
        } ?: OperationResult.FAILED
    }


    // Called when capture mode UI layout is changed.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // The cast is unchecked, so a "Manual" mode of another type throws; a null lookup leaves
        // the mode unset, because the cast target is nullable.
        this.manualCaptureMode = this.autoTestService.cameraActivity?.findComponent(CaptureModeManager::class.java)?.findCaptureMode("Manual") as ManualCaptureMode?
    }


    // Called when service stopped.
    @AccessOnDependencyThread
    override fun onStopped() {
        // Dropping the reference makes getSupportedValues return FAILED until the next
        // onCaptureUILayoutReady finds the mode again.
        this.manualCaptureMode = null
    }

    // Set state to WhiteBalanceCamera.
    @AccessOnDependencyThread
    override fun setState(key: String, value: Int): OperationResult {
        when (key) {
            "ColorTemperature" -> {
                // The value goes to requestedColorTemperature without a range check here; with no
                // target camera the key returns NONE.
                this.findTargetCamera(WhiteBalanceControlCamera::class.java)?.let {
                    it.requestedColorTemperature = value
                    return OperationResult.SUCCEEDED
                }
                return OperationResult.NONE
            }
            else -> {
                return OperationResult.NONE
            }
        }
    }
}
