package com.ixlalor.camera.capturemode

import android.graphics.Rect
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.OOSVersion
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.setMode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.zoom
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.util.Feature
import java.util.HashSet

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {
    // Fields
    var captureBar: CaptureBar? = null
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var fullSizePictureSwitcher: ZoomSwitcher? = null
    var isQuickVideoRecordingStopping: Boolean = false
    var isQuickVideoRecordingTriggered: Boolean = false
    private var primaryButtonCurrentDragX: Float = 0f
    var primaryButtonCurrentDragY: Float = 0f
    var quickVideoRecordingCaptureHandle: VideoCaptureController.CaptureHandle? = null
    var quickVideoRecordingLockIcon: ImageView? = null
    private var quickVideoRecordingZoomSwitcher: ZoomSwitcher? = null
    var zoomControl: ZoomControl? = null
    var longPressBehavior: LongPressBehavior? = null
    var primaryButtonIconSnapAndLockHandle: Handle? = null
    private var primaryButtonIconScaleHandle: Handle? = null
    var quickVideoRecordingLockModeHandle: Handle? = null
    
    // Constants
    companion object {
        private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_PROGRESS_START = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomProgressStart")
        private val FEATURE_QUICK_VIDEO_RECORDING_PRIMARY_BUTTON_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingPrimaryButtonScaleFactor")
        private val FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingUITransitionDuration")
    }

    /**
     * This is the long-press action on the primary button: NONE, BURST_PHOTO or QUICK_VIDEO.
     */
    enum class LongPressBehavior {
        NONE,
        BURST_PHOTO,
        QUICK_VIDEO
    }

    // Private members
    private val quickVideoRecordingZoomSwitcherItem = ZoomSwitcherItem()
    /**
     * These are the selected cameras for each lens facing. Switcher selection reads the set for
     * the current camera's facing.
     */
    private val selectedCameras = CameraLensFacingMap<HashSet<Camera>>()
    private lateinit var settingsKeyLongPressBehavior: String

    @AccessOnDependencyThread
    private fun updateHdrFromSettings() {
        // Settings are applied only while this mode is entering or entered, so an inactive mode
        // does not reconfigure the camera.
        if (!isEnteringOrEntered) return
        
        val camera = this.camera
        var flashMode: FlashCamera.Mode? = null
        
        if (camera != null) {
            flashMode = onLoadFlashCameraModeFromSettings(camera)
            
            val hdrCamera = camera.asInterface(HdrCamera::class.java)
            // HDR defaults to AUTO when the setting is absent.
            hdrCamera?.setMode(if (settings.getBoolean(getSettingsKeyIsHdrEnabled(), true)) HdrCamera.Mode.AUTO else HdrCamera.Mode.OFF)
            
            val flashCamera = camera.asInterface(FlashCamera::class.java)
            // The flash mode is applied only if the camera supports flash and a mode was loaded;
            // otherwise the current flash mode is left unchanged.
            if (flashCamera != null && flashMode != null) {
                flashCamera.setMode(flashMode)
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateLongPressBehaviorFromSettings() {
        if (!isEnteringOrEntered) return
        
        // The stored setting falls back to QUICK_VIDEO when absent. Any value other than
        // BURST_PHOTO or QUICK_VIDEO maps to NONE. The result is written back under
        // "LongPressBehavior" as this class's own enum.
        val behavior = settings.getEnum(settingsKeyLongPressBehavior, AbstractPhotoCaptureMode.LongPressBehavior::class.java, AbstractPhotoCaptureMode.LongPressBehavior.QUICK_VIDEO)
        when (behavior) {
            AbstractPhotoCaptureMode.LongPressBehavior.BURST_PHOTO -> {
                settings.set("LongPressBehavior", LongPressBehavior.BURST_PHOTO)
                longPressBehavior = LongPressBehavior.BURST_PHOTO
                return
            }
            AbstractPhotoCaptureMode.LongPressBehavior.QUICK_VIDEO -> {
                settings.set("LongPressBehavior", LongPressBehavior.QUICK_VIDEO)
                longPressBehavior = LongPressBehavior.QUICK_VIDEO
                return
            }
            else -> {
                settings.set("LongPressBehavior", LongPressBehavior.NONE)
                longPressBehavior = LongPressBehavior.NONE
            }
        }
    }

    @AccessOnDependencyThread
    private fun updatePrimaryButtonIconScaleSize() {
        val captureBar = this.captureBar
        // The icon is scaled only when no scale handle is held, so repeated calls do not stack
        // scale requests.
        if (captureBar != null && primaryButtonIconScaleHandle.isInvalid) {
            primaryButtonIconScaleHandle = captureBar.setPrimaryButtonIconScaleSize(
                FEATURE_QUICK_VIDEO_RECORDING_PRIMARY_BUTTON_SCALE_FACTOR.getFloat(0.5f))
        }
    }

    @AccessOnDependencyThread
    private fun updateQuickVideoElementsBehaviour() {
        // Nothing runs once recording is locked or stopping, so a late drag cannot change the lock
        // state or zoom.
        if (longPressBehavior == LongPressBehavior.QUICK_VIDEO && 
            !quickVideoRecordingLockModeHandle.isValid && 
            !isQuickVideoRecordingStopping) {
            
            val dragY = primaryButtonCurrentDragY
            var isDraggingZoom = false
            
            // dragY is only acted on above -0.7 (normal state, drag zoom allowed) or at or below
            // -1.0 (dragged state). Between them both states are left as they are, so the icon
            // does not flip back and forth near one threshold.
            if (dragY > -0.7f) {
                // While the snap-and-lock handle is valid, the icon stays in its snapped state and
                // keeps its scale.
                if (primaryButtonIconSnapAndLockHandle.isInvalid) {
                    getQuickVideoRecordingIconDrawable()?.switchToNormalState()
                    scheduleUpdateUI(8192L)
                    // The second UI update runs halfway through the transition so the change shows
                    // mid-animation. If the duration is not configured, the delay comes from
                    // getLong()'s default.
                    dispatcher.post(FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION.getLong() / 2) {
                        scheduleUpdateUI(65536L)
                    }
                    
                    if (primaryButtonIconScaleHandle.isValid) {
                        // Closing the scale handle restores the primary button icon size. The
                        // result is assigned back so a later updatePrimaryButtonIconScaleSize()
                        // sees it as invalid and can scale again.
                        primaryButtonIconScaleHandle = primaryButtonIconScaleHandle.close()
                    }
                }
                isDraggingZoom = true
            } else if (dragY <= -1.0f) {
                if (primaryButtonIconSnapAndLockHandle.isInvalid) {
                    getQuickVideoRecordingIconDrawable()?.switchToDraggedState()
                    scheduleUpdateUI(73728L)
                }
                if (OOSVersion.current == OOSVersion.OOS_11) {
                    scheduleUpdateUI(131072L)
                }
            }
            
            val dragX = primaryButtonCurrentDragX
            // Once |dragX| passes 0.2 either way, the quick video recording ripple tutorial is
            // marked as seen and its UI is hidden; the settings flag means this happens only once.
            if ((dragX > 0.2f || dragX < -0.2f) && 
                !settings.getBoolean("TutorialQuickVideoRecordingRipple")) {
                val tag = TAG
                Log.d(tag, "updateQuickVideoElementsBehaviour() Hiding tutorial UI in portrait")
                settings.set("TutorialQuickVideoRecordingRipple", true)
                scheduleUpdateUI(786432L)
            }
            
            if (isDraggingZoom) {
                val zoomStart = FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_PROGRESS_START.getFloat(0.3f)
                // Drag zoom starts only once |dragX| passes the configured start, 0.3 by default.
                // Inside that dead zone any running drag zoom is stopped.
                if (Math.abs(primaryButtonCurrentDragX) > zoomStart) {
                    startDraggingZoomValue()
                } else {
                    val tag2 = TAG
                    Log.d(tag2, "updateQuickVideoElementsBehaviour() - In dead zone")
                    stopDraggingZoomValue()
                }
            } else {
                // In the dragged state, or between the two thresholds, drag zoom is always
                // stopped.
                stopDraggingZoomValue()
            }
            
            if (quickVideoRecordingLockModeHandle.isInvalid) {
                val lockIcon = quickVideoRecordingLockIcon
                val lockOffset = lockIcon?.let { getQuickVideoRecordingLockIconOffset() }
                var lockRect: Rect? = null
                
                if (lockIcon != null && lockOffset != null) {
                    lockRect = Rect(lockOffset.x, lockOffset.y, 
                        lockOffset.x + lockIcon.width, lockOffset.y + lockIcon.height)
                }
                
                val selectedLockIcon = quickVideoRecordingLockIcon
                if (selectedLockIcon != null) {
                    // The lock icon is selected while its on-screen rect intersects the primary
                    // button icon container. This means releasing the press there locks the
                    // recording.
                    selectedLockIcon.isSelected = intersectCheck(lockRect, captureBar?.get(CaptureBar.PROP_PRIMARY_BUTTON_ICON_CONTAINER_RECT))
                    
                    val captureHandle = quickVideoRecordingCaptureHandle
                    if (captureHandle != null) {
                        val extras = captureHandle.extras
                        if (extras != null) {
                            // The lock state is mirrored into the capture extras so the recording
                            // side can tell whether a locked capture continues after release.
                            extras.putBoolean("IsQuickVideoCaptureLocked", selectedLockIcon.isSelected)
                        }
                    }
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateQuickVideoZoomSwitcher() {
        if (longPressBehavior == LongPressBehavior.QUICK_VIDEO) {
            val zoomSwitcher = quickVideoRecordingZoomSwitcher
            if (zoomSwitcher != null) {
                val item = quickVideoRecordingZoomSwitcherItem
                val zoomControl = this.zoomControl
                val zoomAdapter = zoomControl?.zoomAdapter
                
                // With no zoom control or adapter, the switcher shows 1x.
                val zoom = if (zoomControl != null && zoomAdapter != null) {
                    zoomAdapter.zoom
                } else {
                    1.0f
                }
                
                item.displayedZoom = zoom
                zoomSwitcher.invalidateItem(quickVideoRecordingZoomSwitcherItem)
            }
            
            val zoomSwitcher2 = quickVideoRecordingZoomSwitcher
            if (zoomSwitcher2 != null) {
                // The switcher is re-rotated to the current window rotation with zero duration, so
                // it appears without animation.
                zoomSwitcher2.onRotationChanged(onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION) as Rotation, rotation, 0.toLong())
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateSelectedSwitcherItem() {
        val camera = this.camera
        if (camera != null) {
            val cameraSet = selectedCameras.get(camera.lensFacing)
            if (cameraSet != null) {
                // A back camera syncs the full-size picture switcher. For any other facing, a
                // selection is made only when more than one camera is selected for that facing.
                if (camera.isBackCamera) {
                    val firstCamera = cameraSet.firstOrNull()
                    if (firstCamera != null) {
                        val fullSizeCamera = camera.asInterface(FullPictureSizeCamera::class.java)
                        if (fullSizeCamera != null) {
                            val fovRatio = fullSizeCamera.calculateFovRatio(firstCamera)
                            val switcher = fullSizePictureSwitcher
                            if (switcher != null) {
                                val matchingItem = switcher.items?.firstOrNull { 
                                    // The target zoom is the full-size camera's zoom divided by
                                    // the FOV ratio to the first selected camera. For example,
                                    // zoom 2.0 with ratio 0.5 picks the item targeting 4.0.
                                    // Matching uses a 1e-4 tolerance because the quotient is a
                                    // float, so exact equality could miss.
                                    Math.abs(it.targetZoom - (fullSizeCamera.zoom / fovRatio)) <= 1.0E-4f 
                                }
                                switcher.selectItem(matchingItem)
                            }
                        }
                    }
                } else if (cameraSet.size > 1) {
                    val isWideLens = camera.lensType == CameraInfo.LensType.WIDE
                    val switcher = frontCameraZoomSwitcher
                    if (switcher != null) {
                        // A wide lens selects an item away from 1x, any other lens the 1x item
                        val matchingItem = switcher.items?.firstOrNull {
                            // For a wide lens, an item whose target zoom is not within 0.001 of 1x
                            // matches; for any other lens, the 1x item matches.
                            it.targetZoom.isCloseTo(1.0f, 0.001f).let { isClose -> if (isClose) !isWideLens else isWideLens }
                        }
                        switcher.selectItem(matchingItem)
                    }
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateSwitcherItems() {
        // The full-size picture switcher takes priority. On a multi-lens camera, the quick video
        // switcher is refreshed only while quick video recording is triggered.
        if (isSimpleFeatureCameraEnabled(fullSizePictureCamera)) {
            updateFullSizePictureSwitcher()
        } else if (camera?.isMultiLenses == true) {
            if (isQuickVideoRecordingTriggered) {
                updateQuickVideoZoomSwitcher()
            }
        } else {
            updateMultiSingleCamerasZoomSwitcher()
        }
        scheduleUpdateUI(256L)
    }

}
