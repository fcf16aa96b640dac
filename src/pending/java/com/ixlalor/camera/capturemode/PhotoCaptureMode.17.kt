package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isValid
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MacroSuggestionCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.zoom
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeComparator
import kotlin.math.roundToInt

/**
 * Photo mode implementation.
 */
class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    // Private fields.
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    private var fullSizePictureCameras = CameraLensFacingMap<HashSet<FullPictureSizeCamera>>()
    internal var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var fullSizePictureSwitcher: ZoomSwitcher? = null
    private var fullSizePictureToastHandle: Handle? = null
    internal var infraredCamera: InfraredCamera? = null
    internal var isAutoMacroEnabled = false
    internal var macroCamera: MacroCamera? = null
    internal var macroSuggestionCamera: MacroSuggestionCamera? = null
    internal var macroSuggestionHandle: Handle? = null
    private var macroSuggestionPausedHandle: Handle? = null
    private var monoCamera: MonoCamera? = null
    private var primaryButtonCurrentDragX = 0f
    private var primaryButtonPreviousDragX = 0f
    private var quickVideoRecordingZoomSwitcher: ZoomSwitcher? = null
    private val quickVideoRecordingZoomSwitcherItem = ZoomSwitcherItem(1f, 1f, null, null, null)
    private val selectedCameras = CameraLensFacingMap<HashSet<Camera>>()
    val supportedDiscreteZoomFactors: MutableList<Float> = ArrayList()
    private val updateDraggingZoomValueOperation = UniqueDispatcherOperation { updateDraggingZoomValue() }
    internal var zoomControl: ZoomControl? = null

    @AccessOnDependencyThread
    internal fun toggleFullSizePicture(fullSizePictureCamera: FullPictureSizeCamera) {
        // cancel previous hint
        fullSizePictureToastHandle = close(fullSizePictureToastHandle)

        // toggle according to the state of the current full size picture camera
        if (!isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)) {
            // disable conflict features
            disableMacro()
            // Full size picture, macro and quick snapshot exclude one another, so the others are
            // disabled before this one is enabled.
            disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
            // enable feature
            enableFullSizePicture(fullSizePictureCamera);

            // show hint
            val sizeInMp = this.fullSizePictureCamera?.supportedPictureSizes
                ?.maxWithOrNull(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1000000f).roundToInt() }
            var stringResId = R.string.full_size_picutre_enabled_hint
            if (sizeInMp == 64)
                stringResId = R.string.full_size_picutre_enabled_hint_64mp
            fullSizePictureToastHandle = onePlusCamera.showToast(getString(stringResId))
        } else { // Photo Normal
            // disable feature
            disableFullSizePicture()
            // Quick snapshot is restored whenever full size picture is turned off.
            enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)

            // show hint
            val sizeInMp = camera?.pictureSizes
                ?.maxWithOrNull(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1000000f).roundToInt() }
            var stringResId = R.string.full_size_picutre_disabled_hint
            // The 64 MP disabled hint is chosen when the normal picture size rounds to 16 MP.
            if (sizeInMp == 16)
                stringResId = R.string.full_size_picutre_disabled_hint_64mp
            fullSizePictureToastHandle = onePlusCamera.showToast(getString(stringResId))
        }

        // The UI update is scheduled with a delay value of 1024 rather than run immediately.
        scheduleUpdateUI(1024L)
    }

    @AccessOnDependencyThread
    private fun toggleMacro() {
        // pause macro suggestion
        macroSuggestionCamera?.let { macroSuggestionCamera ->
            macroSuggestionPausedHandle = macroSuggestionCamera.pauseSuggestion()
        }
        if (!isSimpleFeatureCameraEnabled(macroCamera)) {
            // disable conflict features
            disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
            // Full size picture conflicts with macro, so it is turned off first.
            disableFullSizePicture()
            // enable feature
            enableMacro()
        } else {
            // disable feature
            disableMacro()
            enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
        }
    }

    @AccessOnDependencyThread
    private fun updateAutoMacroFromSettings() {
        // Settings are read only while the mode is active and a macro camera exists; otherwise the
        // previous value of the flag stays.
        if (!isEnteringOrEntered)
            return
        if (macroCamera == null)
            return
        // Auto macro defaults to enabled when the setting has never been stored.
        isAutoMacroEnabled = settings.getBoolean(settingsKeyIsAutoMacroEnabled, true)
    }

    @AccessOnDependencyThread
    private fun updateCameraSwitcherVisibility() {
        // Switching cameras is blocked while infrared, mono or macro is active, except that macro
        // still allows it while a suggestion handle is valid.
        setCameraSwitcherEnabled(
            !isSimpleFeatureCameraEnabled(infraredCamera)
                    && !isSimpleFeatureCameraEnabled(monoCamera)
                    && (!isSimpleFeatureCameraEnabled(macroCamera) || isValid(macroSuggestionHandle)))
    }

    @AccessOnDependencyThread
    private fun updateDraggingZoomValue() {
        // update for dragging zoom
        if (!isEnteringOrEntered) {
            return
        }

        // A drag toward the centre (magnitude shrinking on either side) only moves the baseline
        // and leaves zoom unchanged; zoom changes only while the finger moves outward or holds
        // past 0.9 from the centre.
        if (primaryButtonCurrentDragX >= 0 && primaryButtonCurrentDragX < primaryButtonPreviousDragX) {
            primaryButtonPreviousDragX = primaryButtonCurrentDragX
        } else if (primaryButtonCurrentDragX < 0 && primaryButtonCurrentDragX > primaryButtonPreviousDragX) {
            primaryButtonPreviousDragX = primaryButtonCurrentDragX
        } else {
            zoomControl?.zoomAdapter?.let { zoomAdapter ->
                // get step factor
                val defaultStep = if (zoomAdapter.zoom > 0.9) {
                    FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_WIDE_STEP_FACTOR.getFloat(0.1f)
                } else {
                    FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_ULTRA_WIDE_STEP_FACTOR.getFloat(0.1f)
                }
                // get next zoom value according to drag direction
                val newZoomValue = when {
                    primaryButtonCurrentDragX > primaryButtonPreviousDragX -> zoomAdapter.zoom + defaultStep
                    primaryButtonCurrentDragX < primaryButtonPreviousDragX -> zoomAdapter.zoom - defaultStep
                    // Holding still near the edge keeps zooming: with a previous position of at
                    // least 0.9 on the positive side, every tick adds one step even though the
                    // position has not changed.
                    Math.signum(primaryButtonCurrentDragX) == 1f && primaryButtonPreviousDragX >= 0.9F -> zoomAdapter.zoom + defaultStep
                    Math.signum(primaryButtonCurrentDragX) == -1f && primaryButtonPreviousDragX <= -0.9f -> zoomAdapter.zoom - defaultStep
                    else -> zoomAdapter.zoom
                }
                // update zoom adapter
                zoomAdapter.zoom = newZoomValue

                // update quick video recording zoom switcher
                quickVideoRecordingZoomSwitcher?.let { zoomSwitcher ->
                    // update displayed zoom
                    quickVideoRecordingZoomSwitcherItem.setDisplayedZoom(zoomAdapter.zoom)
                    // invalid quick video recording zoom item
                    zoomSwitcher.invalidateItem(quickVideoRecordingZoomSwitcherItem)
                }

                // update previous drag x
                primaryButtonPreviousDragX = primaryButtonCurrentDragX

                Log.d(TAG, "updateDraggingZoomValue - Current zoomValue ${zoomAdapter.zoom}")
            }
        }

        // schedule next update
        updateDraggingZoomValueOperation.schedule(FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL.getLong(
            30L))
    }

    @AccessOnDependencyThread
    private fun updateFullSizePictureSwitcher() {
        var compatCamera: Camera? = null
        val camera = camera
        val lensFacing = camera?.lensFacing
        // clear old items
        fullSizePictureSwitcher?.clearItems()
        // update new items
        fullSizePictureSwitcher?.let { switcher ->
            // list all full size picture supported cameras
            val definedCameras = fullSizePictureCameras[lensFacing]?.toList() ?: emptyList()
            if (definedCameras.isNotEmpty()) {
                // find out the first camera as a reference
                compatCamera = selectedCameras[lensFacing]?.first()
                // last camera with multiple lenses, if any
                val fullSizePictCompatFrontCamera = definedCameras.lastOrNull { it.lensType == CameraInfo.LensType.MULTIPLE }
                // create switcher item from defined cameras
                if (compatCamera != null) {
                    // With a multiple-lens camera among the defined cameras, its own discrete zoom
                    // factors are used and the per-lens FOV calculation is skipped; note the
                    // discrete zoom factor list is not cleared or filled on this path.
                    if (fullSizePictCompatFrontCamera == null) {
                        supportedDiscreteZoomFactors.clear()
                        // create switcher's items
                        var drawable : Drawable?
                        var zoomUpdatedFactor : Float
                        // Items are added from the last defined camera to the first, so the
                        // switcher order follows the reverse of the set's iteration order.
                        for (i in (definedCameras.size - 1) downTo 0) {
                            var strId: Int? = null
                            val typeTemp: CameraInfo.LensType = definedCameras[i].lensType
                            when (typeTemp) {
                                CameraInfo.LensType.DEFAULT -> {
                                    strId = R.id.zoom_control_switcher_item_default
                                    drawable = getDrawable(R.drawable.zoom_switcher_item_default_icon)
                                }
                                CameraInfo.LensType.WIDE -> {
                                    strId = R.id.zoom_control_switcher_item_wide
                                    drawable = getDrawable(R.drawable.zoom_switcher_item_wide_icon)
                                }
                                CameraInfo.LensType.TELE -> {
                                    strId = R.id.zoom_control_switcher_item_tele
                                    drawable = getDrawable(R.drawable.zoom_switcher_item_tele_icon)
                                }
                                else -> {
                                    // Lens types other than DEFAULT, WIDE and TELE get no slot and
                                    // no entry in the discrete zoom factors.
                                    drawable = null
                                }
                            }

                            // update slot factor
                            if (drawable != null) {
                                // The FOV ratio is relative to the first selected camera, so the
                                // slot factor is its inverse: a lens whose ratio against the
                                // reference is 2 gets a 0.5x slot.
                                zoomUpdatedFactor = calculateFovRatio(definedCameras[i], compatCamera!!)
                                val supportedDiscreteZoomFactors = supportedDiscreteZoomFactors
                                supportedDiscreteZoomFactors.add(1f / zoomUpdatedFactor)
                                switcher.addItem(ZoomSwitcherItem(1f / zoomUpdatedFactor, 1f / zoomUpdatedFactor, drawable, null, strId))
                            }
                        }
                    } else {
                        // add the multiple lens camera's factors into the slots directly
                        for (camera_temp in definedCameras) {
                            // Only the last multiple-lens camera found contributes slots; other
                            // defined cameras are ignored.
                            if (fullSizePictCompatFrontCamera == camera_temp) {
                                val factorsBackWide = camera_temp.supportedDiscreteZoomFactors
                                for (factorWide in factorsBackWide) {
                                    val zoomF = factorWide.toFloat()
                                    // add wide-angle slot
                                    if (zoomF < 1f) {
                                        switcher.addItem(
                                            ZoomSwitcherItem(
                                                zoomF,
                                                zoomF,
                                                getDrawable(R.drawable.zoom_switcher_item_wide_icon),
                                                null,
                                                R.id.zoom_control_switcher_item_wide
                                            )
                                        )
                                    } else if (isCloseTo(zoomF, 1f, 0.0001f)) {
                                        // add default slot
                                        switcher.addItem(
                                            ZoomSwitcherItem(
                                                1f,
                                                1f,
                                                getDrawable(R.drawable.zoom_switcher_item_default_icon),
                                                null,
                                                R.id.zoom_control_switcher_item_default
                                            )
                                        )
                                    } else if (zoomF > 1f) {
                                        // add tele slot
                                        switcher.addItem(
                                            ZoomSwitcherItem(
                                                zoomF,
                                                zoomF,
                                                getDrawable(R.drawable.zoom_switcher_item_tele_icon),
                                                null,
                                                R.id.zoom_control_switcher_item_tele
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    //Update rotation
                    fullSizePictureSwitcher?.onRotationChanged(onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation, 0L)
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateMultiSingleCamerasZoomSwitcher() {
        val camera = camera
        val lensFacing = camera?.lensFacing
        // check front camera
        if (lensFacing == CameraInfo.LensFacing.FRONT) {
                // Only the front camera uses this switcher; other lens facings leave it untouched.
                frontCameraZoomSwitcher?.let { zoomSwitcher ->
                    // get all cameras
                    var cameras = selectedCameras[lensFacing]
                    // prepare switcher items
                    if (cameras == null) cameras = HashSet()
                    zoomSwitcher.clearItems()

                    // With one or no front camera there is no switcher content; items are still
                    // cleared above so stale slots never remain.
                    if (cameras.size > 1) {
                        supportedDiscreteZoomFactors.clear()
                        // get the LensType.DEFAULT drawable
                        val drawableDefaultTemp: Drawable = getDrawable(R.drawable.zoom_switcher_item_default_front_icon)
                        // get the LensType.WIDE drawable
                        val drawableWideTemp: Drawable =
                            getDrawable(R.drawable.zoom_switcher_item_wide_front_icon)
                        // first camera as reference
                        val referenceCamera = cameras.first()
                        for (cameraTemp in cameras) {
                            // Factors are relative to the first camera in the set; a factor below
                            // 1 gets the wide icon, anything else the default icon.
                            val slotFactor = 1.0f / calculateFovRatio(cameraTemp, referenceCamera)
                            supportedDiscreteZoomFactors.add(slotFactor)
                            if (slotFactor < 1f) {
                                // add wide slot
                                zoomSwitcher.addItem(
                                    ZoomSwitcherItem(
                                        slotFactor, slotFactor, drawableWideTemp, drawableWideTemp.mutate(),
                                        R.id.zoom_control_switcher_item_wide
                                    )
                                )
                            } else {
                                // add default slot
                                zoomSwitcher.addItem(
                                    ZoomSwitcherItem(
                                        slotFactor, slotFactor, drawableDefaultTemp, drawableDefaultTemp.mutate(),
                                        R.id.zoom_control_switcher_item_default
                                    )
                                )
                            }
                        }
                        //Update rotation
                        val value = onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION)
                        zoomSwitcher.onRotationChanged(value, rotation, 0L)
                    }
                }
        }
    }

    companion object {
        // Private constants.
        private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUpdateInterval")
        private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_ULTRA_WIDE_STEP_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUltraWideStepFactor")
        private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_WIDE_STEP_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomWideStepFactor")
    }

}
