package com.ixlalor.camera.capturemode

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.SystemClock
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.DeviceStateManagerImpl
import com.ixlalor.camera.R
import com.ixlalor.camera.batteryLevel
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.actionpanel.setSelected
import com.ixlalor.camera.ui.selectedItem

class NightCaptureMode internal constructor(captureModeManager: CaptureModeManager, parameters: CaptureModeParameters)
    : CaptureMode(captureModeManager, parameters, 20000, "Night", null, null, 25500) {

    internal class FilterPanelSearchCallback(val mode: NightCaptureMode) : ComponentSearchCallback {

        override fun onComponentFound(component: Any) {
            val filterPanel = component as FilterPanel
            mode.filterPanel = filterPanel
            filterPanel.addCallback(FilterPanel.PROP_SELECTED_ITEM) { source, prop, e ->
                mode.onFilterPanelItemChanged(e.newValue)
            }
            filterPanel.addCallback(FilterPanel.PROP_STATE) { source, prop, args ->
                if (!mode.isEnteringOrEntered) {
                    return@addCallback
                }
                val actionItem = mode.filterActionItem
                if (actionItem != null) {
                    actionItem.setSelected(when (args.newValue) {
                        FilterPanel.State.EXPANDING, FilterPanel.State.EXPANDED -> true
                        else -> false
                    })
                }
            }
            filterPanel.addHandler(FilterPanel.EVENT_ITEM_SELECTION_CONFIRMED) { _, _, _ ->
                if (!mode.isEnteringOrEntered) {
                    return@addHandler
                }
                val camera = mode.camera
                if (camera != null) {
                    val filterId = filterPanel.selectedItem?.tag
                    // Items whose tag is not a String are not saved.
                    if (filterId is String) {
                        Log.d(mode.TAG, "Filter panel item selection confirmed, save filter : $filterId")
                        // With lens-facing sync on, one filter is saved for both back and front;
                        // otherwise only for the current camera's side.
                        if (FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING.isTrue) {
                            mode.settings["Filter.Back"] = filterId
                            mode.settings["Filter.Front"] = filterId
                        } else if (camera.isBackCamera) {
                            mode.settings["Filter.Back"] = filterId
                        } else {
                            mode.settings["Filter.Front"] = filterId
                        }
                    }
                }
            }
            // Callbacks are attached before setup and apply, so changes made during setup reach
            // the mode.
            mode.setupFilterPanel(mode.isFilterSetupAgainNeeded)
            mode.applyFilter()
        }
    }

    internal class ShutterStateChangedCallback(val mode: NightCaptureMode) : PropertyChangedCallback<Camera.ShutterState> {

        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.ShutterState>, args: PropertyChangeEventArgs<Camera.ShutterState>) {
            // Shutter changes outside a night capture are ignored.
            if (!mode.isCapturingNightPhoto) {
                return
            }

            // cancel updating progress
            if (args.oldValue == Camera.ShutterState.CAPTURING) {
                mode.updateCaptureProgressOperation.cancel()

                // complete progress (with animation), then reset it
                val camera = mode.camera
                // Near-zero progress jumps straight to 0, so an empty bar never animates up to
                // full; an unavailable camera also resets at once.
                if (camera?.captureState == Camera.CaptureState.UNAVAILABLE || mode.progressBackgroundDrawable.progress < 0.005f) {
                    mode.progressBackgroundDrawable.progress = 0f
                } else {
                    // Fills the remaining bar to 1 over 250 ms before resetting, e.g. progress 0.6
                    // animates 0.6 to 1.0.
                    val animator = ValueAnimator.ofFloat(mode.progressBackgroundDrawable.progress, 1f)
                    animator.duration = 250
                    animator.addUpdateListener { animator ->
                        mode.progressBackgroundDrawable.progress = animator.animatedValue as Float
                    }
                    animator.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }
                        override fun onAnimationRepeat(animation: Animator) {
                        }
                        override fun onAnimationEnd(animation: Animator) {
                            mode.resetCaptureProgressOperation.schedule(120) // small delay before reset progress
                        }
                        // A cancelled fill still resets the bar, with no delay, so progress never
                        // stays partly drawn.
                        override fun onAnimationCancel(animation: Animator) {
                            mode.resetCaptureProgressOperation.schedule()
                        }
                    })
                    animator.start()
                }
            }

            // start processing if it is really needed
            if (args.newValue == Camera.ShutterState.CLOSED) {
                val camera = mode.camera

                // show processing dialog only if capture is still ongoing after a short time
                val timeSpent = SystemClock.elapsedRealtime() - mode.captureStartTime
                // Shows the dialog only when capture is still running more than 400 ms after it
                // started; shorter captures finish without it.
                if (camera?.captureState == Camera.CaptureState.CAPTURING && timeSpent > 400L) {
                    // A dialog already shown for this capture is kept, not opened twice.
                    if (isInvalid(mode.processingDialogHandle)) {
                        var processingTextResId = R.string.night_mode_picturing_processing
                        mode.deviceStateManager?.let { deviceStateManager ->
                            if (deviceStateManager.batteryLevel < DeviceStateManagerImpl.FEATURE_THRESHOLD_LOW_BATTERY_LEVEL.getInt()) {
                                processingTextResId = R.string.night_mode_picture_processing_low_battery
                            }
                        }

                        // A missing processing dialog leaves the handle invalid, so a later
                        // shutter close may try again.
                        mode.processingDialogHandle = mode.processingDialog?.show(mode.processingIconDrawable,
                                mode.getString(processingTextResId)) ?: Handle.INVALID
                        mode.processingIconDrawable.start()
                    }
                }
            }
        }
    }

    private object FilterIdComparator : Comparator<String> {

        override fun compare(o1: String, o2: String): Int {
            val index1 = FILTER_ORDERING.indexOf(o1)
            val index2 = FILTER_ORDERING.indexOf(o2)
            // Filters listed in FILTER_ORDERING keep that order and come before all others;
            // unlisted ones follow in string order, e.g. a listed id precedes any unlisted id.
            return if (index1 >= 0) {
                if (index2 >= 0) {
                    index1 - index2
                } else {
                    -1
                }
            } else if (index2 >= 0) {
                1
            } else {
                o1.compareTo(o2)
            }
        }
    }

    private object TripodSupportExtraHandler : EventHandler<IntentEventArgs> {
        override fun onEventReceived(source: EventSource, key: EventKey<IntentEventArgs>, eventArgs: IntentEventArgs) {
            // Tells the intent's receiver whether tripod night capture is supported; a null intent
            // gets nothing.
            eventArgs.intent?.putExtra("isTripodNightCaptureSupported", FEATURE_IS_TRIPOD_SUPPORTED.isTrue)
        }
    }

}
