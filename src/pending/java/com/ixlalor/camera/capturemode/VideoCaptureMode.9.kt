package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.media.MediaRecorder
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem

class VideoCaptureMode(application: CameraActivity, priority: Int = PRIORITY_BUILTIN) : AbstractVideoCaptureMode<NormalCamcorder>(application, NormalCamcorder::class.java, priority), BuiltInCaptureMode {
    /*
     * Zoom control
     */

    val supportedDiscreteZoomFactors: MutableList<Float> = ArrayList()
    private var zoomCamera: ZoomCamera? = null
    private var zoomControl: ZoomControl? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    private var disableZoomGestureHandle: Handle? = null

    // Zoom switcher
    private var zoomSwitcher: ZoomSwitcher? = null

    private var hideZoomControlHandle: Handle? = null

    private var zoomAdapterHandleSet: Handle? = null

    private val defaultCamcorders = CameraLensFacingMap<ArrayList<Camcorder>>()
    private var bokehCamcorder: BokehCamcorder? = null

    @AccessOnDependencyThread
    private fun updateBokehCamcorderZoomSwither() {
        zoomSwitcher?.run {
            val bokehSupportedDiscreteZoomFactors = bokehCamcorder?.supportedDiscreteZoomFactors ?: emptyList()
            // A single factor or none gives nothing to switch between, so the switcher is hidden.
            if (bokehSupportedDiscreteZoomFactors.size > 1) {
                // The items are reused only if there are as many as the bokeh factors and each
                // matches by index within 0.001. Otherwise they are rebuilt.
                if (bokehSupportedDiscreteZoomFactors.size == items.size) {
                    for (i in 0 until bokehSupportedDiscreteZoomFactors.size) {
                        if (!items[i].targetZoom.isCloseTo(bokehSupportedDiscreteZoomFactors[i].toFloat(), 0.001f)) {
                            clearItems()
                            break
                        }
                    }
                } else {
                    clearItems()
                }
                if (items.isEmpty()) {
                    for (zoomFactor in bokehSupportedDiscreteZoomFactors) {
                        val floatZoom = zoomFactor.toFloat()
                        // Factors at or below 1.001 count as wide and get the wide bokeh icon and
                        // id. Larger factors get the tele icon and the default id.
                        val icon = if (floatZoom <= 1.001f) getDrawable(R.drawable.zoom_switcher_item_wide_bokeh_icon) else getDrawable(R.drawable.zoom_switcher_item_tele_bokeh_icon)
                        val id = if (floatZoom <= 1.001f) R.id.bokeh_zoom_switcher_item_wide else R.id.bokeh_zoom_switcher_item_default
                        addItem(ZoomSwitcherItem(floatZoom, floatZoom, icon, icon.mutate(), id))
                    }
                    // New items are laid out for the current window and mode rotation straight
                    // away.
                    onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], this@VideoCaptureMode.rotation, 0)
                }
                // Filled only when empty, so factors captured earlier by another path are kept.
                if (supportedDiscreteZoomFactors.isEmpty()) {
                    items.mapTo(supportedDiscreteZoomFactors) { it.targetZoom }
                }
                val bokehCamcorderZoom = bokehCamcorder?.zoom ?: 1.0f
                // Indexing items by the factor count is valid because the block above leaves
                // exactly one item per factor.
                for (i in 0 until bokehSupportedDiscreteZoomFactors.size) {
                    val item = items[i] as ZoomSwitcherItem
                    if (item.targetZoom.isCloseTo(bokehCamcorderZoom, 0.001f)) {
                        selectItem(item)
                        break
                    }
                }
                show(this@VideoCaptureMode.zoomSwitcher)
            } else {
                hideZoomSwitcher()
            }
        }
    }

    // Video filters
    private var filterPanel: FilterPanel? = null
    private var filterActionItem: SimpleActionItem<*>? = null
    private var disableFilterHandle = Handle.INVALID

    // Settings
    private val settingsKeyIsHevcEnabled: String

    @AccessOnDependencyThread
    private fun updateFilterActionItemEnablingState() {
        // Enabling closes the disable handle. A new disable is taken only when none is held, so
        // disable requests are never stacked.
        if (canEnableFilter())
            disableFilterHandle.close()
        else if (disableFilterHandle.isInvalid)
            // If there is no filter panel, the handle stays INVALID and the next call tries again.
            disableFilterHandle = filterPanel?.disable() ?: Handle.INVALID
    }

    @AccessOnDependencyThread
    private fun updateFilterActionItemIconResource() {
        filterActionItem?.iconResourceId = when {
            !canEnableFilter() -> R.drawable.icon_filter_off
            // No selected filter, or the "Empty" tag, counts as filter off.
            filterPanel?.selectedItem?.tag.let { it == null || it == "Empty" } -> R.drawable.icon_filter_off
            else -> R.drawable.icon_filter_on
        }
    }

    @AccessOnDependencyThread
    private fun updateMultiSingleCamerasZoomSwitcher() {
        zoomSwitcher?.run {
            camera?.let { camera ->
                zoomCamera?.let { zoomCamera ->
                    zoomControl?.let { zoomControl ->
                        val resolutionManager = this@VideoCaptureMode.resolutionManager
                        if (resolutionManager == null) {
                            Log.e(TAG, "updateMultiSingleCamerasZoomSwitcher() - Resolution manager is empty")
                            hideZoomSwitcher()
                            return
                        }
                        // Without a valid video resolution there are no candidate cameras, so the
                        // switcher is hidden as a single-camera case.
                        val availableCameras = if (resolutionManager.videoResolution.isValid) onSelectCameras(resolutionManager.videoResolution, camera.lensFacing) else emptyList()
                        availableCameras?.let {
                            // Check whether the available camera list is only have one or not
                            if (availableCameras.size <= 1) {
                                // Only one camera existing, no need to show zoom switcher
                                Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Don't need to show switcher")
                                hideZoomSwitcher()
                                return@let
                            }
                            // The switcher is hidden while recording, so the lens cannot change
                            // mid-capture.
                            if (isCapturingVideo) {
                                Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Video capturing, Don't need to show switcher")
                                hideZoomSwitcher()
                                return@let
                            }
                            // Find default camera
                            val defaultCamcorder = defaultCamcorders[camera.lensFacing]?.first()
                            if (defaultCamcorder == null) {
                                Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Find default camera failed.")
                                hideZoomSwitcher()
                                return@let
                            }
                            // Get multiple camera
                            val multipleCamera = availableCameras.firstOrNull { it.lensType == CameraInfo.LensType.MULTIPLE }
                            if (multipleCamera == null) {
                                // With no multi-lens camera, a zoom adapter handle that is still
                                // open and a zoom other than 1x mean the user is mid-zoom. The
                                // zoom control is restored, or the switcher is hidden, and this
                                // pass stops before the switcher takes over.
                                if (zoomAdapterHandleSet.isValid && !zoomCamera.zoom.isCloseTo(1.0f, 0.001f)) {
                                    if (hideZoomControlHandle.isValid) {
                                        hideZoomControlHandle.close()
                                        // Closing the hide handle brings the zoom control back. A
                                        // UI update is scheduled so the new state is drawn.
                                        scheduleUpdateUI(256)
                                    } else
                                        hideZoomSwitcher()
                                    return@let
                                }
                                // The zoom control is hidden first and this pass returns. The
                                // switcher is only built on a later call, once the control reports
                                // CLOSED, so the two never show at the same time.
                                if (hideZoomControlHandle.isInvalid) {
                                    hideZoomControlHandle = zoomControl.hide(1)
                                    return@let
                                } else if (zoomControl[ZoomControl.PROP_UI_STATE] != ZoomControl.UIState.CLOSED)
                                    return@let
                                if (availableCameras.size == items.size) {
                                    for (i in 0 until availableCameras.size) {
                                        // Item order is the reverse of availableCameras: the
                                        // camera at index i is compared with the item at size - i
                                        // - 1. If any target zoom differs by more than 0.001, the
                                        // items are rebuilt.
                                        val targetZoom = 1 / availableCameras[i].calculateFovRatio(defaultCamcorder)
                                        if (!items[availableCameras.size - i - 1].targetZoom.isCloseTo(targetZoom, 0.001f)) {
                                            clearItems()
                                            break
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "updateMultiSingleCamerasZoomSwitcher() - clear items")
                                    clearItems()
                                }
                                if (items.isEmpty()) {
                                    for (i in 0 until availableCameras.size) {
                                        val id: Int?
                                        val icon: Drawable?
                                        when (availableCameras[i].lensType) {
                                            CameraInfo.LensType.DEFAULT -> {
                                                id = R.id.zoom_control_switcher_item_default
                                                icon = if (availableCameras[i].isBackCamera) getDrawable(R.drawable.zoom_switcher_item_default_icon) else getDrawable(R.drawable.zoom_switcher_item_default_front_icon)
                                            }
                                            CameraInfo.LensType.WIDE -> {
                                                id = R.id.zoom_control_switcher_item_wide
                                                icon = if (availableCameras[i].isBackCamera) getDrawable(R.drawable.zoom_switcher_item_wide_icon) else getDrawable(R.drawable.zoom_switcher_item_wide_front_icon)
                                            }
                                            CameraInfo.LensType.TELE -> {
                                                id = R.id.zoom_control_switcher_item_tele
                                                icon = getDrawable(R.drawable.zoom_switcher_item_tele_icon)
                                            }
                                            else -> {
                                                id = null
                                                icon = null
                                            }
                                        }
                                        if (icon != null) {
                                            // The target zoom is the inverse of the lens FOV ratio
                                            // against the default camcorder. For example, a ratio
                                            // of 2.0 gives a 0.5x item and a ratio of 0.5 gives a
                                            // 2x item. Lens types with no icon get no item, so the
                                            // item count can end up below availableCameras.size.
                                            val targetZoom = 1 / availableCameras[i].calculateFovRatio(defaultCamcorder)
                                            // Only front-camera items get a mutated copy of the
                                            // icon. Back-camera items pass null.
                                            addItem(ZoomSwitcherItem(targetZoom, targetZoom, icon, if (availableCameras[i].isFrontCamera) icon.mutate() else null, id))
                                        }
                                    }
                                    onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], this@VideoCaptureMode.rotation, 0)
                                }
                                // The discrete factors are filled only once, from the first set of
                                // items. Later rebuilds of the items do not refresh the list.
                                if (supportedDiscreteZoomFactors.isEmpty()) {
                                    items.mapTo(supportedDiscreteZoomFactors) { it.targetZoom }
                                }
                                // Get target zoom factor
                                val targetZoom = 1 / camera.calculateFovRatio(defaultCamcorder)
                                // If no item matches within 0.001, targetItem is null and
                                // selectItem gets null.
                                val targetItem = items.firstOrNull {
                                    it.targetZoom.isCloseTo(targetZoom, 0.001f)
                                }
                                selectItem(targetItem)
                                // When the chosen target camera is the wide lens, pinch zoom is
                                // disabled and the handle is kept so it can be released later. Any
                                // other lens closes the handle and re-enables gestures.
                                when (decideTargetVideoCamera(targetZoom)?.lensType) {
                                    CameraInfo.LensType.WIDE -> {
                                        if (disableZoomGestureHandle.isInvalid)
                                            disableZoomGestureHandle = zoomGestureControl?.disable()
                                    }
                                    else -> disableZoomGestureHandle.close()
                                }
                                show(this)
                            } else {
                                hideZoomSwitcher()
                            }
                        } ?: run {
                            Log.e(TAG, "updateMultiSingleCamerasZoomSwitcher() - Resolution manager is empty")
                            hideZoomSwitcher()
                        }
                    }
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateVideoEncoder(camera: Camera?) {
        // Each camcorder interface the camera exposes gets the same encoder. HEVC is used only
        // when the setting is on and H264 otherwise, with H264 as the default when the setting is
        // unset.
        camera?.asInterface(NormalCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to normal camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
        camera?.asInterface(HdrCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to hdr camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
        camera?.asInterface(BokehCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to bokeh camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
        camera?.asInterface(NightCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to night camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
    }
}
