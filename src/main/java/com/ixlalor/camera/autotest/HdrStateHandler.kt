/*
 * Answers auto-test queries about the target HDR camera's supported modes and current mode as
 * strings, and lets a test set the mode by name. Each call looks up the HdrCamera again through
 * findTargetCamera. A call returns FAILED when no camera is found, SUCCEEDED after it reads or
 * writes, and NONE for keys it does not handle.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.mode

/**
 * System state handler for HDR(High Dynamic Range).
 */
class HdrStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {


    // Get state.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        return when (key) {
            "AvailableHdrModes" -> {
                val camera = findTargetCamera(HdrCamera::class.java) ?: return OperationResult.FAILED
                val builder = StringBuilder()
                // Modes are joined with ';' and no trailing separator, so three modes a, b and c
                // give "a;b;c", and an empty set gives an empty string.
                for (mode in camera[HdrCamera.PROP_SUPPORTED_MODES]) {
                    if (builder.isNotEmpty())
                        builder.append(';')
                    builder.append(mode.toString())
                }
                result.set(builder.toString())
                OperationResult.SUCCEEDED
            }
            "HdrMode" -> {
                val camera = findTargetCamera(HdrCamera::class.java) ?: return OperationResult.FAILED
                // The mode is reported through its toString, which is the same form that setState
                // compares against.
                result.set(camera.mode.toString())
                OperationResult.SUCCEEDED
            }
            else -> OperationResult.NONE
        }
    }


    // Set state.
    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        // check key
        when (key) {
            "HdrMode" -> {}
            else -> return OperationResult.NONE
        }
        // get camera
        val camera = findTargetCamera(HdrCamera::class.java) ?: return OperationResult.FAILED
        // set value
        camera[HdrCamera.PROP_MODE] = when {

                    // Matching ignores case and uses each mode's toString, so text returned by
                    // getState can be passed back in, and a null value matches no mode.
                    HdrCamera.Mode.OFF.toString().equals(value, true) -> HdrCamera.Mode.OFF
                    HdrCamera.Mode.AUTO.toString().equals(value, true) -> HdrCamera.Mode.AUTO
                    HdrCamera.Mode.ON.toString().equals(value, true) -> HdrCamera.Mode.ON

                    else -> HdrCamera.Mode.OFF
                }
        // SUCCEEDED is returned even when the value matched no mode and OFF was applied instead.
        return OperationResult.SUCCEEDED
    }
}
