/*
 * Wires a found CaptureBar into a PhotoCaptureMode. It stores the bar on the mode, then registers
 * property callbacks, event handlers and a drag listener that all read and write state held on the
 * mode. A long click can start quick video recording, which disables the pause/resume button, the
 * secondary button and the flash, swaps the primary button's background and icon, and enables
 * dragging, keeping each returned handle on the mode. The release handler then stops that
 * recording, possibly after a short delay for the icon snap, and the drag listener shows or closes
 * a snap indicator in between. Three of the handlers return early unless the mode is entering or
 * entered.
 */
package com.ixlalor.camera.capturemode

import android.graphics.Rect
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isBurstCaptureEnabled
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isNonEmpty
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.zoom
import com.ixlalor.util.Vibrator

// Found CaptureBar, subscribe all needed events/callbacks for it.
class CaptureBarFoundCallback<TComponent>(private val mode: PhotoCaptureMode): ComponentSearchCallback<Any> {
    override fun onComponentFound(captureBar: Any) {
        val captureBar = captureBar as CaptureBar
        // The cast above throws if the component is not a CaptureBar. The bar is stored before any
        // callback is added because later handlers read it back through mode.captureBar.
        mode.captureBar = captureBar
        captureBar.addCallback(CaptureBar.PROP_IS_PRIMARY_BUTTON_LONG_PRESSED, PropertyChangedCallback<Boolean> { _, _, _ ->
            if (!mode.isEnteringOrEntered) {
                return@PropertyChangedCallback
            }
            if (mode.longPressBehavior == PhotoCaptureMode.LongPressBehavior.QUICK_VIDEO) {
                return@PropertyChangedCallback
            }
            // A long press gives feedback here only when burst capture is disabled. The first
            // matching condition picks the toast, and its handle replaces
            // mode.burstDisabledToastHandle.
            if (!mode.photoCaptureController.isBurstCaptureEnabled) {
                val isFlag = mode.camera?.isFrontCamera == true && AbstractPhotoCaptureMode.FEATURE_IS_BURST_CAPTURE_ENABLED_FRONT.isFalse
                if (isFlag) {
                    mode.burstDisabledToastHandle = mode.onePlusCamera.showToast(mode.getString(R.string.burst_disabled))
                } else if ((mode.zoomControl?.zoomAdapter?.zoom ?: Float.MAX_VALUE) < 1.00f) {
                    mode.burstDisabledToastHandle = mode.onePlusCamera.showToast(mode.getString(R.string.burst_disabled))
                } else if (!mode.isSimpleFeatureCameraEnabled(MacroCamera::class.java)) {
                    // macro camera keeps the previous toast handle untouched
                    mode.burstDisabledToastHandle = if (mode.isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java)) {
                        mode.onePlusCamera.showToast(mode.getString(R.string.burst_disabled))
                    } else if (mode.isSimpleFeatureCameraEnabled(InfraredCamera::class.java)) {
                        mode.onePlusCamera.showToast(mode.getString(R.string.filter_hint_disabled_burst_shot))
                    } else if (mode.isSimpleFeatureCameraEnabled(MonoCamera::class.java)) {
                        mode.onePlusCamera.showToast(mode.getString(R.string.filter_hint_disabled_burst_shot))
                    } else if (mode.filterCamera?.filter?.isNonEmpty == true) {
                        mode.onePlusCamera.showToast(mode.getString(R.string.filter_hint_disabled_burst_shot))
                    } else {
                        Handle.INVALID
                    }
                }
            }
        })
        captureBar.addCallback(CaptureBar.PROP_PRIMARY_BUTTON_DRAGGING_PROGRESS, mode.primaryButtonDragChangedCB)

        // pause/resume video recording requested
        captureBar.addHandler(CaptureBar.EVENT_PAUSE_RESUME_BUTTON_CLICKED, EventHandler<EventArgs> { _, _, eventArgs ->
            if (mode.isQuickVideoRecordingTriggered) {
                // Acts only while quick video recording is triggered and its capture handle is
                // present and valid. Otherwise the event is left unhandled.
                val handle = mode.quickVideoRecordingCaptureHandle ?: return@EventHandler
                if (handle.isInvalid) {
                    return@EventHandler
                }
                val videoCaptureController = mode.videoCaptureController
                // RECORDING pauses and every other state resumes, both with the same capture
                // handle.
                if (videoCaptureController.captureState === VideoCaptureController.CaptureState.RECORDING) {
                    videoCaptureController.pause(handle)
                } else {
                    videoCaptureController.resume(handle)
                }
                eventArgs.setHandled()
            }
        })
        // long click behavior
        captureBar.addHandler(CaptureBar.EVENT_PRIMARY_BUTTON_LONG_CLICKED, EventHandler<EventArgs> { _, _, e ->
            if (!mode.isEnteringOrEntered) {
                return@EventHandler
            }
            if (mode.longPressBehavior == PhotoCaptureMode.LongPressBehavior.QUICK_VIDEO) {
                if (mode.isCapturing) {
                    // Ignore quick video recording request that start recording after capturing begin.
                    return@EventHandler
                }
                if (mode.onePlusCamera.isServiceMode) {
                    // ignore quick video recording request if at service mode.
                    return@EventHandler
                }
                if (mode.isQuickVideoRecordingTriggered) {
                    // Ignore quick video recording request if previous recording not stopped.
                    return@EventHandler
                }
                if (mode.photoCaptureController.get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)) {
                    // Ignore quick video recording request if timer is on.
                    return@EventHandler
                }
                // The rest runs only when starting the recording succeeds. On failure nothing is
                // vibrated, disabled or swapped, and the event stays unhandled.
                if (mode.startQuickVideoRecording()) {
                    Vibrator.vibrate(mode.onePlusCamera.context, Vibrator.VIBRATE_SCENE_ID_QUICK_VIDEO, 1)
                    // disable secondary button here to disable swipe behavior.
                    mode.pauseResumeVideoButtonDisableHandle = captureBar.disablePauseResumeButton()
                    mode.secondaryButtonDisableHandle = captureBar.disableSecondaryButton()
                    val camera = mode.camera
                    // Back-facing cameras disable the flash and other facings disable the screen
                    // flash. A null camera or a missing interface leaves Handle.INVALID stored.
                    mode.disableFlashHandle = camera?.let {
                        if (it.lensFacing == CameraInfo.LensFacing.BACK) {
                            it.asInterface(FlashCamera::class.java)?.disable()
                        } else {
                            // disable screen flash for front camera.
                            it.asInterface(ScreenFlashCamera::class.java)?.disable()
                        }
                    } ?: Handle.INVALID
                    mode.quickVideoRecordingBackgroundDrawable?.let {
                        // The background and icon are replaced only when no valid handle already
                        // holds them, so a second start does not stack overrides. The scale-up
                        // animation runs only with a newly set background.
                        if (!mode.captureBarPrimaryButtonBackgroundHandle.isValid()) {
                            mode.captureBarPrimaryButtonBackgroundHandle = captureBar.setPrimaryButtonBackground(it)
                            it.startQuickVideoScaleUp()
                        }
                    }
                    mode.quickVideoRecordingIconDrawable?.let {
                        if (!mode.captureBarPrimaryButtonIconHandle.isValid()) {
                            mode.captureBarPrimaryButtonIconHandle = captureBar.setPrimaryButtonIcon(it, 1)
                        }
                    }
                    // The flags take one of two values, depending on whether quick video zoom is
                    // unsupported. They are kept on the mode and passed to
                    // enablePrimaryButtonDragging below.
                    mode.primaryButtonDraggingFlags = if (mode.isQuickVideoZoomNotSupported()) 1024 else 3840
                    mode.isQuickVideoRecordingTriggered = true
                    // Records whether a hardware button started the recording and copies that into
                    // the capture handle's extras. The release handler skips the snap-to-lock step
                    // when this is true.
                    mode.isQuickVideoRecordingTriggeredByHwButton = mode.captureBar?.isPrimaryButtonPressedByHwButton == true
                    mode.quickVideoRecordingCaptureHandle?.extras?.putBoolean("IsQuickVideoCaptureByHW", mode.isQuickVideoRecordingTriggeredByHwButton)
                    mode.primaryButtonDraggingHandle = captureBar.enablePrimaryButtonDragging(mode.primaryButtonDraggingFlags)
                    mode.scheduleUpdateUI(886272L)
                    e.setHandled()
                }
            }
        })
        // stop quick video recording when primary button is released
        captureBar.addHandler(CaptureBar.EVENT_PRIMARY_BUTTON_RELEASED, EventHandler<EventArgs> { _, _, e ->
            if (!mode.isEnteringOrEntered) {
                return@EventHandler
            }
            // Zoom dragging stops on every release while the mode is entering or entered, even if
            // no quick video was triggered.
            mode.stopDraggingZoomValue()
            if (mode.isQuickVideoRecordingTriggered) {
                if (!mode.isQuickVideoRecordingTriggeredByHwButton) {
                    // The lock rect is the icon offset plus the icon size. For example, offset
                    // (100, 40) with a 48x48 icon gives Rect(100, 40, 148, 88). A missing icon or
                    // offset gives null, which is still passed to the snap call.
                    val rect = mode.quickVideoRecordingLockIcon?.let { zoomIcon ->
                        val rect = mode.quickVideoRecordingLockIconOffset ?: return@let null
                        Rect(rect.x, rect.y, rect.x + zoomIcon.width, rect.y + zoomIcon.height)
                    }
                    mode.primaryButtonIconSnapAndLockHandle = captureBar.setPrimaryButtonIconSnapPosition(rect, 4)
                }
                // The 350 ms delay applies only when the icon has not been relocated, a
                // snap-and-lock handle is valid, and the press did not come from a hardware
                // button. A null captureBar makes the first test false, so the delay is 0.
                val delay = if (mode.captureBar?.get<Boolean>(CaptureBar.PROP_IS_PRIMARY_BUTTON_ICON_RELOCATED) == false
                        && mode.primaryButtonIconSnapAndLockHandle.isValid()
                        && !mode.isQuickVideoRecordingTriggeredByHwButton)
                // delay stopping while the icon snaps to the lock position
                    350L
                else
                    0L
                // stop quick video recording
                mode.dispatcher.post(delay, mode::stopQuickVideoRecording)
                // The event is marked handled whether the stop runs now or later, because the stop
                // itself is posted to the dispatcher.
                e.setHandled()
            }
        })
        // primary button drag listener.
        captureBar.addPrimaryButtonDragListener { x, y ->
            if (mode.quickVideoRecordingSnapZoneRect?.contains(x, y) == true) {
                // snap indicator
                if (mode.isQuickVideoRecordingTriggered && mode.primaryButtonCurrentDragY <= -1f) {
                    // Reached when the drag point is inside the snap zone, recording is triggered,
                    // and the drag Y is at most -1. The indicator is created only if no valid snap
                    // handle exists, so repeated drag events in the zone do not recreate it.
                    if (mode.primaryButtonIconSnapHandle.isInvalid()) {
                        val iconSnapRect = mode.quickVideoRecordingLockIcon?.let {
                            val iconOffset = mode.quickVideoRecordingLockIconOffset ?: return@let null
                            // Built the same way as the lock rect in the release handler, but
                            // shown with mode 3 instead of 4. A null captureBar stores
                            // Handle.INVALID.
                            Rect(iconOffset.x, iconOffset.y, iconOffset.x + it.width, iconOffset.y + it.height)
                        }
                        // show icon at snap position
                        mode.primaryButtonIconSnapHandle = mode.captureBar?.setPrimaryButtonIconSnapPosition(iconSnapRect, 3) ?: Handle.INVALID
                    }
                    // Returning true marks this drag point as consumed while the icon sits in the
                    // snap zone.
                    return@addPrimaryButtonDragListener true
                }
            } else {
                // hide snap indicator
                mode.primaryButtonIconSnapHandle = mode.primaryButtonIconSnapHandle.close(3)
            }
            // Every other path returns false, including drags inside the zone before recording is
            // triggered or with Y above -1. Outside the zone, close(3) has just replaced the snap
            // handle with its return value.
            return@addPrimaryButtonDragListener false
        }
    }
}
