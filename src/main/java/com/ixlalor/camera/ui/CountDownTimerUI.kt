/*
 * Shows the photo count-down as a number over the camera preview. Changes to the controller's
 * count-down seconds and to the viewfinder's preview output bounds only schedule an update with a
 * flag. onUpdateUI later reads those flags and repositions the container or refreshes the text.
 * The view stub is inflated lazily on the first timer update, and the bounds are then forced so
 * the container lines up with the preview rectangle. The viewfinder is found asynchronously, and
 * both callbacks are removed on release.
 */
package com.ixlalor.camera.ui

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isReleased
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.widget.ViewUtils
import java.time.Duration

/**
 * Component to show timer for camera capture UI.
 */
class CountDownTimerUI private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("CountDownTimer ui", cameraActivity) {

    // Companion objects.
    companion object {
        // Duration for timer text transition.
        private const val DURATION_TIMER_TEXT_TRANSITION: Long = 700

        // Flags for delayed update-UI methods.
        private const val UI_UPDATE_FLAG_BASE_BOUNDS = 0x100L
        /**
         * The flags are distinct bits so they can be OR-ed into one updateFlags value. For
         * example, 0x300 runs both the bounds and the timer update.
         */
        private const val UI_UPDATE_FLAG_TIMER = 0x200L

        // Interpolator for timer text transition.
        private val INTERPOLATOR_TIMER_TEXT_TRANSITION = AccelerateInterpolator(5.0f)
    }


    // Private members.
    private var container: View? = null
    /**
     * These views stay null until setupUI inflates the stub.
     */
    private var timerRoot: View? = null
    private var timerTextView: TextView? = null
    private var viewfinder: Viewfinder? = null


    // Called when count down seconds changed.
    private val countDownSecondsChangedChangedCB = object : PropertyChangedCallback<Duration> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Duration>, e: PropertyChangeEventArgs<Duration>) {
            // Only schedules work; the text is changed later in onUpdateUI under the timer flag.
            scheduleUpdateUI(UI_UPDATE_FLAG_TIMER)
        }
    }


    // Called when preview output bounds changed.
    private val previewOutputBoundsChangedCB = object : PropertyChangedCallback<RectF> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<RectF>, e: PropertyChangeEventArgs<RectF>) {
            scheduleUpdateUI(UI_UPDATE_FLAG_BASE_BOUNDS)
        }
    }


    /**
     * Builder for [CountDownTimerUI].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, CountDownTimerUI::class) {
        override fun create(cameraActivity: CameraActivity): Component = CountDownTimerUI(cameraActivity)
    }


    // Called to initialize.
    override fun onInitialize() {
        // call super
        super.onInitialize()

        // add property callbacks
        photoCaptureController?.addCallback(PhotoCaptureController.PROP_COUNT_DOWN_SECONDS, countDownSecondsChangedChangedCB)

        // find viewfinder
        findComponent(Viewfinder::class.java, object : ComponentSearchCallback<Viewfinder> {
            override fun onComponentFound(component: Viewfinder) {
                // The search may finish after this component was released, and registering then
                // would leave a callback that onRelease never removes.
                if (this@CountDownTimerUI.isReleased)
                    return
                this@CountDownTimerUI.viewfinder = component
                component.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, this@CountDownTimerUI.previewOutputBoundsChangedCB)
            }
        })
    }


    // Called to release.
    @AccessOnDependencyThread
    override fun onRelease() {
        // Unregisters what onInitialize added. The viewfinder callback is removed only if the
        // search found one.
        photoCaptureController.removeCallback(PhotoCaptureController.PROP_COUNT_DOWN_SECONDS, countDownSecondsChangedChangedCB)
        viewfinder?.removeCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, previewOutputBoundsChangedCB)
        super.onRelease()
    }


    // Called to update UI elements.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // Bounds are applied before the timer, so a combined update positions the container before
        // showing the text.
        if (updateFlags.and(UI_UPDATE_FLAG_BASE_BOUNDS) != 0L)
            updateContainerBounds()
        if (updateFlags.and(UI_UPDATE_FLAG_TIMER) != 0L)
            updateTimer()
        super.onUpdateUI(updateFlags)
    }


    // Setup UI components.
    private fun setupUI(): Boolean {
        // A non-null text view means the stub was already inflated; a ViewStub can be inflated
        // only once.
        if (timerTextView != null)
            return true

        // Returns false when the stub is absent or its root is not a RelativeLayout, and
        // updateTimer then does nothing.
        val containerStub = cameraActivity.findViewById<ViewStub>(R.id.count_down_timer_container) ?: return false
        val rootView = containerStub.inflate()
        val rootLayout = rootView as? RelativeLayout ?: return false
        container = rootLayout

        timerRoot = rootLayout.findViewById(R.id.count_down_timer_root)
        timerTextView = rootLayout.findViewById<View>(R.id.count_down_timer_text) as TextView

        // Bounds updates that arrived earlier returned early while container was null, so the new
        // container is sized immediately here.
        forceUpdateUI(UI_UPDATE_FLAG_BASE_BOUNDS)

        addAutoRotateView(timerTextView)

        return true
    }


    // Update container bounds.
    private fun updateContainerBounds() {
        // Nothing happens until both the inflated container and the viewfinder exist.
        val container = this.container ?: return
        val viewfinder = this.viewfinder ?: return
        val previewBounds = viewfinder[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS]
        val containerLayoutParams = container.layoutParams as ViewGroup.MarginLayoutParams
        // Adding 0.5 before toInt rounds non-negative values to the nearest pixel. For example,
        // 1079.6 becomes 1080.1 and then 1080.
        containerLayoutParams.width = previewBounds?.width()?.plus(0.5f)?.toInt()!!
        containerLayoutParams.height = ((previewBounds?.height() ?: 0f) + 0.5f).toInt()
        // The start and top margins place the container at the preview's left and top, so it
        // overlaps the preview exactly.
        containerLayoutParams.marginStart = ((previewBounds?.left ?: 0f) + 0.5f).toInt()
        containerLayoutParams.topMargin = ((previewBounds?.top ?: 0f) + 0.5f).toInt()
        this.container?.requestLayout()
    }


    // Update timer.
    private fun updateTimer() {
        // The first timer change is what inflates the UI.
        if (!setupUI())
            return

        // update timer text
        val count = photoCaptureController[PhotoCaptureController.PROP_COUNT_DOWN_SECONDS].seconds
        // Zero means no count-down, so the text is cleared and the whole container is hidden.
        if (count == Duration.ZERO.seconds) {
            timerTextView?.text = ""
            container?.visibility = View.GONE
        } else {
            container?.visibility = View.VISIBLE
            // A positive count shows the whole seconds as text; for example, 3 gives "3". A
            // negative count keeps the container visible with empty text.
            if (count > 0) {
                timerTextView?.text = "" + count
                val timerRoot = this.timerRoot
                if (timerRoot != null) {
                    // The root is set visible and then passed to ViewUtils.setVisibility with
                    // false, the 700 ms duration and the accelerate interpolator. This restarts
                    // the transition from a visible state on each new second.
                    timerRoot.visibility = View.VISIBLE
                    ViewUtils.setVisibility(timerRoot, false, DURATION_TIMER_TEXT_TRANSITION, INTERPOLATOR_TIMER_TEXT_TRANSITION)
                }
            } else
                timerTextView?.text = ""
        }
    }
}
