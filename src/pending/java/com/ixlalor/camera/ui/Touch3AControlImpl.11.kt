package com.ixlalor.camera.ui

import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.diagnostics.diagnose
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.isFinite
import com.ixlalor.util.moveInto
import com.ixlalor.util.roundToInt

/**
 * Shows and animates the touch focus/exposure indicators, the object-tracking frame and the
 * tutorial UI, and triggers touch AE/AF on a tapped point.
 */
class Touch3AControlImpl private constructor(activity: CameraActivity) : CameraActivityComponent(activity), Touch3AControl {

    companion object {

        private val FEATURE_ALWAYS_SHOW_INDICATORS_UNTIL_RESET = Feature.create("Touch3AControl.AlwaysShowIndicatorsUntilReset")
        private val FEATURE_FOCUS_INDICATOR_ANIMATION_SCALE = Feature.create("Touch3AControl.FocusIndicatorAnimationScale")

        private val FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.FocusIndicatorVisibleDuration")

        private val FEATURE_LOW_PROFILE_ALPHA = Feature.create("Touch3AControl.LowProfileAlpha")

        internal val FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION = Feature.create("Touch3AControl.FocusIndicatorAnimationDuration")
        private val FEATURE_TIMEOUT_RESET_3A = Feature.create("Touch3AControl.Reset3ATimeout")
        private val FEATURE_TRACING_INDICATORS_VISIBILITY = Feature.create("Tracing.Touch3AControl.IndicatorsVisibility")

        /**
         * Focus indicator animations share the exposure indicator's interpolator so both move with
         * the same easing.
         */
        internal val INTERPOLATOR_ANIMATE_FOCUS_INDICATOR = INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR

    }

    private var afHandle: Handle? = null
    private var afLockHandle: Handle? = null
    // Class private fields
    private var exposureBarContainer: View? = null
    private var exposureIndicatorContainer: View? = null
    private var exposureIndicatorText: View? = null
    private var focusControlCamera: FocusControlCamera? = null
    private var focusIndicator: ImageView? = null
    // Private fields
    private var focusIndicatorContainer: View? = null
    private val focusIndicatorMovingCenter: PointF
    private var focusIndicatorShowTime: Long = 0
    private var focusIndicatorText: View? = null
    private var hint: SimpleHint? = null  //提示信息
    private var isExposureCompensationAdjusted: Boolean = false  //是否调节了曝光补偿值
    private var isGestureSliding: Boolean = false
    private var isIndicatorSeparated: Boolean = false
    private var isLowProfilingFocusIndicator: Boolean = false
    private var lockRotationHandle: Handle? = null
    private var trackingIndicator: View? = null
    private var tutorialFocusPointView: View? = null
    private var tutorialFocusPointWhiteView: View? = null
    private var tutorialUIContainer: ViewGroup? = null
    private val validFocusBoundsOnViewfinder = RectF()
    private var viewfinder: Viewfinder? = null
    // Operations
    private val checkExposureIndicatorVisibilityOperation: UniqueDispatcherOperation

    private val checkFocusIndicatorVisibilityOperation: UniqueDispatcherOperation

    private val reset3AOperation: UniqueDispatcherOperation


    /**
     * Created at LOW priority, so this component is built after higher-priority components.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, Touch3AControlImpl::class.java) {
        override fun create(cameraActivity: CameraActivity): Component {
            return Touch3AControlImpl(cameraActivity)
        }
    }

    @AccessOnDependencyThread
    override fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>? = null
    @AccessOnDependencyThread
    private fun updateFocusIndicator() {
        val focusIndicatorContainer = this.focusIndicatorContainer ?: return
        val focusIndicatorHeight = focusIndicator?.height ?: 0
        focusIndicatorText?.measuredHeight
        val viewfinder = this.viewfinder ?: return
        val exposureBarContainer = this.exposureBarContainer ?: return
        val exposureIndicatorText = this.exposureIndicatorText
        val focusControlCamera = this.focusControlCamera
        val focusRegions = focusControlCamera?.get(FocusControlCamera.PROP_FOCUS_REGIONS)
        val isValidIndicator: Boolean
        // While AE/AF are locked the indicator is left where it is. Clearing the show time and
        // cancelling both operations stops the fade-out check and the timed 3A reset from acting
        // on a locked state.
        if (isAeAfLocked()) { //AE和AF已经锁定
            focusIndicatorShowTime = 0
            checkFocusIndicatorVisibilityOperation.cancel()
            reset3AOperation.cancel()
            return
        }

        val focusIndicatorPosition = Point()  //获取对焦点的屏幕坐标
        if (isTouch3AEnabled)
        {
            // A finite moving center (an indicator being dragged) wins over the camera's focus
            // regions, and it is always shown.
            if (isFinite(focusIndicatorMovingCenter)) {
                focusIndicatorMovingCenter.roundToInt(focusIndicatorPosition) //四舍五入转换成整数
                isValidIndicator = true
            } else if (isValid(afHandle)) {
                if (!focusRegions.isNullOrEmpty()) {
                    val focusRegion = focusRegions[0]
                    // Only the first focus region positions the indicator. If it cannot be mapped
                    // onto the viewfinder, the indicator is hidden.
                    isValidIndicator = if (pointFromPreview(viewfinder, focusRegion.centerX, focusRegion.centerY, focusIndicatorPosition)) {
                        // keep showing while interacting, otherwise only within the visible duration
                        if (isMovingIndicators() || isGestureSliding || isExposureCompensationAdjusted || focusIndicatorShowTime <= 0)
                            // A show time of 0 means the indicator has not been shown yet. It
                            // counts as valid so the show branch below can run and record the
                            // time.
                            true
                        else
                            FEATURE_ALWAYS_SHOW_INDICATORS_UNTIL_RESET.isTrue
                                    || SystemClock.elapsedRealtime() - focusIndicatorShowTime < FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong()
                    } else {
                        false
                    }
                } else {
                    isValidIndicator = false
                }
            } else {
                isValidIndicator = false
            }
        } else {
            isValidIndicator = false
        }
        // update focus indicator
        if (isValidIndicator) {// 如果是有效的对焦指示器
            // move position
            focusIndicatorPosition.moveInto(validFocusBoundsOnViewfinder)
            // The container is centred horizontally on the point but vertically on the indicator
            // image's height, which keeps the image on the point even when text sits below it. For
            // example, x=500 and a container width of 200 give a translation of 400.
            val focusIndicatorTranslationLeft: Float = focusIndicatorPosition.x - focusIndicatorContainer.width / 2.0f  //计算对焦光标容器移动的位置
            val focusIndicatorTranslationTop: Float = focusIndicatorPosition.y - focusIndicatorHeight / 2.0f

            focusIndicatorContainer.translationX = focusIndicatorTranslationLeft
            focusIndicatorContainer.translationY = focusIndicatorTranslationTop

            if (focusIndicatorContainer.visibility != View.VISIBLE) {
                // show focus indicator
                focusIndicatorShowTime = SystemClock.elapsedRealtime()  //记录对焦框显示的时间
                rotate(focusIndicatorContainer, rotation, 0)
                // The indicator starts fully transparent at the configured scale. It fades in
                // while shrinking to 0.9, then settles to 1.0, giving a small bounce.
                focusIndicatorContainer.alpha = 0f ///设置对焦框不可见
                focusIndicatorContainer.scaleX = FEATURE_FOCUS_INDICATOR_ANIMATION_SCALE.getDouble(1.0).toFloat()//设置对焦框的缩放系数
                focusIndicatorContainer.scaleY = FEATURE_FOCUS_INDICATOR_ANIMATION_SCALE.getDouble(1.0).toFloat()
                focusIndicatorContainer.visibility = View.VISIBLE
                focusIndicatorContainer.animate()
                        .alpha(1.0f)
                        .scaleX(0.9f)
                        .scaleY(0.9f)
                        .setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())//设置动画的持续时间
                        .setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)//设置动画插值器
                        .withEndAction {
                            focusIndicatorContainer.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())
                                    .setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)
                                    .start()
                        }//设置动画结束后的动作
                        .start()

                // check visibility
                if (!isMovingIndicators() && !isGestureSliding) checkFocusIndicatorVisibilityOperation.reschedule(FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
            } else if (!isMovingIndicators() && !isGestureSliding) {//若对焦框已显示,没动
                // check focus indicator visibility
                if (focusIndicatorShowTime <= 0) focusIndicatorShowTime = SystemClock.elapsedRealtime()
                if (!isLowProfilingFocusIndicator) {
                    val elapsed = SystemClock.elapsedRealtime() - focusIndicatorShowTime //计算对焦框从显示到现在的时间
                    if (elapsed >= FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong()) {
                        // start low profiling
                        isLowProfilingFocusIndicator = true
                        focusIndicatorContainer.animate()
                                .alpha(FEATURE_LOW_PROFILE_ALPHA.getFloat(0.5f))
                                .setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())
                                .setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)
                                .start()
                    } else {
                        // check again later
                        checkFocusIndicatorVisibilityOperation.schedule(FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong() - elapsed)
                    }
                }
            } else if (isMovingIndicators() && isIndicatorSeparated) {
                // update hint text visibility
                focusIndicatorText?.visibility = View.VISIBLE
                // When the focus and exposure indicators are dragged apart, both labels are shown
                // and the exposure bar is hidden at once, with any running animation cancelled.
                exposureIndicatorText?.visibility = View.VISIBLE
                exposureBarContainer.animate().cancel()
                exposureBarContainer.visibility = View.INVISIBLE
                setReadOnly(Touch3AControl.PROP_IS_3A_SEPARATED, true)
            }

            // stop low profiling
            if (isLowProfilingFocusIndicator && (isGestureSliding || isMovingIndicators())) {
                isLowProfilingFocusIndicator = false;
                 // make focus indicator opaque after gesture
                 focusIndicatorContainer.animate().alpha(1.0f).setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong()).setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR).start()
             }
        } else {
            // hide focus indicator
            focusIndicatorContainer.animate().cancel()
            // Hiding resets every piece of indicator state, so the next valid position is handled
            // as a fresh show with a new timer.
            focusIndicatorContainer.visibility = View.INVISIBLE
            focusIndicatorText?.visibility = View.INVISIBLE
            exposureIndicatorText?.visibility = View.INVISIBLE
            setReadOnly(Touch3AControl.PROP_IS_3A_SEPARATED, false)
            focusIndicatorShowTime = 0
            checkFocusIndicatorVisibilityOperation.cancel()
            isIndicatorSeparated = false
            isLowProfilingFocusIndicator = false
        }

        // trace visibility
        if (FEATURE_TRACING_INDICATORS_VISIBILITY.isTrue) {
            diagnose(this, tag) {
                printSymptom("[Focus] Tracing indicator visibility: $isValidIndicator")
                if (isLowProfilingFocusIndicator) describe(" - Indicator alpha is low profile")
                if (isMovingIndicators()) describe(" - Indicator is moving")
                if (isGestureSliding) describe(" - Gesture is sliding")
                if (isIndicatorSeparated) describe(" - Indicator is separated")
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateTutorialUIVisibility() {   //更新教程UI的可视性
        // The rotation lock is released on every update, whichever way visibility goes.
        lockRotationHandle = close(lockRotationHandle)
        // cancel current animation
        tutorialFocusPointView?.animate()?.cancel()
        tutorialFocusPointWhiteView?.animate()?.cancel()
        // update tutorial UI visibility
        tutorialUIContainer?.apply {
            if (visibility == View.VISIBLE)
                // The child views are removed only after the hide animation ends. The container is
                // shown again only when it has content.
                hide(this, 200) { removeAllViews() }
            else if (childCount > 0)
                show(this, 200)
        }
    }

    @AccessOnDependencyThread
    private fun updateObjectTrackingIndicator(visibility: Boolean, roi: NormalizedROI? = null) {//对象跟踪的对焦区域指示的更新
        if (visibility) {
            val trackingFrameView = trackingIndicator ?: return
            trackingFrameView.visibility = View.VISIBLE
            roi?.let {
                val viewfinder = this.viewfinder ?: return
                val roiRect = Rect()
                // The ROI is mapped from preview coordinates into viewfinder pixels.
                rectFromPreview(viewfinder, roi, null, roiRect)
                trackingFrameView.layoutParams = RelativeLayout.LayoutParams(roiRect.width(), roiRect.height())
                // The center minus half the width equals the rect's left edge, so the frame's
                // top-left is placed at the ROI's top-left.
                trackingFrameView.translationX = roiRect.exactCenterX() - roiRect.width() / 2f
                trackingFrameView.translationY = roiRect.exactCenterY() - roiRect.height() / 2f
            }
        } else {
            trackingIndicator?.visibility = View.INVISIBLE
        }
    }

    @AccessOnDependencyThread
    private fun updateObjectTracking(rois: List<NormalizedROI>) {
        // Object tracking applies only in video mode with touch 3A enabled. Otherwise any tracking
        // state is cleared.
        if (!isVideoCaptureMode() || !isTouch3AEnabled)
        {//如果不是视频拍摄模式或者关闭触摸3a的话
            resetObjectTracking()
            return
        }
        val exposureBarContainer = this.exposureBarContainer ?: return
        // get tracking results
        if (rois.isNotEmpty()) {
            // cancel
            checkExposureIndicatorVisibilityOperation.cancel()

            // check region
            if (rois[0].left != rois[0].right || rois[0].top != rois[0].bottom) {
                // update object tracking indicator
                updateObjectTrackingIndicator(true, rois[0])
            } else {
                var tapMeter = false
                // A second ROI turns the tap into tap-metering. Its frame is shown, and AE/AF on
                // the point is skipped.
                if (rois.size > 1) {
                    tapMeter = true
                }
                // disable tracking indicator
                exposureBarContainer.visibility = View.INVISIBLE
                trackingIndicator?.visibility = View.INVISIBLE

                // hide focus indicator
                exposureIndicatorContainer?.visibility = View.INVISIBLE
                checkFocusIndicatorVisibilityOperation.cancel()
                // Existing AF and AF-lock handles are closed before the new tap, so the previous
                // touch focus does not persist.
                afHandle = close(afHandle)
                afLockHandle = close(afLockHandle)

                hint?.close() //关闭和移除Hint
                if (tapMeter) {
                    updateObjectTrackingIndicator(true, rois[1])
                }
                // update related UI to next phase
                forceUpdateUI(3072L)
                forceUpdateUI(8192L)

                if (!tapMeter) {
                    // The non-short-circuit `or` makes both autoExposure and autoFocus always run.
                    // The event fires if either one started.
                    if (autoExposure(rois[0].centerX, rois[0].centerY) or autoFocus(rois[0].centerX, rois[0].centerY)) {
                        // notify UI
                        raise(Touch3AControl.EVENT_TRIGGERING_TOUCH_3A, EventArgs.EMPTY)
                        // schedule to reset 3A
                        FEATURE_TIMEOUT_RESET_3A.getLong().let {
                            // A negative timeout disables the automatic 3A reset. Rescheduling
                            // replaces any reset still pending from an earlier tap.
                            if (it >= 0) {
                                reset3AOperation.reschedule(it)
                            }
                        }
                    }

                }
            }
        } else {
            // end tracking
            updateObjectTrackingIndicator(false)
        }
    }


}
