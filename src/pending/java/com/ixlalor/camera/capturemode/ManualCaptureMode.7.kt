package com.ixlalor.camera.capturemode

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.shutterState
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.evToStep
import com.ixlalor.camera.next.hardware.requestedExposureTime
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.widget.HistogramView
import com.ixlalor.camera.widget.LevelView
import com.ixlalor.drawable.EmptyDrawable
import java.util.HashMap

class ManualCaptureMode : AbstractPhotoCaptureMode()
                        , BuiltInCaptureMode {

    enum class CustomSettingsKey {
        DEFAULT,
        SETTINGS_1,
        SETTINGS_2
    }

    // Private fields

    private lateinit var cameraActivity: CameraActivity

    /**
     * The setting maps are keyed by custom settings slot so each slot keeps its own values;
     * lookups for a slot with no entry return null.
     */
    private lateinit var colorTemperatureMap: HashMap<CustomSettingsKey, Int>

    private var exposureControlCamera: ExposureControlCamera? = null
    
    private val exposureCompensationMap = HashMap<CustomSettingsKey, Int>()
    private val exposureTimeMap = HashMap<CustomSettingsKey, Long>()
    
    private val focusMap = HashMap<CustomSettingsKey, Float>()
    private lateinit var sensitivityMap: HashMap<CustomSettingsKey, Int>

    private var histogramView: HistogramView? = null

    private lateinit var lockRotationHandle: Handle
    private var isExposureCompensationSettingConverted: Boolean = false

    private var isHistogramMarginsUpdated: Boolean = false
    private var isLevelviewMarginsUpdated: Boolean = false

    private var levelView: LevelView? = null
    private lateinit var processingDialogHandle: Handle

    private var processingDialog: ProcessingDialog? = null
    private var processingIconDrawable: AnimationDrawable? = null
    private var saveCustomSettingsButton: ImageView? = null
    private var saveCustomSettingsButtonText: TextView? = null

    private var tutorialUIContainer: ViewGroup? = null

    private var viewfinder: Viewfinder? = null

    // Synchronize fields's change to settings
    @AccessOnDependencyThread
    private fun syncFieldsToSettings() {
        val settings = this.settings
        settings.set("ColorTemperature", colorTemperatureMap[getCustomSettingsKey()])
        settings.set("ExposureCompensation", exposureCompensationMap[getCustomSettingsKey()])
        settings.set("ExposureTime", exposureTimeMap[getCustomSettingsKey()])
        // Focus is stored in settings as an integer scaled by 10000, so a field value of 0.25 is
        // saved as 2500; the fractional part below 1/10000 is dropped by toInt(). The focus map
        // must already hold an entry for the current key, or the non-null assertion throws.
        settings.set("Focus", (focusMap[getCustomSettingsKey()]!! * 10000).toInt())
        settings.set("Sensitivity", sensitivityMap[getCustomSettingsKey()])
    }

    // Synchronize settings's change to fields
    @AccessOnDependencyThread
    private fun syncSettingsToFields() {
        val settings = this.settings
        colorTemperatureMap[getCustomSettingsKey()] = settings.getInt("ColorTemperature")
        // convert old EV to new exposure compensation
        if (!isExposureCompensationSettingConverted) {
            val exposureControlCamera = this.exposureControlCamera
            if (exposureControlCamera != null && settings.contains("Manual.EV")) {
                val ev = settings.getInt("Manual.EV")
                // The legacy key is cleared before the new value is written so a later sync never
                // converts it a second time.
                settings.set("Manual.EV", null)
                // The legacy EV was stored scaled by 10000, so a stored 5000 means 0.5 EV before
                // it is turned into a compensation step.
                settings["ExposureCompensation"] = exposureControlCamera.evToStep(ev.toFloat() / 10000)
                isExposureCompensationSettingConverted = true
            }
        }
        // Read after the migration above so the field picks up the converted compensation value
        // instead of a stale one.
        exposureCompensationMap[getCustomSettingsKey()] = settings.getInt("ExposureCompensation")
        exposureTimeMap[getCustomSettingsKey()] = settings.getLong("ExposureTime")
        // Inverse of the scaling used when saving: a stored 2500 becomes 0.25 in the focus map.
        focusMap[getCustomSettingsKey()] = settings.getInt("Focus").toFloat() / 10000
        sensitivityMap[getCustomSettingsKey()] = settings.getInt("Sensitivity")
        Log.d(TAG, "syncSettingsToFields() - Color temperature : " + colorTemperatureMap[getCustomSettingsKey()]
                + ", exposure compensation : " + exposureCompensationMap[getCustomSettingsKey()] + ", exposure time : " + exposureTimeMap[getCustomSettingsKey()]
                + ", focus : " + focusMap[getCustomSettingsKey()] + ", sensitivity : " + sensitivityMap[getCustomSettingsKey()])
    }

    // Update margins for histogram container
    @AccessOnDependencyThread
    private fun updateHistogramMargins() {
        val histogramView = this.histogramView ?: return
        val viewfinder = this.viewfinder ?: return
        val cameraPreviewBounds = viewfinder[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS] ?: return
        val isRtl = (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
        val topMargin: Int
        val leftMargin: Int
        // Histogram position depends on rotation; in landscape the preview's vertical centre
        // becomes the horizontal offset, and RTL layouts mirror it against the screen height
        // because marginStart is measured from the other side.
        when (rotation) {
            Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT -> {
                topMargin = obtainStyledDimensionPixels(R.attr.manualPreviewHistogramMarginTopPort)
                // Centres the histogram on the preview: for a centre x of 540 and width 300, the
                // start margin is 540 - 150 = 390.
                leftMargin = (cameraPreviewBounds.centerX() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
            }
            Rotation.LANDSCAPE -> {
                topMargin = obtainStyledDimensionPixels(R.attr.manualPreviewHistogramMarginTopLand)
                leftMargin = if (isRtl) {
                    (screenSize.height - cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
                else {
                    (cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
            }
            Rotation.INVERSE_LANDSCAPE -> {
                topMargin = obtainStyledDimensionPixels(R.attr.manualPreviewHistogramMarginTopLand)
                leftMargin = if (isRtl) {
                    (cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
                else {
                    (screenSize.height - cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
            }
        }
        val lp = histogramView.layoutParams
        // Margins are applied only for margin-capable layout params; the updated flag stays false
        // otherwise.
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin = topMargin
            lp.marginStart = leftMargin
            isHistogramMarginsUpdated = true
            Log.d(TAG, "updateHistogramContainerBounds() - Top : $topMargin, LeftMargin : $leftMargin")
        }
        histogramView.requestLayout()
        // A UI refresh is scheduled after 256 ms so the layout request has time to take effect.
        this.scheduleUpdateUI(256L)
    }

    // Update margins for levelView container
    @AccessOnDependencyThread
    private fun updateLevelviewMargins() {
        val levelView = this.levelView ?: return
        val viewfinder = this.viewfinder ?: return
        val cameraPreviewBounds = viewfinder[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS]?: return
        // The level view is centred on the preview both ways: a centre y of 1000 with size 200
        // gives a top margin of 900.
        val topMargin = (cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualLevelViewSize)/2).toInt()
        val leftMargin = when(rotation) {
            Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT, Rotation.LANDSCAPE -> (cameraPreviewBounds.centerX() - obtainStyledDimensionPixels(R.attr.manualLevelViewSize)/2).toInt()
            // In inverse landscape the horizontal offset is mirrored against the screen width.
            Rotation.INVERSE_LANDSCAPE -> (screenSize.width - cameraPreviewBounds.centerX() - obtainStyledDimensionPixels(R.attr.manualLevelViewSize)/2).toInt()
        }
        val lp = levelView.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin = topMargin
            lp.marginStart = leftMargin
            isLevelviewMarginsUpdated = true
            Log.d(TAG, "updateLevelViewContainerBounds() - Top : $topMargin, LeftMargin : $leftMargin")
        }
        levelView.requestLayout()
        this.scheduleUpdateUI(256L)
    }

    // Update processing dialog
    @AccessOnDependencyThread
    private fun updateProcessingDialog() {
        val exposureTime = this.exposureControlCamera?.requestedExposureTime ?: 0L
        val shutterState = this.photoCaptureController.shutterState
        // The long-exposure dialog is shown only while capturing with a requested exposure above
        // 500000000, that is 0.5 s in nanoseconds; any other state closes it.
        if (shutterState == Camera.ShutterState.CAPTURING && exposureTime > 500000000L) {
            // Showing only when the handle is invalid keeps repeated updates during one capture
            // from opening a second dialog.
            if(processingDialogHandle.isInvalid) {
                if (this.processingIconDrawable == null) {
                    this.processingIconDrawable = getDrawable(R.drawable.processing) as AnimationDrawable
                }
                // If no processing dialog exists, the handle stays invalid so the next update
                // tries again.
                this.processingDialogHandle = this.processingDialog?.show(this.processingIconDrawable, getString(R.string.manual_capture_long_exposure_tips)) ?: Handle.INVALID
                this.processingIconDrawable?.start()
            }
        } else {
            // Closing returns the handle to store, so the dialog is dismissed at most once and the
            // icon animation stops with it.
            this.processingDialogHandle = this.processingDialogHandle.close()
            this.processingIconDrawable?.stop()
        }
    }

    // Update drawable for save custom settings button
    @AccessOnDependencyThread
    private fun updateSaveCustomSettingsDrawable() {
        val drawable: Drawable?
        val text: String
        when(getCustomSettingsKey()) {
            CustomSettingsKey.SETTINGS_1 -> {
                drawable = getDrawable(R.drawable.icon_manual_save_settings_1)
                text = getString(R.string.action_item_custom_settings_c1)
            }
            CustomSettingsKey.SETTINGS_2 -> {
                drawable = getDrawable(R.drawable.icon_manual_save_settings_2)
                text = getString(R.string.action_item_custom_settings_c2)
            }
            else -> {
                drawable = EmptyDrawable()
                text = ""
            }
        }
        saveCustomSettingsButton?.setImageDrawable(drawable)
        saveCustomSettingsButtonText?.setText(text)
    }

    // Update enabling state for save custom settings button
    @AccessOnDependencyThread
    private fun updateSaveCustomSettingsEnablingState() {
        var enabled = false
        // The default key has no save button state to manage, so its enabled state is left
        // untouched.
        when(getCustomSettingsKey()) {
            CustomSettingsKey.SETTINGS_1 , CustomSettingsKey.SETTINGS_2 -> {
                val settings = this.settings
                val button = this.saveCustomSettingsButton
                if (button != null) {
                    // The button turns on as soon as any current value differs from what is stored
                    // for the selected custom slot; checks stop at the first difference.
                    if (settings.getEnum("PictureFormat", AbstractPhotoCaptureMode.PictureFormat::class.java) != this.pictureFormat) {
                        enabled = true
                    } else if (settings.getInt("ColorTemperature") != colorTemperatureMap[getCustomSettingsKey()]){
                        enabled =  true
                    } else if (settings.getInt("ExposureCompensation") != exposureCompensationMap[getCustomSettingsKey()]){
                        enabled = true
                    } else if (settings.getLong("ExposureTime")!= exposureTimeMap[getCustomSettingsKey()]){
                        enabled = true
                    } else if (settings.getInt("Focus")!= (focusMap[getCustomSettingsKey()]!! * 10000).toInt()){
                        enabled = true
                    } else if (settings.getInt("Sensitivity")!= sensitivityMap[getCustomSettingsKey()]){
                        enabled = true
                    }else{
                        // When every stored value matches, the countdown timer for the active lens
                        // decides; an unknown lens facing leaves the button disabled.
                        when(camera?.lensFacing){
                            CameraInfo.LensFacing.BACK -> {
                                enabled = settings.getLong("ManualCountDownTimer.Back") != this.photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS]!!.seconds
                            }
                            CameraInfo.LensFacing.FRONT -> {
                                enabled = settings.getLong("ManualCountDownTimer.Front") != this.photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS]!!.seconds
                            }
                            else ->{
                                enabled = false
                            }
                        }
                    }
                    button.isEnabled = enabled
                }
            }
            else -> {}
        }
    }

    // Update visibility of tutorial UI
    @AccessOnDependencyThread
    private fun updateTutorialUIVisibility() {
        // Any rotation lock is released first, whether the tutorial is being hidden or shown, so
        // it never outlives this change.
        this.lockRotationHandle = this.lockRotationHandle.close()
        val tutorialUIContainer = this.tutorialUIContainer ?: return
        // Visibility toggles: a visible tutorial fades out over 200 ms and is emptied, and a
        // hidden one is shown only when it has content.
        if (tutorialUIContainer.visibility == View.VISIBLE) {
            hide(tutorialUIContainer, 200) {
                // Children are removed only after the hide animation ends, so the content stays on
                // screen while it fades.
                tutorialUIContainer.removeAllViews()
                tutorialUIContainer.visibility = View.GONE
            }
        } else {
            if (tutorialUIContainer.childCount > 0) {
                show(tutorialUIContainer, 200)
            }
        }
    }
}
