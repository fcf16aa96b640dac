package com.ixlalor.camera.capturemode

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MacroSuggestionCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.hint.BottomHintPanel
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.smarthint.SuggestionHint
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.util.Feature

class PhotoCaptureMode private constructor(activity: CameraActivity) : AbstractPhotoCaptureMode(activity), BuiltInCaptureMode {
    // Private enumerations.

    internal enum class LongPressBehavior {
        /**
         * The action a long press on the primary button performs. The divider and lock animations
         * here run only for QUICK_VIDEO.
         */
        NONE, BURST_PHOTO, QUICK_VIDEO
    }

    // Static fields.
    companion object {
        private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION = PathInterpolator(0.2f, 0f, 0.2f, 1f)
        /**
         * This curve is used only for the lock icon stroke; the divider and the lock icon use the
         * curve above.
         */
        private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2 = PathInterpolator(0.59000003f, 1.0f, 0.24f, 0.97f)
        private val FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingUITransitionDuration")
        private val FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingLockStrokeScaleAnimDuration")
    }

    // Inner classes.
    /**
     * Smart hint: UW front camera
     */
    inner class UWFrontCameraHint : SuggestionHint(getOnePlusCamera(), Hint.Role.NORMAL, "UW Front Camera") {
        init {
            setCloseIcon(this@PhotoCaptureMode.getDrawable(R.drawable.icon_close))
            setCloseIconClickListener(UWFrontCameraCloseClickListener(this))
            setBackgroundResId(R.drawable.smart_hint_toast_background)
            setIconResId(R.drawable.smart_hint_wide_selfie)
            setTextResId(R.string.smart_hint_try_wide_selfie)
            setHintClickListener(UWFrontCameraHintClickListener(this))
        }
    }

    // Private fields.
    private lateinit var bottomHintPanel: BottomHintPanel
    private lateinit var bottomHintPanelZoomCtrlReserveHandle: Handle
    private lateinit var burstPictureCountHint: SimpleHint
    private lateinit var burstPictureCountHintPanel: HintPanel
    private lateinit var burstPictureCountHintHandle: Handle
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    private var fullSizePictureActionItem: FullSizePictureActionItem? = null
    private var fullSizePictureCameras: CameraLensFacingMap<HashSet<FullPictureSizeCamera>?>? = null
    private var macroActionItem: ActionItem<*>? = null
    private lateinit var primaryActionPanel: PrimaryActionPanel
    private val quickVideoRecordingDividerViews = ArrayList<View>()
    private var quickVideoRecordingLockIconStroke: ImageView? = null
    private var quickVideoRecordingResolutionSelectorHandle: Handle? = null
    private lateinit var quickVideoRecordingSnapZoneView: View
    private lateinit var tutorialUIContainer: ViewGroup
    private lateinit var zoomGestureControl: ZoomGestureControl
    /**
     * The tracked divider state starts GONE, so the first trigger inside the band fades it in.
     */
    private var quickVideoRecordingDividerVisibility = View.GONE
    /**
     * The tracked stroke state starts VISIBLE, so the first hide request animates it out even if
     * it was never shown.
     */
    internal var quickVideoRecordingLockIconStrokeVisibility = View.VISIBLE

    // Internal fields
    internal var blurlessCamera: BlurlessCamera? = null
    internal var burstDisabledToastHandle: Handle? = null
    internal var disableFlashHandle: Handle? = null
    internal var exposureControlCamera: ExposureControlCamera? = null
    internal var filterActionItem: SimpleActionItem<*>? = null
    internal var filterCamera: FilterCamera? = null
    internal var fullSizePictureCamera: FullPictureSizeCamera? = null
    internal var hdrCamera: OPHdrCamera? = null
    internal var isQuickVideoRecordingStopping = false
    internal var isQuickVideoRecordingTriggered = false
    internal var isQuickVideoRecordingTriggeredByHwButton = false
    internal var longPressBehavior: LongPressBehavior? = null
    internal var macroCamera: MacroCamera? = null
    internal var macroSuggestionCamera: MacroSuggestionCamera? = null
    internal var mfnrCamera: MfnrCamera? = null
    internal var nightCamera: NightCamera? = null
    internal var primaryButtonCurrentDragY = 0f
    internal var primaryButtonDraggingHandle: Handle? = null
    internal var quickVideoRecordingCaptureHandle: VideoCaptureController.CaptureHandle? = null
    internal var quickVideoRecordingLockIcon: ImageView? = null
    internal var quickVideoRecordingLockModeHandle: Handle? = null
    internal var secondaryButtonDisableHandle: Handle? = null
    internal var tutorialImageCornerRadius: Int = 0
    private lateinit var uwFrontCameraHint: UWFrontCameraHint

    @AccessOnDependencyThread
    private fun animateDividerView() {
        // Divider and lock-icon animations apply only to quick video started by long press on the
        // on-screen button. A hardware-button trigger has no drag, so no drag-driven UI is shown.
        if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO || this.isQuickVideoRecordingTriggeredByHwButton) {
            return
        }
        val alphaRange: FloatArray
        // The drag thresholds form a hysteresis band. The divider is shown at a drag Y of -0.7 or
        // more and hidden below -1.0. Between -1.0 and -0.7 nothing changes, so small movements
        // near one threshold do not make it flicker.
        if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY >= -0.7f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingDividerVisibility == View.GONE) {
            // The visibility field is updated before animating so that repeated calls with the
            // same state fall through to a return instead of restarting the fade.
            this.quickVideoRecordingDividerVisibility = View.VISIBLE
            alphaRange = floatArrayOf(0.0f, 1.0f)
        } else if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY < -1.0f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingDividerVisibility == View.VISIBLE) {
            this.quickVideoRecordingDividerVisibility = View.GONE
            alphaRange = floatArrayOf(1.0f, 0.0f)
        } else if (this.isQuickVideoRecordingTriggered || this.quickVideoRecordingDividerVisibility != View.VISIBLE) {
            return
        } else {
            this.quickVideoRecordingDividerVisibility = View.GONE
            alphaRange = floatArrayOf(1.0f, 0.0f)
        }
        // Each divider view gets its own animator, all with the same range and timing, so they
        // fade in step. An empty list animates nothing but still flips the tracked visibility.
        for (view in this.quickVideoRecordingDividerViews) {
            val animator = ObjectAnimator.ofFloat(view, "alpha", alphaRange[0], alphaRange[1])
            animator.duration = FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION.getLong()
            animator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION
            animator.start()
        }
    }

    @AccessOnDependencyThread
    private fun animateLockIcon(condition: Long) {

        // The same guard as for the divider, so the lock UI never reacts to hardware-button
        // recording.
        if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO || this.isQuickVideoRecordingTriggeredByHwButton) {
            return
        }

        val endAlpha: Float
        val translationTo: Float
        // Lock icon
        if ((condition and 32768) != 0L) {
            val lockIcon = this.quickVideoRecordingLockIcon
            // Without a lock icon view there is nothing to animate.
            if (lockIcon == null) {
                return
            }
            if (this.isQuickVideoRecordingTriggered && !this.isQuickVideoRecordingStopping) {
                translationTo = 0.0f
                endAlpha = 1.0f
            } else if (lockIcon.alpha == 1.0f) {
                endAlpha = 0.0f
                translationTo = 70.0f
            } else if (this.isQuickVideoRecordingTriggered) {
                return
            } else {
                // When not triggered and not fully opaque, the icon only fades and keeps its
                // current translation.
                translationTo = lockIcon.translationY
                endAlpha = 0.0f
            }
            // The selection is cleared only while the icon is effectively invisible, so the
            // selected look never pops off during a visible animation.
            if (lockIcon.alpha.isCloseTo(0.0f, 0.0001f)) {
                lockIcon.isSelected = false
            }
            lockIcon.animate().alpha(endAlpha).translationY(translationTo)
                    .setDuration(FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION.getLong())
                    .setInterpolator(INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION)
                    .start()

        } else {
            // Stroke around the lock icon
            if ((condition and 8192) == 0L) {
                return
            }
            // Without a stroke view there is nothing to animate, and the visibility field is left
            // unchanged.
            val lockIconStroke = this.quickVideoRecordingLockIconStroke ?: return
            val strokeAlphaRange: FloatArray
            val strokeScaleRange: FloatArray
            val duration = FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION.getLong()
            // The stroke uses the same band as the divider but inverted. It appears below -1.0 and
            // disappears at -0.7 or more, so the divider and the stroke are never both being shown
            // by the drag.
            if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY < -1.0f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingLockIconStrokeVisibility == View.GONE) {
                this.quickVideoRecordingLockIconStrokeVisibility = View.VISIBLE
                strokeAlphaRange = floatArrayOf(0.0f, 1.0f)
                strokeScaleRange = floatArrayOf(1.0f, 1.15f)
            } else if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY >= -0.7f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingLockIconStrokeVisibility == View.VISIBLE) {
                this.quickVideoRecordingLockIconStrokeVisibility = View.GONE
                strokeAlphaRange = floatArrayOf(1.0f, 0.0f)
                strokeScaleRange = floatArrayOf(1.15f, 1.0f)
            } else {
                // When recording stops or was never triggered, a visible stroke is always hidden,
                // whatever the drag position.
                if ((!this.isQuickVideoRecordingTriggered || this.isQuickVideoRecordingStopping) && this.quickVideoRecordingLockIconStrokeVisibility == View.VISIBLE) {
                    this.quickVideoRecordingLockIconStrokeVisibility = View.GONE
                    strokeAlphaRange = floatArrayOf(1.0f, 0.0f)
                    strokeScaleRange = floatArrayOf(1.15f, 1.0f)
                } else {
                    return
                }
            }
            Log.d(TAG, "animateLockIcon -> stroke visibility -> alpha value " + strokeAlphaRange.contentToString())
            val animatorSet = AnimatorSet()
            val alphaAnimator = ObjectAnimator.ofFloat(lockIconStroke, "alpha", strokeAlphaRange[0], strokeAlphaRange[1])
            alphaAnimator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2
            // The stroke's alpha and scale are staggered by half the duration. When fading out,
            // the scale shrinks at once and the alpha starts half a duration later; when fading
            // in, the alpha starts at once and the scale waits. With a duration of 300 ms, a
            // fade-out's alpha runs from 150 to 450 ms while the scale runs from 0 to 300 ms.
            alphaAnimator.startDelay = (if (strokeAlphaRange[1] == 0.0f) duration / 2 else 0L.toLong()).toLong()
            alphaAnimator.duration = duration
            val scaleXAnimator = ObjectAnimator.ofFloat(lockIconStroke, "scaleX", strokeScaleRange[0], strokeScaleRange[1])
            scaleXAnimator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2
            // Scale is delayed only when the stroke is appearing, which mirrors the alpha delay
            // above.
            scaleXAnimator.startDelay = (if (strokeAlphaRange[1] == 1.0f) duration / 2 else 0L.toLong()).toLong()
            scaleXAnimator.duration = duration
            val scaleYAnimator = ObjectAnimator.ofFloat(lockIconStroke, "scaleY", strokeScaleRange[0], strokeScaleRange[1])
            scaleYAnimator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2
            scaleYAnimator.startDelay = (if (strokeAlphaRange[1] == 1.0f) duration / 2 else 0L.toLong()).toLong()
            scaleYAnimator.duration = duration
            animatorSet.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator)
            animatorSet.start()
        }
    }

}
