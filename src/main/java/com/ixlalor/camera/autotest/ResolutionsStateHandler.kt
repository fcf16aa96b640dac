/*
 * Answers auto-test requests to read or change photo and video resolutions by mapping string keys
 * onto a ResolutionManager and a CaptureModeManager looked up from the camera activity.
 * onCaptureUILayoutReady must run first, because both managers arrive through search callbacks and
 * stay null until then; until the ResolutionManager is set, every recognised key yields FAILED.
 * getState turns current or available sizes into strings. setState matches a size string, updates
 * stored settings and switches the resolution. Unrecognised keys return NONE rather than FAILED.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.camera
import com.ixlalor.camera.settings
import com.ixlalor.camera.capturemode.AbstractPhotoCaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.AspectRatio

/**
 * Handler for settings state getting/setting request.
 */
class ResolutionsStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    // Private members.
    private var captureModeManager: CaptureModeManager? = null
    /**
     * Both fields are filled only by the component-search callbacks, which may fire after
     * onCaptureUILayoutReady returns; onStopped resets only this one.
     */
    private var resolutionManager: ResolutionManager? = null

    /**
     * Called to get value from state source.
     */
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        // Keys are matched exactly and case-sensitively; defaultValue plays no part in any branch.
        when (key) {
            "VideoSize" -> {
                val resolutionManager = this.resolutionManager ?: return OperationResult.FAILED
                result.set(resolutionManager.get(ResolutionManager.PROP_VIDEO_RESOLUTION).toString())
                return OperationResult.SUCCEEDED
            }
            "AvailableVideoSizes" -> {
                val resolutionManager = this.resolutionManager ?: return OperationResult.FAILED
                val sizes = resolutionManager.get(ResolutionManager.PROP_VIDEO_RESOLUTIONS)
                // A ';' goes in only between entries, so sizes A, B, C give "A;B;C", one size
                // gives just "A", and an empty list gives an empty string.
                val stringBuilder = StringBuilder()
                for (size in sizes) {
                    if (stringBuilder.isNotEmpty())
                        stringBuilder.append(';')
                    stringBuilder.append(size)
                }
                result.set(stringBuilder.toString())
                return OperationResult.SUCCEEDED
            }
            "AvailablePhotoSizes" -> {
                val resolutionManager = this.resolutionManager ?: return OperationResult.FAILED
                val sizes = resolutionManager.get(ResolutionManager.PROP_PHOTO_RESOLUTIONS)
                // Same join as for video sizes, using each photo size's toString form.
                val stringBuilder = StringBuilder()
                for (size in sizes) {
                    if (stringBuilder.isNotEmpty())
                        stringBuilder.append(';')
                    stringBuilder.append(size)
                }
                result.set(stringBuilder.toString())
                return OperationResult.SUCCEEDED
            }
            "PhotoSize" -> {
                val resolutionManager = this.resolutionManager ?: return OperationResult.FAILED
                result.set(resolutionManager.get(ResolutionManager.PROP_PHOTO_RESOLUTION).toString())
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }

    /**
     * Called to notify when capture mode UI is ready.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        autoTestService.cameraActivity?.let {
            // If cameraActivity is null no search starts and the field keeps its previous value;
            // the cast assumes the callback delivers a ResolutionManager.
            it.findComponent(DispatcherPriority.DEFAULT, ResolutionManager::class.java, object: ComponentSearchCallback<Any?> {
                override fun onComponentFound(component: Any?) {
                    this@ResolutionsStateHandler.resolutionManager = component as ResolutionManager
                }
            })
        }
        autoTestService.cameraActivity?.let {
            it.findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object: ComponentSearchCallback<Any?> {
                override fun onComponentFound(component: Any?) {
                    this@ResolutionsStateHandler.captureModeManager = component as CaptureModeManager
                }
            })
        }
    }

    /**
     * Called when service stopped.
     */
    @AccessOnDependencyThread
    override fun onStopped() {
        // captureModeManager is left as is and is replaced only on the next
        // onCaptureUILayoutReady.
        this.resolutionManager = null
    }

    /**
     * Called to set state to state source.
     */
    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        // For both keys the value is compared with each available size's toString ignoring case; a
        // null value or no match ends in FAILED.
        when (key) {
            "PhotoSize" -> {
                val resolutionManager = this.resolutionManager ?: return OperationResult.FAILED
                for (resolution in resolutionManager.get(ResolutionManager.PROP_PHOTO_RESOLUTIONS)) {
                    if (resolution.toString().equals(value, true)) {
                        this@ResolutionsStateHandler.autoTestService.cameraActivity?.let {
                            // The photo aspect-ratio setting is written before the switch: 1x1
                            // maps to SQUARE, 4x3 to NORMAL and any other ratio, such as 16x9, to
                            // FULL_SCREEN. It is skipped when the activity or its settings are
                            // null.
                            it.settings?.set("AspectRatio.Photo",
                                when(resolution.aspectRatio) {
                                    AspectRatio.RATIO_1x1 -> AbstractPhotoCaptureMode.PhotoAspectRatio.SQUARE
                                    AspectRatio.RATIO_4x3 -> AbstractPhotoCaptureMode.PhotoAspectRatio.NORMAL
                                    else -> AbstractPhotoCaptureMode.PhotoAspectRatio.FULL_SCREEN
                                })
                        }
                        // Only this photo switch decides the returned result.
                        val succeeded = resolutionManager.switchToMediaResolution(MediaType.PHOTO, resolution)
                        if (succeeded) {
                            // After a successful photo switch, the first video size with the same
                            // aspect ratio is selected too; its outcome is not checked, and if
                            // none matches the video size stays unchanged.
                            for (videoResolution in resolutionManager.get(ResolutionManager.PROP_VIDEO_RESOLUTIONS)) {
                                if (videoResolution.aspectRatio == resolution.aspectRatio) {
                                    resolutionManager.switchToMediaResolution(MediaType.VIDEO, videoResolution)
                                    break
                                }
                            }
                        }
                        return if (succeeded) OperationResult.SUCCEEDED else OperationResult.FAILED
                    }
                }
                return OperationResult.FAILED
            }
            "VideoSize" -> {
                val resolutionManager = this.resolutionManager ?: return OperationResult.FAILED
                for (resolution in resolutionManager.get(ResolutionManager.PROP_VIDEO_RESOLUTIONS)) {
                    if (resolution.toString().equals(value, true)) {
                        this@ResolutionsStateHandler.autoTestService.cameraActivity?.camera?.let { camera ->
                            val settingsKey = when(camera.lensFacing) {
                                CameraInfo.LensFacing.BACK -> "Resolution.Video.Back"
                                CameraInfo.LensFacing.FRONT -> "Resolution.Video.Front"
                                else -> null
                            }
                            // The setting stores flattenToString, while matching above used
                            // toString.
                            this@ResolutionsStateHandler.autoTestService.cameraActivity?.settings?.set(settingsKey, resolution.flattenToString())
                            // The current capture mode's camera is invalidated only when a camera
                            // exists, so this whole block is skipped without one.
                            this@ResolutionsStateHandler.captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE)?.invalidateCamera()
                        }
                        // The switch runs even if the settings block above was skipped, and its
                        // boolean alone sets SUCCEEDED or FAILED.
                        val succeeded = resolutionManager.switchToMediaResolution(MediaType.VIDEO, resolution)
                        return if (succeeded) OperationResult.SUCCEEDED else OperationResult.FAILED
                    }
                }
                return OperationResult.FAILED
            }
            else -> return OperationResult.NONE
        }
    }
}
