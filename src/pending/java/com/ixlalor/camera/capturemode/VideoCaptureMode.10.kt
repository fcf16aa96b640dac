package com.ixlalor.camera.capturemode

import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.startMode
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.videoFrameRate
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.ui.SimpleZoomAdapter
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.setZoom
import com.ixlalor.util.Feature

class VideoCaptureMode private constructor(activity: CameraActivity) : AbstractVideoCaptureMode<NormalCamcorder>(activity), BuiltInCaptureMode {

    companion object {
        // Feature flags
        private val FEATURE_LIMIT_MAX_ZOOM = Feature.create("VideoCaptureMode.LimitMaxZoom")
        private val FEATURE_LIMIT_MAX_ZOOM_4K_60FPS = Feature.create("VideoCaptureMode.LimitMaxZoom4K60Fps")
        private val FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE = Feature.create("VideoCaptureMode.UseMultiLensesInServiceMode")
    }

    // Fields
    private lateinit var packagesNotUsingMultiLensesForServiceModeLazy: Lazy<Set<String>>
    private var bokehCamcorder: BokehCamcorder? = null
    private var hisCamera: HyperImageStabilizationCamera? = null
    private var zoomCamera: ZoomCamera? = null
    @ThreadSafe
    override val sortingIndex: Int
        get() = 0
    private var zoomAdapter: ZoomAdapter? = null
    private var zoomAdapterHandleSet: Handle = Handle.INVALID
    private var zoomControl: ZoomControl? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    private lateinit var zoomChangedCallback: PropertyChangedCallback<Float>

    @AccessOnDependencyThread
    private fun updateZoomAdapter() {
        val zoomCamera = (this.zoomCamera ?: return)
        // A disabled zoom camera releases the adapter's handles but keeps the adapter object,
        // which the identity check below can reuse later.
        if (zoomCamera.isDisabled) {
            this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()
            return
        }

        // get zoom limit in this video session
        var maxZoomValue = FEATURE_LIMIT_MAX_ZOOM.getFloat(zoomCamera.zoomRange.upper.toFloat())
        // A non-positive flag value turns the zoom adapter off for this session; a positive value
        // can only lower the hardware maximum, never raise it.
        if (maxZoomValue > 0.0f)
            maxZoomValue = Math.min(zoomCamera.zoomRange.upper.toFloat(), maxZoomValue)
        else
            return

        // get settings and resolution
        val cameraSettings = this.onSelectCameraSettings() ?: return
        val camcorder = zoomCamera.asInterface(BokehCamcorder::class.java)
        val videoResolution: Resolution
        // While the bokeh camcorder is active its live video size and rates take precedence over
        // the stored settings; with no size yet, nothing is updated.
        if (camcorder?.isEnabled == true) {
            val videoSize = camcorder.videoSize ?: return
            videoResolution = Resolution(videoSize, camcorder.captureRate, camcorder.videoFrameRate)
        }
        else {
            videoResolution = this.onLoadVideoResolutionFromSettings(zoomCamera, cameraSettings) ?: return
        }

        // if choose 4K60FPS, will change max zoom value
        if (videoResolution.isValid &&
                videoResolution.hasCaptureRate &&
                (videoResolution.is4KVideo || videoResolution.is4KCineVideo) &&
                videoResolution.captureRate.isCloseTo(60.0, 0.1)
        ) {
            // The 4K 60 fps cap is not clamped to the hardware maximum, and it replaces the
            // general limit, even when it is larger.
            var fFourKMaxZoomWhenSixtyFPS = FEATURE_LIMIT_MAX_ZOOM_4K_60FPS.getFloat(zoomCamera.zoomRange.upper.toFloat())
            if (fFourKMaxZoomWhenSixtyFPS > 0.0f) {
                Log.d(TAG, "updateZoomAdapter() - Choose 4k 60 fps,, change max zoom to: $fFourKMaxZoomWhenSixtyFPS")
                maxZoomValue = fFourKMaxZoomWhenSixtyFPS
            }
        }

        // check existing zoom adapter
        var zoomAdapter = this.zoomAdapter
        val zoomControl = this.zoomControl
        // Rebuild the adapter when none exists, when the zoom control has since been given a
        // different adapter, or when the cap moved by more than 0.01, e.g. from 10.0 to 8.0 after
        // switching to 4K 60 fps.
        if (zoomAdapter == null ||
                (zoomControl != null && zoomAdapter !== zoomControl.zoomAdapter) ||
                !zoomAdapter.zoomRange.upper.toFloat().isCloseTo(maxZoomValue, 0.01f)) {
            zoomAdapter = SimpleZoomAdapter(zoomCamera, Range<Float>(zoomCamera.zoomRange.lower, maxZoomValue))
            // Close the previous adapter's registrations before making new ones, so the controls
            // never stay bound to a stale adapter.
            this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()
            this.zoomAdapterHandleSet = HandleSet()
                    .addHandle(this.zoomControl?.setZoomAdapter(zoomAdapter) ?: Handle.INVALID)
                    .addHandle(this.zoomGestureControl?.setZoomAdapter(zoomAdapter) ?: Handle.INVALID)
            zoomAdapter.addCallback(ZoomAdapter.PROP_ZOOM, this.zoomChangedCallback)
            this.zoomAdapter = zoomAdapter
        }
        // Sync the adapter to the camera's current zoom on every call, including when the adapter
        // is reused unchanged.
        zoomAdapter.setZoom(zoomCamera.zoom)
    }

    @AccessOnDependencyThread
    private fun updateZoomSwitcher() {
        // Order matters: image stabilization hides the switcher even when bokeh is also enabled,
        // and bokeh takes precedence over multi-lens hiding.
        if (!this.isActivityRunning)
            this.hideZoomSwitcher()
        else if(this.hisCamera?.isEnabled == true)
            this.hideZoomSwitcher()
        else if(this.bokehCamcorder?.isEnabled == true)
            this.updateBokehCamcorderZoomSwither()
        else if(this.camera?.isMultiLenses == true)
            this.hideZoomSwitcher()
        else
            this.updateMultiSingleCamerasZoomSwitcher()
    }

    @AccessOnDependencyThread
    private val useMultiLensesForServiceMode: Boolean
        get() {
            if(FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE.isFalse)
                return false
            // No calling activity means the mode was not started by another app, so multi-lenses
            // are allowed; otherwise only packages outside the exclusion set use them.
            val callingPackage = (this.onePlusCamera.context.callingActivity?.packageName ?: return true)
            return callingPackage !in this.packagesNotUsingMultiLensesForServiceMode
        }

    /**
     * Read lazily, so the exclusion set is built only when service mode is first checked.
     */
    private val packagesNotUsingMultiLensesForServiceMode: Set<String>
        get() = this.packagesNotUsingMultiLensesForServiceModeLazy.value

    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, VideoCaptureMode::class) {
        override fun create(cameraActivity: CameraActivity): Component? {
            // Photo-only service starts get no video mode; returning null means the component is
            // not created.
            return when((cameraActivity as OnePlusCamera).startMode) {
                OnePlusCamera.StartMode.SERVICE_PHOTO,
                OnePlusCamera.StartMode.SERVICE_PHOTO_ADVANCED -> null
                else -> VideoCaptureMode(cameraActivity)
            }
        }
    }
}
