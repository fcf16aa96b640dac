package com.ixlalor.camera.capturemode

import android.content.Intent
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.isInvalid
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.state
import com.ixlalor.util.Feature
import java.io.Serializable

class VideoCaptureMode : AbstractVideoCaptureMode<NormalCamcorder>(), BuiltInCaptureMode {
    private var bokehCamcorder: BokehCamcorder? = null

    companion object {

        /**
         * Feature ID for Athena service for need_mem value.
         */
        private val FEATURE_ATHENA_NEED_MEM_RECORDER = Feature.create(
                VideoCaptureMode::class.java.simpleName + ".AthenaNeedMemRecorder")

        // Filter ordering
        internal lateinit var FILTER_ORDERING: List<String>

        /**
         * Compare filter ID.
         */
        private lateinit var FILTER_ID_COMPARATOR: Comparator<String>
    }

    /**
     * Handle to disable zoom gesture.
     */
    private var disableZoomGestureHandle: Handle? = null
    private var hdrCamcorder: HdrCamcorder? = null

    /**
     * Handle to hide zoom control.
     */
    private var hideZoomControlHandle: Handle? = null
    private var hisCamera: HyperImageStabilizationCamera? = null
    private var internalSettings: CameraSettings? = null
    private var nightCamcorder: NightCamcorder? = null
    private var numberOfFrontCameras: Int = 0

    /**
     * Zoom adapter for current active zoom camera.
     */
    private var zoomAdapter: ZoomAdapter? = null

    /**
     * Interface of current active zoom camera.
     */
    private var zoomCamera: ZoomCamera? = null

    /**
     * List of default Camcorder (for CameraInfo.LensFacing).
     */
    private lateinit var defaultCamcorders: CameraLensFacingMap<ArrayList<Camcorder>>

    /**
     * Handle of filter-disabled toast.
     */
    private var filterDisabledToastHandle: Handle? = null

    /**
     * Supported filter IDs for each lens facing.
     */
    private lateinit var supportedFilterId: CameraLensFacingMap<ArrayList<String>>

    private var videoBokenHintHandle: Handle? = null
    private var videoBokenNotSupportHint: SimpleHint? = null
    private var videoBokenSuggestionHint: SimpleHint? = null

    /**
     * Callback for [ZoomAdapter.PROP_ZOOM].
     */
    private lateinit var zoomChangedCallback: PropertyChangedCallback<Float>

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()

        // put video settings into intent of settings activity
        this.onePlusCamera.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY) { _, _, e ->
            val intent = e.intent ?: return@addHandler

            // back camera
            this.defaultCamcorders[CameraInfo.LensFacing.BACK]?.first()?.let { camcorder ->
                this.onSelectCameraSettings()?.let { settings ->
                    val resolutions = ArrayList(this.onSelectVideoResolutions(camcorder, null))
                    var resolution = this.onLoadVideoResolutionFromSettings(camcorder, settings)
                    if (resolution.isInvalid)
                        resolution = this.onSelectDefaultVideoResolution(camcorder, resolutions)
                    // An invalid resolution here skips only the back-camera extras; the
                    // front-camera block below still runs.
                    if (resolution.isInvalid) {
                        Log.e(TAG, "onCaptureUILayoutReady() - Resolution is invalid : $resolution")
                    } else {
                        // move 4K cine resolutions to the end of list
                        val cineResolutions = ArrayList<Resolution>()
                        val otherResolutions = ArrayList<Resolution>()
                        for (i in 0 until resolutions.size) {
                            if (resolutions[i].is4KCineVideo)
                                cineResolutions.add(resolutions[i])
                            else
                                otherResolutions.add(resolutions[i])
                        }
                        // Cine resolutions are moved only when at least one exists, so the list
                        // handed to settings keeps its original order otherwise; other resolutions
                        // keep their relative order and 4K cine ones follow in their own order.
                        if (cineResolutions.isNotEmpty()) {
                            resolutions.clear()
                            resolutions.addAll(otherResolutions)
                            resolutions.addAll(cineResolutions)
                        }

                        // estimate bit rates
                        val bitRates = IntArray(resolutions.size)
                        for (i in 0 until resolutions.size) {
                            val res = resolutions[i]
                            bitRates[i] = camcorder.estimateBitRate(res.size, res.captureRate, res.videoFrameRate) ?: 0
                        }

                        intent.putExtra("backVideoBitRateList", bitRates)
                        intent.putExtra("backVideoPreference", this.defaultCameraSettingsName)
                        intent.putExtra("backVideoResolution", resolution)
                        intent.putParcelableArrayListExtra("backVideoResolutionList", resolutions)
                        intent.putExtra("backVideoResolutionSettingsKey", "Resolution.Video.Back")
                        intent.putExtra("cameraLensFacing", camcorder.lensFacing as Serializable)
                        // These extras are null when no such camera was found, so the settings
                        // activity receives a missing value rather than false.
                        intent.putExtra("isVideoSuperStableEnabled", this.hisCamera?.isEnabled as Serializable?)
                        intent.putExtra("isVideoHdrEnabled", this.hdrCamcorder?.isEnabled as Serializable?)
                        intent.putExtra("isVideoHdrSupported", this.cameraList.any { it?.asInterface<HdrCamcorder>() != null })
                    }
                }
            }

            // front camera
            this.defaultCamcorders[CameraInfo.LensFacing.FRONT]?.first()?.let { camcorder ->
                this.onSelectCameraSettings()?.let { settings ->
                    val resolutions = ArrayList(this.onSelectVideoResolutions(camcorder, null))
                    var resolution = this.onLoadVideoResolutionFromSettings(camcorder, settings)
                    if (resolution.isInvalid) {
                        resolution = this.onSelectDefaultVideoResolution(camcorder, resolutions)
                        if (resolution.isInvalid) {
                            Log.e(TAG, "onCaptureUILayoutReady() - Front resolution is invalid : $resolution")
                            // Unlike the back camera, an invalid front resolution ends the whole
                            // handler, so nothing after this point in the handler is added to the
                            // intent.
                            return@addHandler
                        }
                    }
                    Log.d(TAG, "onCaptureUILayoutReady() - Front resolution : $resolution, resolutions : $resolutions")
                    intent.putExtra("frontVideoPreference", this.defaultCameraSettingsName)
                    intent.putExtra("frontVideoResolution", resolution)
                    intent.putParcelableArrayListExtra("frontVideoResolutionList", resolutions)
                    intent.putExtra("frontVideoResolutionSettingsKey", "Resolution.Video.Front")
                }
            }
        }

        // preview state
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE) { _, _, e ->
            if (this.isEnteringOrEntered) {
                when (e.newValue) {
                    OperationState.STARTED -> {
                        this.updateZoomAdapter()
                        // UI refresh is deferred by 256 ms after preview starts, the same delay
                        // used for bokeh zoom changes.
                        this.scheduleUpdateUI(256L)
                    }
                    OperationState.PREPARING -> {
                        // object tracking only when no other video feature is enabled
                        if (this.isObjectTrackingEnabled
                                && this.hisCamera?.isEnabled != true
                                && this.hdrCamcorder?.isEnabled != true
                                && this.nightCamcorder?.isEnabled != true
                                && this.bokehCamcorder?.isEnabled != true) {
                            this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                        } else {
                            this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)
                        }
                    }
                    else -> {}
                }
            }
        }

        // ready to capture
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_IS_READY_TO_CAPTURE) { _, _, e ->
            if (e.newValue) {
                this.onReadyToCapture()
            }
        }
        // The callback fires only on a later change, so a mode that is already ready to capture
        // must be handled here once.
        if (this.isReadyToCapture) {
            this.onReadyToCapture()
        }

        this.setupUI()
    }

    /**
     * Check availability of this capture mode on given cameras.
     * @param cameraList List of cameras to check.
     * @return True if this capture mode is available, false otherwise.
     */
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        if (!super.onCheckAvailability(cameraList)) {
            return false
        }

        // find appropriate camera lens for recording
        this.numberOfFrontCameras = 0
        for (camera in cameraList) {
            // skip multi-lens cameras in service mode unless they are allowed
            if(camera.isMultiLenses && isServiceMode && !useMultiLensesForServiceMode) {
                continue
            }

            // check lens facing
            if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
                ++this.numberOfFrontCameras

            // collect default camcorders
            if (!camera.isSpecialModeOnly) {
                val normalCamcorder = camera.asInterface<NormalCamcorder>()
                if (normalCamcorder != null) {
                    // get camcorder list
                    val defaultCamcorders: ArrayList<Camcorder> = this.defaultCamcorders.getOrPut(normalCamcorder
                            .lensFacing) { arrayListOf() }
                    defaultCamcorders.add(normalCamcorder)
                }
            }

            // get filter camera
            camera.asInterface<FilterCamera>()?.let { filterCamera ->
                if (!this@VideoCaptureMode.supportedFilterId.containsKey(filterCamera.lensFacing)) {
                    val supportedFilterId = filterCamera.supportedFilters
                    // A facing whose filter camera supports only one filter gets no entry, so a
                    // later camera with the same facing can still fill it.
                    if (supportedFilterId.size > 1) {
                        val filterIds = ArrayList<String>()
                        for (filter in supportedFilterId) {
                            // Filters not listed in FILTER_ORDERING are dropped, and the rest are
                            // sorted by the shared comparator, so FILTER_ORDERING and
                            // FILTER_ID_COMPARATOR must be set before the first availability
                            // check.
                            if (FILTER_ORDERING.contains(filter.id))
                                filterIds.add(filter.id)
                        }
                        filterIds.sortWith(FILTER_ID_COMPARATOR)
                        this@VideoCaptureMode.supportedFilterId.set(filterCamera.lensFacing, filterIds)
                    }
                }
            }

            // get HDR camcorder
            camera.asInterface<HdrCamcorder>()?.let {
                this@VideoCaptureMode.hdrCamcorder = it
            }

            // get Night camcorder
            camera.asInterface<NightCamcorder>()?.let {
                this@VideoCaptureMode.nightCamcorder = it
            }

            // get HIS camera
            camera.asInterface<HyperImageStabilizationCamera>()?.let {
                this@VideoCaptureMode.hisCamera = it
            }

            // get BokehCamcorder
            camera.asInterface<BokehCamcorder>() ?.let {
                this@VideoCaptureMode.bokehCamcorder = it
                // The zoom callback is added on every availability check and is not removed in
                // this class.
                it.addCallback(BokehCamcorder.PROP_ZOOM)
                {src, key,args ->
                    this@VideoCaptureMode.scheduleUpdateUI(256L)
                }
            }
        }

        // Availability depends only on the superclass check; finding no camcorder or feature
        // camera still reports the mode as available.
        return true
    }

    @AccessOnDependencyThread
    private fun closeVideoBokenHint() {
        // A visible suggestion hint is closed, and then a visible not-supported hint is replaced
        // by the suggestion hint, so calling this once can leave a suggestion hint showing.
        when (this.videoBokenSuggestionHint?.state) {
            Hint.State.OPENING, Hint.State.OPENED -> {
                this.videoBokenSuggestionHint?.close(true)
                // Both hints share one handle, so it is closed whichever hint was open.
                this.videoBokenHintHandle = this.videoBokenHintHandle.close()
            }
            else -> {}
        }
        when (this.videoBokenNotSupportHint?.state) {
            Hint.State.OPENING, Hint.State.OPENED -> {
                this.videoBokenNotSupportHint?.close(true)
                this.videoBokenHintHandle = this.videoBokenHintHandle.close()
                this.showVideoBokenSuggestionHint()
            }
            else -> {}
        }
    }

    @AccessOnDependencyThread
    private fun onClearAction() {
        val action = "oplus.intent.action.SCENE_CHANGE_NOTIFY"
        val packageName = this.onePlusCamera.context.packageName

        val intent = Intent(action)
                .setPackage(CameraActivity.EXTRA_CLEANER_PACKAGE)
                .putExtra("caller_package", packageName)
                .putExtra("scene", "camera_video_recorder")
                .putExtra("reason", "camera_video_mode")
        // need_mem is sent only when the feature value is positive; the default 0 leaves it out.
        FEATURE_ATHENA_NEED_MEM_RECORDER.getInt(0).let {
            if (it > 0) intent.putExtra("need_mem", it)
        }
        val extraAppList = ArrayList<String>()
        extraAppList.add(CameraActivity.EXTRA_GALLERY_OPLUSOS_PACKAGE)
        extraAppList.add("com.ixlalor.gallery")
        extraAppList.add(CameraActivity.EXTRA_GALLERY_OPLUS_PACKAGE)
        extraAppList.add(CameraActivity.EXTRA_GALLERY_OPEN_PROVIDER)
        extraAppList.add("com.ixlalor.camera.service")
        extraAppList.add("com.ixlalor.camera.pictureprocessing")
        extraAppList.add("com.ixlalor.camera")
        Log.d(TAG, "onClearAction() - started athena service action: $action, filterapplist: " + extraAppList)
        val extra = Bundle()
        extra.putStringArrayList("filterapplist", extraAppList)
        intent.putExtras(extra)
        // Failing to start the service is logged and ignored, so video mode is not blocked by it.
        try {
            this.onePlusCamera.context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "onClearAction() - Failed to start athena service", e)
        }
    }

    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // Settings are released before the superclass deinitializes.
        this.internalSettings?.release()
        this.internalSettings = null

        super.onDeinitialize()
    }

    /**
     * Called when detaching from camera.
     * @param camera Camera to detach from.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // close handles
        this@VideoCaptureMode.hideZoomControlHandle.close()
        // These close results are discarded, so both fields keep their old handle objects after
        // detaching.
        this@VideoCaptureMode.disableZoomGestureHandle.close()

        // detach zoom camera
        this@VideoCaptureMode.zoomCamera = null
        // The callback is removed before the adapter reference is cleared; without this the old
        // adapter would keep notifying a detached mode.
        this@VideoCaptureMode.zoomAdapter?.removeCallback(ZoomAdapter.PROP_ZOOM, this@VideoCaptureMode.zoomChangedCallback)
        this@VideoCaptureMode.zoomAdapter = null

        // restore video encoder
        camera.asInterface<NormalCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)
        camera.asInterface<HdrCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)
        camera.asInterface<BokehCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)
        camera.asInterface<NightCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)

        // hide filter disabled toast
        this@VideoCaptureMode.filterDisabledToastHandle = this@VideoCaptureMode.filterDisabledToastHandle.close()

        // Detaching this mode's own state comes first and the superclass detach runs last.
        super.onDetachFromCamera(camera)
    }

}
