package com.ixlalor.camera.capturemode

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.startMode
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.drawable.CancelButtonDrawable
import com.ixlalor.camera.drawable.CircularProgressDrawable
import com.ixlalor.camera.drawable.ProgressBackgroundDrawable
import com.ixlalor.camera.drawable.QuickVideoAnimationDrawable
import com.ixlalor.camera.drawable.QuickVideoRecordDrawable
import com.ixlalor.camera.drawable.RecordButtonDrawable
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.faces
import com.ixlalor.camera.next.hardware.luxIndex
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItemGroup
import com.ixlalor.camera.ui.hint.BottomHintPanel
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.state
import com.ixlalor.camera.ui.smarthint.SuggestionHint
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Photo capture mode that also handles long-press quick video, zoom switchers and the front ultra
 * wide camera suggestion hint.
 */
class PhotoCaptureMode private constructor(activity: CameraActivity) : AbstractPhotoCaptureMode(activity), BuiltInCaptureMode {
    enum class LongPressBehavior {
        NONE,
        BURST_PHOTO,
        QUICK_VIDEO
    }

    /**
     * Builder to create [PhotoCaptureMode]
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, PhotoCaptureMode::class) {
        override fun create(cameraActivity: CameraActivity): Component? {
            // Returning null means this mode is not offered when the activity was started as a
            // video service.
            if (cameraActivity.startMode != OnePlusCamera.StartMode.SERVICE_VIDEO)
                return PhotoCaptureMode(cameraActivity)
            return null
        }
    }

    /**
     * Action item group for full-size picture.
     */
    @Suppress("unused")
    private inner class FullSizePictureActionItem : SimpleActionItemGroup<Any>() {

        // Private fields
        private lateinit var onePlusCamera: OnePlusCamera
        private var contentDescription: Int? = null
        private var defaultItem: ActionItem<Int>? = null
        private var isFullSizePictureEnabled = false
        private lateinit var updateSelectionOperation: UniqueDispatcherOperation
    }

    /**
     * Custom [SuggestionHint] dedicated for suggestion to use front ultra wide camera.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal inner class UWFrontCameraHint : SuggestionHint(onePlusCamera, Hint.Role.NORMAL, "UW Front Camera") {
        /**
         * Both the close icon and tapping the hint itself dismiss it through the same close
         * operation.
         */
        init {
            setCloseIcon(this@PhotoCaptureMode.getDrawable(R.drawable.icon_close))
            setCloseIconClickListener(View.OnClickListener {
                closeUWFrontCameraHintOperation()
            })
            setBackgroundResId(R.drawable.smart_hint_toast_background)
            setIconResId(R.drawable.smart_hint_wide_selfie)
            setTextResId(R.string.smart_hint_try_wide_selfie)
            setHintClickListener(View.OnClickListener {
                closeUWFrontCameraHintOperation()
            })
        }
    }

    // Companion object
    companion object {
        // Features
        private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")
        private val FEATURE_UW_FRONT_CAMERA_HINT_FACE_THRESHOLD = Feature.create("PhotoCaptureMode.UWFrontCameraHintFaceThreshold")
        private val FEATURE_UW_FRONT_CAMERA_HINT_LUX_INDEX_THRESHOLD = Feature.create("PhotoCaptureMode.UWFrontCameraHintLuxIndexThreshold")
        private val FEATURE_UW_FRONT_CAMERA_HINT_OPEN_CLOSE_DELAY = Feature.create("PhotoCaptureMode.UWFrontCameraHintOpenCloseDelay")
    }

    // Private fields
    private var bottomHintPanel: BottomHintPanel? = null
    private val circularProgressDrawableDelegate: Lazy<CircularProgressDrawable>
    private val closeUWFrontCameraHintOperationDelegate: Lazy<UniqueDispatcherOperation>
    internal var exposureControlCamera: ExposureControlCamera? = null
    private val defaultLongPressBehaviorDelegate: Lazy<LongPressBehavior>
    private var faceDetectionCamera: FaceDetectionCamera? = null
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    internal var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var fullSizePictureSwitcher: ZoomSwitcher? = null
    private var isFrontCameraAutoSwitchEnabledByRotation = false
    internal var isQuickVideoRecordingTriggered = false
    internal var isQuickVideoRecordingTriggeredByHwButton = false
    private var isUWFrontCameraHintEnabled = false
    private val longExposureCaptureButtonBackgroundDrawableDelegate: Lazy<ProgressBackgroundDrawable>
    private val longExposureCaptureButtonIconDrawableDelegate: Lazy<CancelButtonDrawable>
    internal var macroCamera: MacroCamera? = null
    private val openUWFrontCameraHintOperationDelegate: Lazy<UniqueDispatcherOperation>
    private val quickVideoRecordingBackgroundDrawableDelegate: Lazy<QuickVideoAnimationDrawable>
    private val quickVideoRecordingIconDrawableDelegate: Lazy<QuickVideoRecordDrawable>
    private val quickVideoRecordingLockIconOffsetDelegate: Lazy<Point>
    internal var quickVideoRecordingLockModeHandle: Handle? = null
    private val quickVideoRecordingSnapZoneRectDelegate: Lazy<Rect>
    private val quickVideoRecordingVideoRecordDrawableDelegate: Lazy<RecordButtonDrawable>
    private var quickVideoRecordingZoomSwitcher: ZoomSwitcher? = null
    private val selectedCameras: CameraLensFacingMap<HashSet<Camera>>
    private val settingsKeyIsAutoMacroEnabledDelegate: Lazy<String>
    private val settingsKeyIsHdrEnabledDelegate: Lazy<String>
    private val settingsKeyIsSmartSceneRecognitionEnabledDelegate: Lazy<String>
    private val switchBetweenFrontCamerasByRotationOperationDelegate: Lazy<UniqueDispatcherOperation>
    private val tutorialImageOutlineProviderDelegate: Lazy<ViewOutlineProvider>
    internal var uwFrontCameraHint: UWFrontCameraHint? = null
    private var uwFrontCameraHintHandle = Handle.INVALID
    internal var zoomControl: ZoomControl? = null
    private var zoomControlHideHandle = Handle.INVALID

    // Private handles
    private var bottomHintPanelZoomCtrlReserveHandle = Handle.INVALID

    // Lazily created values
    internal val circularProgressDrawable: CircularProgressDrawable
        get() = circularProgressDrawableDelegate.value
    private val closeUWFrontCameraHintOperation: UniqueDispatcherOperation
        get() = closeUWFrontCameraHintOperationDelegate.value
    private val defaultLongPressBehavior: LongPressBehavior
        get() = defaultLongPressBehaviorDelegate.value
    internal val longExposureCaptureButtonBackgroundDrawable: ProgressBackgroundDrawable
        get() = longExposureCaptureButtonBackgroundDrawableDelegate.value
    internal val longExposureCaptureButtonIconDrawable: CancelButtonDrawable
        get() = longExposureCaptureButtonIconDrawableDelegate.value
    private val openUWFrontCameraHintOperation: UniqueDispatcherOperation
        get() = openUWFrontCameraHintOperationDelegate.value
    internal val quickVideoRecordingBackgroundDrawable: QuickVideoAnimationDrawable
        get() = quickVideoRecordingBackgroundDrawableDelegate.value
    internal val quickVideoRecordingIconDrawable: QuickVideoRecordDrawable
        get() = quickVideoRecordingIconDrawableDelegate.value
    internal val quickVideoRecordingLockIconOffset: Point
        get() = quickVideoRecordingLockIconOffsetDelegate.value
    internal val quickVideoRecordingSnapZoneRect: Rect
        get() = quickVideoRecordingSnapZoneRectDelegate.value
    internal val quickVideoRecordingVideoRecordDrawable: RecordButtonDrawable
        get() = quickVideoRecordingVideoRecordDrawableDelegate.value
    private val settingsKeyIsAutoMacroEnabled: String
        get() = settingsKeyIsAutoMacroEnabledDelegate.value
    private val settingsKeyIsHdrEnabled: String
        get() = settingsKeyIsHdrEnabledDelegate.value
    internal val settingsKeyIsSmartSceneRecognitionEnabled: String
        get() = settingsKeyIsSmartSceneRecognitionEnabledDelegate.value
    private val switchBetweenFrontCamerasByRotationOperation: UniqueDispatcherOperation
        get() = switchBetweenFrontCamerasByRotationOperationDelegate.value
    private val tutorialImageOutlineProvider: ViewOutlineProvider
        get() = tutorialImageOutlineProviderDelegate.value


    /**
     * Update visibility of zoom switcher.
     */
    @AccessOnDependencyThread
    private fun updateSwitcherVisibility() {
        // update visibility of back full-size picture switcher
        fullSizePictureSwitcher?.let {
            val visibility: Int
            if(isEnteringOrEntered && isSimpleFeatureCameraEnabled(fullSizePictureCamera)) {
                visibility = when {
                    // A non-multi-lens camera with a single switcher item has nothing to switch
                    // to, so the switcher is hidden.
                    camera?.lensType != CameraInfo.LensType.MULTIPLE
                            && fullSizePictureSwitcher?.items?.size == 1
                            -> View.GONE        // single-lens device
                // hide during quick video or count-down
                    isQuickVideoRecordingTriggered || isCountDownStarted(photoCaptureController)
                            -> View.GONE
                    else -> View.VISIBLE
                }
            } else {
                visibility = View.GONE
            }
            it.visibility = visibility
        }

        // update visibility of front camera zoom switcher

        frontCameraZoomSwitcher?.let {
            val visibility: Int
            // The front zoom switcher is shown only for non-back cameras while not in macro,
            // count-down or video capture.
            if(isEnteringOrEntered && !isSimpleFeatureCameraEnabled(macroCamera)
                    && camera?.isBackCamera != true
                    && !isCountDownStarted(photoCaptureController)
                    && !isCapturing(videoCaptureController)) {
                visibility = View.VISIBLE
                // reserve space on zoom control
                if (bottomHintPanelZoomCtrlReserveHandle.isInvalid)
                    bottomHintPanelZoomCtrlReserveHandle = bottomHintPanel?.reserveSpaceForZoomControl() ?: Handle.INVALID
            } else {
                visibility = View.GONE
                // release handle
                bottomHintPanelZoomCtrlReserveHandle = bottomHintPanelZoomCtrlReserveHandle.close()
            }
            it.visibility = visibility
        }

        // update visibility of quick video zoom switcher

        quickVideoRecordingZoomSwitcher?.let {

            val visibility: Int

            // The quick video zoom switcher is hidden when recording was started by the hardware
            // button or is locked; while it is shown the regular zoom control is hidden
            // immediately (delay 0).
            if (isQuickVideoRecordingTriggered && !isQuickVideoZoomNotSupported
                    && !isQuickVideoRecordingTriggeredByHwButton
                    && quickVideoRecordingLockModeHandle.isInvalid) {
                visibility = View.VISIBLE
                // hide zoom control
                if(zoomControlHideHandle.isInvalid) {
                    zoomControlHideHandle = zoomControl?.hide(0) ?: Handle.INVALID
                }
            } else {
                visibility = View.GONE
                // Unlike the front-camera branch, the closed handle is not stored back, so
                // zoomControlHideHandle keeps its old value and the isInvalid check above decides
                // whether a new hide request is made.
                zoomControlHideHandle.close()
            }

            it.visibility = visibility

        }
    }

    /**
     * Update UW front camera hint
     */
    @AccessOnDependencyThread
    private fun updateUWFrontCameraHint() {
        // Without an active camera nothing is updated, so a visible hint stays as it is until a
        // camera is available.
        val camera = this.camera ?: return
        // check state
        if (isEnteringOrEntered && isUWFrontCameraHintEnabled
                && !camera.isNotFrontCamera
                && camera.lensType != CameraInfo.LensType.WIDE
                && (selectedCameras[CameraInfo.LensFacing.FRONT]?.size ?: 0) >= 1
                && (!FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
                    || !rotation.isLandscape
                    || !isFrontCameraAutoSwitchEnabledByRotation)
                && !isQuickVideoRecordingTriggered
                ) {
            // Without a face detection camera the count is 0, which fails any threshold of 1 or
            // more.
            val faceCount = faceDetectionCamera?.faces?.size ?: 0
            // NaN marks "no reading" rather than a real lux value, so the comparison below must
            // test isNaN first; any comparison with NaN is false.
            val luxIndex = exposureControlCamera?.luxIndex ?: Float.NaN
            // Defaults apply when the features are unset: at least 1 detected face and a lux index
            // of at most 250. A missing exposure camera yields NaN, which is treated as passing,
            // so only the face count decides; e.g. 2 faces with lux 300 fails, 2 faces with NaN
            // passes.
            if (faceCount >= FEATURE_UW_FRONT_CAMERA_HINT_FACE_THRESHOLD.getInt(1)
                    && (luxIndex.isNaN() || luxIndex <= FEATURE_UW_FRONT_CAMERA_HINT_LUX_INDEX_THRESHOLD.getFloat(250f))) {
                // create hint
                val hint = uwFrontCameraHint ?: let {
                    val newHint = UWFrontCameraHint()
                    uwFrontCameraHint = newHint
                    return@let newHint
                }
                // request to open hint
                if (uwFrontCameraHintHandle.isInvalid)
                    uwFrontCameraHintHandle = bottomHintPanel?.addHint(hint) ?: Handle.INVALID
                // schedule to open
                if (!closeUWFrontCameraHintOperation.cancel()) {
                    openUWFrontCameraHintOperation.schedule(FEATURE_UW_FRONT_CAMERA_HINT_OPEN_CLOSE_DELAY.getLong())
                }
                return
            } else {
                // schedule to close hint
                if (!openUWFrontCameraHintOperation.cancel()) {
                    closeUWFrontCameraHintOperation.schedule(FEATURE_UW_FRONT_CAMERA_HINT_OPEN_CLOSE_DELAY.getLong())
                }
                return
            }
        }

        // close hint now
        openUWFrontCameraHintOperation.cancel()
        // Closing is skipped when the hint is already closed, including the case where it was
        // never created (null state differs from CLOSED, so that case still calls close).
        if (uwFrontCameraHint?.state != Hint.State.CLOSED)
            closeUWFrontCameraHintOperation()
    }

}
