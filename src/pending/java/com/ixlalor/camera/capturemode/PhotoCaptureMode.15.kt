package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isValid
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.SimpleFilterPanelItem
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.setSelectedItem
import com.ixlalor.camera.ui.uiState
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.util.Feature

/**
 * Photo mode implementation.
 */
@Suppress("TooManyFunctions")
class PhotoCaptureMode(captureMode: BuiltInCaptureModeInfo) : AbstractPhotoCaptureMode(captureMode), BuiltInCaptureMode {

	companion object {
        internal val FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING = Feature.create("PhotoCaptureMode.SyncFiltersBetweenLensFacing")
        /** When this feature is enabled, front camera switches camera lens by rotation. */
        private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")
    }

    // Enumeration for long press behavior.
    internal enum class LongPressBehavior {
        // Do nothing.
        NONE,
        // Start burst photo.
        BURST_PHOTO,
        // Start QuickVideo.
        QUICK_VIDEO
    }

	// Members.
    internal var filterPanel: FilterPanel? = null
    internal var fullSizePictureCamera: FullPictureSizeCamera? = null
    internal var macroCamera: MacroCamera? = null
    internal var zoomControl: ZoomControl? = null

    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    private var filterItemsSetupHandle: Handle? = null
    private var filterPanelLensFacing: CameraInfo.LensFacing? = null
    private val infraredCameras = CameraLensFacingMap<InfraredCamera>()
    private var isFrontCameraAutoSwitchEnabledByRotation = false
    internal var longPressBehavior = LongPressBehavior.NONE
    private val monoCameras = CameraLensFacingMap<MonoCamera>()
    private val supportedFilterId = CameraLensFacingMap<ArrayList<String>>()
    private var useFrontUltraWide = false

    /**
     * Set discrete zoom factor.
     *
     * @param factor Zoom factor.
     */
    @AccessOnDependencyThread
    private fun setDiscreteZoomFactor(factor: Float): OperationResult {
        // check state
        if (this.isCaptureUIDisabled) {
            // Zoom changes are refused while capture UI is disabled or a capture is running.
            return OperationResult.FAILED
        }
        if (this.isCapturing) {
            return OperationResult.FAILED
        }

        // switch full size picture camera
        if (this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)) {
            val targetCamera = this.decideTargetFullSizePictureCamera(factor)
            if (targetCamera == null) {
                Log.e(TAG, "setDiscreteZoomFactor() - Find target full size picture camera failed")
                return OperationResult.FAILED
            }

            // Full size picture is enabled before the zoom is set so the factor applies to the
            // chosen target camera.
            val previousLambda = fun() {
                this.enableFullSizePicture(targetCamera)
                targetCamera.zoom = factor
            }

            (when (targetCamera.lensType) {
                // A multi-lens camera switches without suspending preview; other lens types apply
                // the change inside suspendCameraPreview. A null result from either path is
                // treated as failure.
                CameraInfo.LensType.MULTIPLE -> previousLambda()
                else -> this.onePlusCamera.suspendCameraPreview { previousLambda() }
            }) ?: let {
                Log.e(TAG, "setDiscreteZoomFactor() - Find target full size picture camera failed")
                return OperationResult.FAILED
            }
        } else {
            // Multi-lens cameras handle zoom themselves, so no lens switch is needed here and the
            // result is NONE rather than SUCCEEDED.
            if (this.camera?.isMultiLenses == true) {
                return OperationResult.NONE
            }

            // Front camera: any factor not within 0.001 of 1.0 selects ultra-wide, e.g. 0.8 gives
            // true and 1.0005 gives false.
            if (this.camera?.lensFacing == CameraInfo.LensFacing.FRONT) {
                // auto switch between front wide and front ultra-wide
                this.isFrontCameraAutoSwitchEnabledByRotation = if (FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
                        && this.camera?.lensType == CameraInfo.LensType.WIDE && this.rotation.isLandscape) true else false

                // cancel auto switch task by rotation
                this.switchBetweenFrontCamerasByRotationOperation.cancel()

                // switch camera
                this.useFrontUltraWide = !factor.isCloseTo(1.0f, 0.001f)
                // The camera is re-evaluated after useFrontUltraWide changes, which carries out
                // the lens switch.
                this.invalidateCamera()
            }
        }

        return OperationResult.SUCCEEDED
    }

    /**
     * Set state for auto-test.
     *
     * @param key Key of state.
     * @param value Value of state.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun setStateForAutoTest(key: String, value: Any): OperationResult {
        // check mode
        if (!this.isEnteringOrEntered)
            // State changes for auto-test apply only while this mode is entering or entered.
            return OperationResult.NONE

        // change state by key
        when (key) {
            // discrete digital zoom
            "DigitalZoom" -> {
                if (value is Float) {
                    // check UI state
                    if (this.zoomControl?.uiState == ZoomControl.UIState.OPENING
                        || this.zoomControl?.uiState == ZoomControl.UIState.OPENED) {
                        // Discrete zoom through the switcher is skipped while the continuous zoom
                        // control is opening or open.
                        return OperationResult.NONE
                    }
                    // Without a front camera zoom switcher there are no discrete steps to choose
                    // from, so the result is NONE.
                    val switcher = this.frontCameraZoomSwitcher ?: return OperationResult.NONE
                    // Matches a switcher item within 0.01 of the requested value, e.g. 0.6 matches
                    // an item targeting 0.605; the item's exact targetZoom is then applied rather
                    // than the requested value.
                    val item = switcher.items.firstOrNull {
                        (it as ZoomSwitcherItem).targetZoom.isCloseTo(value, 0.01f)
                    }
                    if (item != null) {
                        this.discreteZoomFactor = item.targetZoom
                        return OperationResult.SUCCEEDED
                    }
                    return OperationResult.FAILED
                } else
                    return OperationResult.FAILED
            }

            // super macro
            "IsSuperMacroEnabled" -> {
                if (value is Boolean) {
                    // check camera
                    if (this.macroCamera == null)
                        return OperationResult.FAILED

                    // switch macro mode
                    this.onePlusCamera.suspendCameraPreview {
                        if (value) {
                            // Macro excludes quick snapshot and full size picture, so those are
                            // disabled before macro is enabled; turning macro off restores quick
                            // snapshot.
                            this.disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
                            this.disableFullSizePicture()
                            this.enableMacro()
                        } else {
                            this.disableMacro()
                            this.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
                        }
                        this.invalidateCamera()
                        OperationResult.SUCCEEDED
                    }
                    return OperationResult.SUCCEEDED
                } else {
                    Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Boolean.Companion}")
                    return OperationResult.FAILED
                }
            }

            // picture format
            "PictureFormat" -> {
                if (value is String) {
                    // check camera
                    val targetCamera = this.camera?.asInterface(ZoomCamera::class.java)
                            ?.let { this.decideTargetFullSizePictureCamera(it.zoom) } ?: return OperationResult.FAILED

                    // switch picture format
                    val previousLambda = fun() {
                        // valueOf throws IllegalArgumentException for a string that is not a
                        // PictureFormat name.
                        if (AbstractPhotoCaptureMode.PictureFormat.valueOf(value) == AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE) {
                            this.disableMacro()
                            this.disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
                            this.enableFullSizePicture(targetCamera)
                        } else {
                            this.disableFullSizePicture()
                            this.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
                        }
                    }

                    when (targetCamera.lensType) {
                        CameraInfo.LensType.MULTIPLE -> previousLambda()
                        else -> this.onePlusCamera.suspendCameraPreview { previousLambda() }
                    }

                    return OperationResult.SUCCEEDED
                } else
                    return OperationResult.FAILED
            }
            // long press
            "LongPress" -> {
                if (value is Int) {
                    // Bit 1 is checked first, so a value with both bits set (e.g. 3) selects burst
                    // photo; a value with neither bit fails.
                    if ((value and 1) != 0) {
                        this.longPressBehavior = LongPressBehavior.BURST_PHOTO
                        return OperationResult.SUCCEEDED
                    }
                    if ((value and 2) != 0) {
                        this.longPressBehavior = LongPressBehavior.QUICK_VIDEO
                        return OperationResult.SUCCEEDED
                    }
                    return OperationResult.FAILED
                }
                else {
                    Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Int.Companion}")
                    return OperationResult.FAILED
                }
            }
        }

        // not supported
        return OperationResult.NONE
    }

    // Setup filter panel items if it is not setup yet.
    @AccessOnDependencyThread
    private fun setupFilterPanel(setupAgain: Boolean = false) {
        // The initial filter tag is read per lens facing, falling back to "Empty" when nothing is
        // stored.
        val camera = this.camera
        if (camera != null) {
            val initFilter = if (camera.isBackCamera) {
                this.settings.getString("Filter.Back", "Empty")
            } else {
                this.settings.getString("Filter.Front", "Empty")
            }
            this.setupFilterPanel(initFilter, setupAgain)
        }
    }

    @AccessOnDependencyThread
    private fun setupFilterPanel(initFilterTag: String = "Empty", setupAgain: Boolean = false) {
        // check state
        if (!this.isEnteringOrEntered)
            return

        val camera = this.camera ?: return
        val cameraFacing = camera.lensFacing ?: return

        // check previous items
        if (this.filterItemsSetupHandle.isValid) {
            if (setupAgain) {
                Log.w(TAG, "setupFilterPanel() - Setup again")
                // close() returns the value stored back, so the old handle is not reused after
                // release.
                this.filterItemsSetupHandle = this.filterItemsSetupHandle.close()
            } else {
                // Items already set up for this lens facing are kept; only a facing change or
                // setupAgain releases and rebuilds them.
                if (this.filterPanelLensFacing == cameraFacing)
                    return
                Log.w(TAG, "setupFilterPanel() - Different camera lens facing, release items")
                this.filterItemsSetupHandle = this.filterItemsSetupHandle.close()
            }
        }

        // check filter IDs
        val filterIdList = this.supportedFilterId[cameraFacing] ?: return

        // check panel
        val panel = this.filterPanel ?: return
        val onePlusCamera = this.onePlusCamera

        // prepare items
        val itemList = ArrayList<FilterPanel.Item>()

        // The "Empty" item is always first and marked default so the panel has a no-filter choice.
        var item: SimpleFilterPanelItem? = SimpleFilterPanelItem(onePlusCamera, "Empty",
                R.string.filter_none, R.drawable.filter_none)
        item!!.isDefault = true
        itemList.add(item)

        // Unknown IDs map to null and are skipped, so filterIdList may hold IDs with no panel
        // item; order in the panel follows filterIdList after the leading "Empty" item.
        for (id in filterIdList) {
            // create item
            item = when (id) {
                "BeautyPlus" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_beautyplus, R.drawable.filter_photo_beautyplus)
                "NorthCalifornia" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_north_california, R.drawable.filter_photo_north_california)
                "Insjuno" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_insjuno, R.drawable.filter_photo_insjuno)
                "SweetSnap" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_sweetsnap, R.drawable.filter_photo_sweetsnap)
                "Pop" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_pop, R.drawable.filter_photo_pop)
                "B612" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_b612, R.drawable.filter_photo_b612)
                "Soft" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_soft, R.drawable.filter_photo_soft)
                "Sarek" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_sarek, R.drawable.filter_photo_sarek)
                "BlackWhite" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_black_white_new, R.drawable.filter_black_white)
                "SnapSeed" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_snapseed, R.drawable.filter_photo_snapseed)
                "FaceApp" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_FaceApp, R.drawable.filter_photo_faceapp)
                "Insclare" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_insclare, R.drawable.filter_photo_insclarendon)
                "Vaeroy" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_vaeroy, R.drawable.filter_photo_vaeroy)
                "Yllaas" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_yllaas, R.drawable.filter_photo_yllaas)
                "Insvalencia" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_insvalencia, R.drawable.filter_photo_insvalencia)
                "YouCam" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_youcam, R.drawable.filter_photo_youcam)
                "NightCity" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_night_city, R.drawable.filter_photo_night_city)
                else -> null
            }

            if (item != null)
                itemList.add(item)
        }

        // special items
        if (this.infraredCameras.containsKey(cameraFacing)
                && !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)
                && !this.isSimpleFeatureCameraEnabled(this.macroCamera)) {
            item = SimpleFilterPanelItem(onePlusCamera, "InfraredCamera",
                    R.string.filter_infrared, R.drawable.filter_photo_infrared)
            itemList.add(item)
        }
        if (this.monoCameras.containsKey(cameraFacing)
                && !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)
                && !this.isSimpleFeatureCameraEnabled(this.macroCamera)) {
            item = SimpleFilterPanelItem(onePlusCamera, "MonoCamera",
                    R.string.filter_mono, R.drawable.filter_mono)
            itemList.add(item)
        }

        // setup items
        if (itemList.size > 1) {
            this.filterItemsSetupHandle = panel.setup(itemList)
            if (this.filterItemsSetupHandle.isValid) {
                Log.d(TAG, "setupFilterPanel() - Select initial item: $initFilterTag")
                // When the stored tag is not among the items built for this camera, the stored
                // filter is cleared so the next setup starts from the default.
                val targetItem = panel.findItemByTag(initFilterTag)
                if (targetItem != null)
                    panel.setSelectedItem(targetItem)
                else {
                    Log.w(TAG, "setupFilterPanel() - Cannot not find $initFilterTag, reset filter")
                    val cameraInfo = this.camera
                    if (cameraInfo != null) {
                        // With filters synced between lens facings, an unknown tag on one side
                        // clears both stored filters so front and back stay consistent.
                        if (FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING.isTrue) {
                            this.settings.set("Filter.Back", null)
                            this.settings.set("Filter.Front", null)
                        } else if (cameraInfo.isBackCamera) {
                            this.settings.set("Filter.Back", null)
                        } else if (cameraInfo.isFrontCamera) {
                            this.settings.set("Filter.Front", null)
                        }
                    }
                }
            }
        }
        // Recorded even when no items were set up, so a later call for the same facing with no
        // valid handle still proceeds to set up, while a valid handle for this facing returns
        // early.
        this.filterPanelLensFacing = cameraFacing
    }

}
