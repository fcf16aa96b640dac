package com.ixlalor.camera.capturemode

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Range
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.R
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.SimpleZoomAdapter
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.setEnabled
import com.ixlalor.camera.ui.actionpanel.setIconEnabled
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.camera.ui.zoom
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.util.Feature

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {
    /**
     * companion
     */
    companion object {

        // Feature keys
        private val FEATURE_MAX_MACRO_ZOOM = Feature.create("PhotoCaptureMode.MaxMacroZoom")
        private val FEATURE_MIN_ENABLE_MACRO_ZOOM_SENSOR_SIZE = Feature.create("PhotoCaptureMode.MinEnableMacroZoomSensorSize")
    }

    // Variables
    internal var filterPanel: FilterPanel? = null
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    private var fullSizePictureActionItem: FullSizePictureActionItem? = null
    internal var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var fullSizePictureSwitcher: ZoomSwitcher? = null
    internal var infraredCamera: InfraredCamera? = null
    private var macroFovRatio: Float = 0F
    private var macroActionItem: ActionItem<*>? = null
    internal var macroCamera: MacroCamera? = null
    private var macroZoomAdapter: ZoomAdapter? = null
    private var macroZoomAdapterHandleSet: Handle? = null
    private var monoCamera: MonoCamera? = null
    private val monoCameras = CameraLensFacingMap<MonoCamera>()
    private var numberOfFrontCameras = 0
    private val supportedFilterId = CameraLensFacingMap<ArrayList<String>>()
    private var tutorialDisableCUIHandle: com.ixlalor.base.Handle? = null
    private var tutorialUIContainer: ViewGroup? = null

    internal var zoomControl: ZoomControl? = null

    private var zoomDisablingHandle: com.ixlalor.base.Handle? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    private var isFilterSetupAgainNeeded = false

    @AccessOnDependencyThread
    internal fun enableMacro() {
        if (!enableSimpleFeatureCamera(macroCamera)) {
            return
        }

        // set zoom adapter if needed
        var adapter: ZoomAdapter? = null

        // Without a sensor size there is no way to decide whether macro zoom applies, so enabling
        // stops here after the macro camera has already been enabled.
        val sensorSize = macroCamera?.sensorSizeInPixels ?: return
        // Only sensors larger than the feature threshold get a zoom adapter; smaller ones fall
        // through with a null adapter and have zoom disabled instead.
        if (sensorSize.width * sensorSize.height > FEATURE_MIN_ENABLE_MACRO_ZOOM_SENSOR_SIZE.getInt()) {
            adapter = macroZoomAdapter
            if (adapter == null) {
                // create preview zoom adapter
                val zoomCamera = macroCamera?.asInterface(ZoomCamera::class.java)
                if (zoomCamera != null) {
                    // The upper zoom bound defaults to 2.0 when the feature gives no value.
                    val maxMacroZoom = FEATURE_MAX_MACRO_ZOOM.getFloat(2.0f)
                    // The lower bound is the camera's own minimum zoom divided by macroFovRatio,
                    // e.g. a lower zoom of 1.0 with a ratio of 0.5 gives 2.0. macroFovRatio starts
                    // at 0, and a zero ratio would make the division infinite, so it has to be set
                    // before this runs.
                    adapter = SimpleZoomAdapter(zoomCamera,
                            Range(zoomCamera.zoomRange.lower / macroFovRatio, maxMacroZoom),
                            Range(zoomCamera.zoomRange.lower / macroFovRatio, maxMacroZoom),
                            macroFovRatio)

                    // The adapter is cached so later calls reuse it rather than building a new
                    // one.
                    macroZoomAdapter = adapter
                }
            }
            // stop if zoom adapter is unavailable
            if (adapter == null) {
                // A sensor large enough for macro zoom but with no ZoomCamera interface leaves the
                // macro camera enabled with no zoom handling and no filter setup.
                return
            }
        }

        if (adapter == null) {
            // disable zoom manually
            zoomDisablingHandle = macroCamera?.asInterface(ZoomCamera::class.java)?.disable() ?: Handle.INVALID

            // reset zoom
            getCamera()?.asInterface(ZoomCamera::class.java)?.zoom = 1.0f
        } else {
            val camera = getCamera()
            val zoomCamera = camera?.asInterface(ZoomCamera::class.java)
            zoomCamera?.let {
                // Both handles are kept in one set so the zoom control and the gesture control can
                // be released together.
                macroZoomAdapterHandleSet = HandleSet().also { set ->
                    set.addHandle(zoomControl?.setZoomAdapter(adapter) ?: Handle.INVALID)
                    set.addHandle(zoomGestureControl?.setZoomAdapter(adapter) ?: Handle.INVALID)
                }
                // The adapter starts from the current zoom so the preview does not jump when macro
                // is switched on.
                adapter.zoom = it.zoom
            }
        }

        // disable full size picture
        fullSizePictureActionItem?.setIconEnabled(false)

        // setup filter panel
        if (supportedFilterId.containsKey(macroCamera?.lensFacing)) {
            // The filter panel is rebuilt only when the macro camera is already the active camera.
            // Otherwise the flag defers the rebuild until that camera becomes current.
            if (macroCamera == getCamera()) {
                isFilterSetupAgainNeeded = false
                setupFilterPanel(true)
            } else {
                isFilterSetupAgainNeeded = true
            }
        }
    }

    @AccessOnDependencyThread
    private fun enableMono() {
        val filterPanel = filterPanel ?: return
        val selectedItem = filterPanel.selectedItem
        // The mono camera is switched only while the mono filter item is selected.
        if (selectedItem?.tag != "MonoCamera") {
            Log.w(TAG, "enableMono() - Mono item not selected")
            return
        }
        val camera = getCamera() ?: return
        // The mono camera is chosen by the lens facing of the current camera. Nothing is done if
        // that facing has no mono camera or it is already the active one.
        val newMonoCamera = monoCameras[camera.lensFacing] ?: return
        if (newMonoCamera == monoCamera) {
            return
        }

        Log.w(TAG, "enableMono() - Select $newMonoCamera")
        this.onePlusCamera.suspendCameraPreview {
            // check filter again
            val nextSelectedItem = filterPanel.selectedItem
            // The selection is checked again inside the suspended preview because it may have
            // changed before this block ran.
            if (nextSelectedItem?.tag != "MonoCamera") {
                Log.w(TAG, "enableMono() - Mono item not selected")
                return@suspendCameraPreview OperationResult.SUCCEEDED
            }

            // disable features
            disableSimpleFeatureCamera(monoCamera)
            disableFullSizePicture()
            disableMacro()

            fullSizePictureActionItem?.setIconEnabled(false)
            macroActionItem?.setEnabled(false)

            // enable mono
            monoCamera = if (enableSimpleFeatureCamera(newMonoCamera)) {
                Log.w(TAG, "enableMono() - Mono camera enabled")
                newMonoCamera
            } else {
                null
            }

            // invalidate camera
            invalidateCamera()

            return@suspendCameraPreview OperationResult.SUCCEEDED
        }
    }

    @AccessOnDependencyThread
    private fun getDiscreteZoomFactor(result: Ref<Float>): OperationResult {
        when {
            // The full size picture switcher takes priority over the front camera switcher when
            // both are visible. NONE means no discrete zoom switcher is showing.
            fullSizePictureSwitcher?.visibility == View.VISIBLE -> result.set(fullSizePictureSwitcher?.selectedItem?.targetZoom)

            frontCameraZoomSwitcher?.visibility == View.VISIBLE -> result.set(frontCameraZoomSwitcher?.selectedItem?.targetZoom)

            else -> return OperationResult.NONE
        }
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun getStateForAutoTest(key: String, result: Ref<Any>): OperationResult {
        when (key) {
            "IsSuperMacroEnabled" -> {
                // FAILED is returned when there is no macro camera, which keeps "not available"
                // distinct from "disabled".
                result.set(macroCamera?.let { macroCamera ->
                    macroCamera.isEnabled
                } ?: return OperationResult.FAILED)
                return OperationResult.SUCCEEDED
            }
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    internal fun hideTutorialUIContainer(animation: Boolean) {
        tutorialUIContainer?.let {
            if (animation) {
                hide(it) {
                    Log.d(TAG, "hideTutorialUIContainer() - Hide tutorial UI with animation")
                    it.visibility = View.GONE
                    it.removeAllViews()
                }
            } else {
                Log.d(TAG, "hideTutorialUIContainer() - Hide tutorial UI here")
                it.visibility = View.GONE
                it.removeAllViews()
            }
        }
        // The handle is released whether or not a container exists. close() returns the value that
        // is stored back into the field.
        tutorialDisableCUIHandle = tutorialDisableCUIHandle.close()
    }

    /**
     * Check if front zoom is supported or not.
     */
    override fun isFrontCameraZoomSupported(): Boolean {
        // Front zoom needs more than one front camera to switch between.
        return numberOfFrontCameras > 1
    }

    /**
     * Check current zoom if need to reset to wide lens or not.
     */
    fun isResetToWideLensNeeded(): Boolean {
        val currentCamera = getCamera()
        val currentZoomCamera = currentCamera?.asInterface(ZoomCamera::class.java)

        return currentZoomCamera?.let {
            // The zoom counts as at the wide end when it is within 0.0001 of the lowest zoom in
            // the range. With no zoom camera the answer is false.
            isCloseTo(it.zoom, it.zoomRange.lower, 0.0001f)
        } ?: false
    }

    /**
     * Check if rectA intersect specific rectB or not
     */
    @AccessOnDependencyThread
    private fun intersectCheck(rectA: Rect?, rectB: Rect?): Boolean {
        if (rectA == null || rectB == null || !isActivityRunning)
            return false

        // Rect.intersect changes rectA to the overlapping area when the rectangles meet, so
        // callers should not expect rectA to stay the same.
        return rectA.intersect(rectB)
    }

    /**
     * Return if not supported quick video zoom for recording mode. now not supported when using front camera/full size picture/macro without zoom adapter/infrared/mono.
     */
    fun isQuickVideoZoomNotSupported(): Boolean {
        val currentCamera = getCamera()
        // Macro only blocks quick video zoom when it has no zoom adapter, which happens on sensors
        // at or below the size threshold.
        return (currentCamera != null && currentCamera.isFrontCamera)
                || (fullSizePictureCamera?.isEnabled ?: false)
                || ((macroCamera?.isEnabled ?: false) && macroZoomAdapter == null)
                || (infraredCamera?.isEnabled ?: false)
                || (monoCamera?.isEnabled ?: false)
    }

    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        return when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL ->
                getDrawable(R.drawable.capture_modes_panel_icon_photo)
            else ->
                null
        }
    }

}
