/*
 * Answers auto-test state queries and mode changes for the flash of the camera in use. The
 * getState overloads report whether the flash is enabled, its current mode, and the modes on offer
 * for the current lens and media type. setState parses a mode name and applies it to the rear
 * flash or the front screen flash, depending on the lens facing. onCaptureUILayoutReady caches the
 * activity that the mode listing and setState read, and every read of it is null-guarded.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.media.MediaType

//**********************************************************************
// Flash Camera
//**********************************************************************
internal class FlashCameraStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    // Private constants.
    companion object {
        // Constants for rear(camera) flash
        private val TARGET_FLASH_MODES = mapOf(
                MediaType.PHOTO to listOf(FlashCamera.Mode.AUTO, FlashCamera.Mode.ON, FlashCamera.Mode.OFF),
                MediaType.VIDEO to listOf(FlashCamera.Mode.TORCH, FlashCamera.Mode.OFF)
        )

        // Constants for front(screen) flash
        private val TARGET_SCREEN_FLASH_MODES = listOf(ScreenFlashCamera.Mode.OFF, ScreenFlashCamera.Mode.AUTO, ScreenFlashCamera.Mode.ON)
    }

    // Handle component events
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // Until this runs the activity may be absent, so lens facing and media type read as null
        // below.
        this.cameraActivity = this.autoTestService.cameraActivity
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
        when (key) {
            "IsFlashEnabled" -> {
                return when {
                    // The let block yields the non-null Ref only after writing isEnabled into it,
                    // so a non-null value here means both that a FlashCamera was found and that
                    // result was filled; otherwise result is left untouched.
                    findTargetCamera(FlashCamera::class.java)?.let { result.apply { set(it.isEnabled) } } != null ->
                        OperationResult.SUCCEEDED
                    else ->
                        OperationResult.FAILED
                }
            }
        }
        // Any other key returns NONE without writing result; defaultValue is never used.
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {

        val value = when (key) {
            "AvailableFlashModes" -> {
                // With no activity or no camera, both conditions below are false, so the else
                // branch lists the screen flash modes.
                val supportModes: List<Enum<*>> = when {
                    // STATE_KEY_AVAILABLE_FLASH_MODES not support in front video, return an empty string
                    (cameraActivity?.mediaType == MediaType.VIDEO)
                            && (cameraActivity?.get(OnePlusCamera.PROP_CAMERA)?.lensFacing == CameraInfo.LensFacing.FRONT) -> {
                        Log.d(TAG, "getState() - STATE_KEY_AVAILABLE_FLASH_MODES not support in front video")
                        result.set("")
                        // Returns early so that the empty string is not replaced by the join
                        // below.
                        return OperationResult.SUCCEEDED
                    }

                    // Rear camera: PHOTO gives AUTO, ON, OFF joined with two ';' separators; a
                    // media type missing from the map, or null, gives an empty list and so an
                    // empty string, still reported as SUCCEEDED.
                    cameraActivity?.get(OnePlusCamera.PROP_CAMERA)?.lensFacing == CameraInfo.LensFacing.BACK ->
                        cameraActivity?.mediaType?.let { TARGET_FLASH_MODES[it] } ?: emptyList()

                    else ->
                        TARGET_SCREEN_FLASH_MODES
                }

                // The separator goes in only before the second and later items, so there is never
                // a leading or trailing ';'.
                StringBuilder().also { sb->
                    supportModes.forEach { mode ->
                        if (sb.isNotEmpty()) sb.append(';')
                        sb.append(mode.toString())
                    }
                }.toString()
            }

            "FlashMode" -> {
                return when {
                    // Same pattern as IsFlashEnabled: FAILED and no write when there is no
                    // FlashCamera.
                    findTargetCamera(FlashCamera::class.java)?.let { result.apply { set(it.mode.toString()) } } != null ->
                        OperationResult.SUCCEEDED
                    else ->
                        OperationResult.FAILED
                }
            }
            else -> return OperationResult.NONE
        }

        // The return value of set is ignored; reaching this line always means SUCCEEDED.
        return result.set(value).let { OperationResult.SUCCEEDED }
    }

    // Set state.
    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        when (key) {
            "FlashMode" -> {
                // A null lens facing, for example with no activity, falls to the screen flash
                // branch.
                return when(cameraActivity?.get(OnePlusCamera.PROP_CAMERA)?.lensFacing) {
                    CameraInfo.LensFacing.BACK -> {
                        findTargetCamera(FlashCamera::class.java)
                                ?.apply {
                                    this.mode = when {
                                        // Matching ignores case against each mode's toString, so
                                        // "on" selects ON; a null or unknown value selects OFF and
                                        // the call still reports SUCCEEDED.
                                        FlashCamera.Mode.OFF.toString().equals(value, true) -> FlashCamera.Mode.OFF
                                        FlashCamera.Mode.AUTO.toString().equals(value, true) -> FlashCamera.Mode.AUTO
                                        FlashCamera.Mode.ON.toString().equals(value, true) -> FlashCamera.Mode.ON
                                        // TORCH is accepted here in either media type; only the
                                        // listing above separates photo and video modes.
                                        FlashCamera.Mode.TORCH.toString().equals(value, true) -> FlashCamera.Mode.TORCH
                                        else -> FlashCamera.Mode.OFF
                                    }
                                }
                                ?.let { OperationResult.SUCCEEDED }
                                ?: OperationResult.FAILED
                    }
                    else -> {
                        // The screen flash has no TORCH, so "torch" here ends up as OFF.
                        findTargetCamera(ScreenFlashCamera::class.java)
                                ?.apply {
                                    this.mode = when {
                                        ScreenFlashCamera.Mode.OFF.toString().equals(value, true) -> ScreenFlashCamera.Mode.OFF
                                        ScreenFlashCamera.Mode.AUTO.toString().equals(value, true) -> ScreenFlashCamera.Mode.AUTO
                                        ScreenFlashCamera.Mode.ON.toString().equals(value, true) -> ScreenFlashCamera.Mode.ON
                                        else -> ScreenFlashCamera.Mode.OFF
                                    }
                                }
                                ?.let { OperationResult.SUCCEEDED }
                                ?: OperationResult.FAILED
                    }
                }
            }
            else ->
                return OperationResult.NONE

        }
    }

}
