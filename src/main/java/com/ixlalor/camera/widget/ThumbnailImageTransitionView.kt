package com.ixlalor.camera.widget

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Transition view to show the process of displaying thumbnail image with animation.
 */
class ThumbnailImageTransitionView : View
{
    /**
     * Constructor.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * Transition state.
     */
    private enum class TransitionState
    {
        /**
         * Invalid state.
         */
        NONE,

        /**
         * Transition from exited state to entered state.
         */
        ENTERING,

        /**
         * Thumbnail image entered screen.
         */
        ENTERED,

        /**
         * Transition from entered state to exited state.
         */
        EXITING,

        /**
         * Thumbnail image exited screen.
         */
        EXITED
    }

    // Private fields.
    private val backgroundSaveLayerPaint = Paint()
    private val drawingTargetBounds = Rect()
    private val enteredBounds = RectF()
    private val exitedBounds = RectF()
    private var endAction: Runnable? = null
    private var interpolator: TimeInterpolator? = null
    private val invalidateOperation: UniqueDispatcherOperation
    private var startProgress = Float.NaN
    private var thumbnailImage: Drawable? = null
    private var transitionDuration: Long = 0
    private var transitionStartTime: Long = 0
    private var transitionState = TransitionState.NONE

    /**
     * Check whether thumbnail image is transitioning into or out of screen or not.
     */
    val isTransitioning
        get() = when(this.transitionState)
        {
            TransitionState.ENTERING, TransitionState.EXITING -> true
            else -> false
        }

    /**
     * Get progress of current transition.
     */
    val transitionProgress get(): Float
    {
        // calculate transition progress
        return when(val transitionState = this.transitionState)
        {
            TransitionState.ENTERED -> 1f
            TransitionState.EXITED, TransitionState.NONE -> 0f
            // This is the raw linear fraction of elapsed time. It ignores the interpolator and
            // startProgress. A start time of 0 means the parameters were cleared, so NaN is
            // returned.
            TransitionState.ENTERING -> if (this.transitionStartTime > 0)
                (SystemClock.elapsedRealtime() - this.transitionStartTime).toFloat().let {
                    // Example: 150 ms elapsed of 300 ms gives 0.5. The value is capped at 1 when
                    // time runs past the duration.
                    val progress = it / this.transitionDuration
                    min(1f, progress)
                }
            else
                Float.NaN
            TransitionState.EXITING -> if (this.transitionStartTime > 0)
                1 - (SystemClock.elapsedRealtime() - this.transitionStartTime).toFloat().let {
                    val progress = it / this.transitionDuration
                    min(1f, progress)
                }
            else
                Float.NaN
        }
    }

    // Calculate transition progress.
    private fun calculateTransitionProgress(justCompleted: Ref<Boolean>?): Float
    {
        return when(this.transitionState)
        {
            TransitionState.ENTERED ->
                1f
            TransitionState.EXITED ->
                0f
            TransitionState.ENTERING ->
            {
                // get original progress
                val elapsedTime = SystemClock.elapsedRealtime() - this.transitionStartTime
                // With a duration of 0 or less, elapsedTime < duration is false, so the transition
                // completes on the first draw.
                this.transitionDuration.let { duration ->
                    if (elapsedTime < duration)
                    {
                        // calculate progress
                        (elapsedTime.toFloat() / duration).let { originalProgress ->
                            this.startProgress.let { progress ->
                                progress + (this.interpolator?.getInterpolation(originalProgress) ?: originalProgress) * (1 - progress)
                            }
                        }
                    }
                    else
                    {
                        // This flags that the transition has just finished, so draw() can move to
                        // the settled state and post the end action exactly once.
                        justCompleted?.set(true)
                        1f
                    }
                }
            }
            TransitionState.EXITING ->
            {
                // get original progress
                val elapsedTime = SystemClock.elapsedRealtime() - this.transitionStartTime
                this.transitionDuration.let { duration ->
                    if (elapsedTime < duration)
                    {
                        // calculate progress
                        (elapsedTime.toFloat() / duration).let { originalProgress ->
                            this.startProgress.let { progress ->
                                progress - (this.interpolator?.getInterpolation(originalProgress) ?: originalProgress) * progress
                            }
                        }
                    }
                    else
                    {
                        justCompleted?.set(true)
                        0f
                    }
                }
            }
            else -> Float.NaN
        }
    }

    // Draw
    override fun draw(canvas: Canvas)
    {
        // calculate progress
        val justCompleted = SimpleRef<Boolean>(false)
        val progress = this.calculateTransitionProgress(justCompleted)

        // change transition state after completed
        if (justCompleted.get() == true)
        {
            // The state switches before anything is drawn, so isTransitioning is already false
            // when the end of draw() decides whether to schedule another frame.
            when(this.transitionState)
            {
                TransitionState.ENTERING -> this.transitionState = TransitionState.ENTERED
                TransitionState.EXITING -> this.transitionState = TransitionState.EXITED
                else -> {}
            }
        }

        // set background alpha
        this.background?.alpha = when
        {
            // In the NONE state progress is NaN, and the background is hidden.
            progress.isNaN() -> 0
            progress <= 0 -> 0
            progress >= 1 -> 255
            else -> (255 * progress).roundToInt()
        }

        // start saving layer
        val checkPoint = canvas.saveLayer(null, this.backgroundSaveLayerPaint)

        // draw layout
        super.draw(canvas)

        // end saving layer
        canvas.restoreToCount(checkPoint)

        // draw thumbnail image
        this.thumbnailImage?.let { thumbnailImage ->
            this.drawingTargetBounds.left = (this.enteredBounds.left + (this.exitedBounds.left - this.enteredBounds.left) * progress).roundToInt()
            this.drawingTargetBounds.top = (this.enteredBounds.top + (this.exitedBounds.top - this.enteredBounds.top) * progress).roundToInt()
            this.drawingTargetBounds.right = (this.enteredBounds.right + (this.exitedBounds.right - this.enteredBounds.right) * progress).roundToInt()
            this.drawingTargetBounds.bottom = (this.enteredBounds.bottom + (this.exitedBounds.bottom - this.enteredBounds.bottom) * progress).roundToInt()
            thumbnailImage.bounds = this.drawingTargetBounds
            // Drawable levels run from 0 to 10000, so the progress is scaled to that range and
            // clamped. A drawable that reacts to its level can follow the transition.
            thumbnailImage.level = max(min((10000 * progress).roundToInt(), 10000), 0)
            thumbnailImage.draw(canvas)
        }

        // post action
        if (justCompleted.get() == true)
        {
            // reset parameters
            this.transitionStartTime = 0
            this.transitionDuration = 0
            this.interpolator = null

            // post action
            this.endAction?.let { action ->
                this.endAction = null
                this.handler?.post(action)
            }
        }
        else if (this.isTransitioning) // invalidate next frame
            // While a transition is running, each drawn frame requests the next one.
            this.invalidateOperation.schedule()
    }

    /**
     * Reset view.
     */
    fun reset()
    {
        // A view that is already reset needs no work and no redraw.
        if (this.transitionState == TransitionState.NONE)
            return
        this.transitionState = TransitionState.NONE
        this.transitionStartTime = 0
        this.transitionDuration = 0
        this.thumbnailImage = null
        this.interpolator = null
        this.endAction = null
        // This redraws once so the cleared thumbnail disappears.
        this.invalidateOperation.reschedule()
    }

    /**
     * Start transition to enter screen.
     * @param thumb Thumbnail image.
     * @param destBounds Destination bounds.
     * @param duration Transition duration in milliseconds.
     * @param interpolator Interpolator.
     * @param endAction Action to perform after transition completed.
     */
    fun startEnterTransition(thumb: Drawable, destBounds: Rect, duration: Long, interpolator: TimeInterpolator? = null, endAction: Runnable? = null)
    {
        // The thumbnail continues from the bounds drawn last and from the current progress.
        // Redirecting mid-transition therefore causes no visible jump.
        this.startEnterTransition(thumb, this.drawingTargetBounds, destBounds, this.calculateTransitionProgress(null), duration, interpolator, endAction)
    }

    /**
     * Start transition to enter screen.
     * @param thumb Thumbnail image.
     * @param sourceBounds Source bounds.
     * @param destBounds Destination bounds.
     * @param duration Transition duration in milliseconds.
     * @param interpolator Interpolator.
     * @param endAction Action to perform after transition completed.
     */
    fun startEnterTransition(thumb: Drawable, sourceBounds: Rect, destBounds: Rect, duration: Long, interpolator: TimeInterpolator? = null, endAction: Runnable? = null)
    {
        // An explicit source starts a fresh enter at progress 0.
        this.startEnterTransition(thumb, sourceBounds, destBounds, 0f, duration, interpolator, endAction)
    }

    /**
     * Start transition to enter screen.
     * @param thumb Thumbnail image.
     * @param sourceBounds Source bounds.
     * @param destBounds Destination bounds.
     * @param startProgress Start progress.
     * @param duration Transition duration in milliseconds.
     * @param interpolator Interpolator.
     * @param endAction Action to perform after transition completed.
     */
    fun startEnterTransition(thumb: Drawable, sourceBounds: Rect, destBounds: Rect, startProgress: Float, duration: Long, interpolator: TimeInterpolator? = null, endAction: Runnable? = null)
    {
        // Once the thumbnail is fully entered, further enter requests are ignored, and their
        // endAction never runs.
        if (this.transitionState == TransitionState.ENTERED)
            return
        this.transitionState = TransitionState.ENTERING
        this.transitionStartTime = SystemClock.elapsedRealtime()
        this.transitionDuration = duration
        this.thumbnailImage = thumb
        this.startProgress = if (startProgress.isNaN()) 0f else startProgress
        this.interpolator = interpolator
        this.enteredBounds.set(sourceBounds)
        this.exitedBounds.set(destBounds)
        this.endAction = endAction
        this.invalidateOperation.reschedule()
    }

    /**
     * Start transition to exit screen.
     * @param destBounds Destination bounds.
     * @param duration Transition duration in milliseconds.
     * @param interpolator Interpolator.
     * @param endAction Action to perform after transition completed.
     */
    fun startExitTransition(destBounds: Rect, duration: Long, interpolator: TimeInterpolator? = null, endAction: Runnable? = null)
    {
        // EmptyDrawable is used when no image was ever set, so the exit still runs and its end
        // action still fires.
        this.startExitTransition(this.thumbnailImage ?: EmptyDrawable(), this.drawingTargetBounds, destBounds, this.calculateTransitionProgress(null), duration, interpolator, endAction)
    }

    /**
     * Start transition to exit screen.
     * @param thumb Thumbnail image.
     * @param destBounds Destination bounds.
     * @param duration Transition duration in milliseconds.
     * @param interpolator Interpolator.
     * @param endAction Action to perform after transition completed.
     */
    fun startExitTransition(thumb: Drawable, destBounds: Rect, duration: Long, interpolator: TimeInterpolator? = null, endAction: Runnable? = null)
    {
        // The exit starts from where the thumbnail is currently drawn and from the current
        // progress.
        this.startExitTransition(thumb, this.drawingTargetBounds, destBounds, this.calculateTransitionProgress(null), duration, interpolator, endAction)
    }

    /**
     * Start transition to exit screen.
     * @param thumb Thumbnail image.
     * @param sourceBounds Source bounds.
     * @param destBounds Destination bounds.
     * @param duration Transition duration in milliseconds.
     * @param interpolator Interpolator.
     * @param endAction Action to perform after transition completed.
     */
    fun startExitTransition(thumb: Drawable, sourceBounds: Rect, destBounds: Rect, duration: Long, interpolator: TimeInterpolator? = null, endAction: Runnable? = null)
    {
        // A full exit starts at progress 1, the source bounds.
        this.startExitTransition(thumb, sourceBounds, destBounds, 1f, duration, interpolator, endAction)
    }

    // Start transition to exit screen.
    private fun startExitTransition(thumb: Drawable, sourceBounds: Rect, destBounds: Rect, startProgress: Float, duration: Long, interpolator: TimeInterpolator? = null, endAction: Runnable? = null)
    {
        // Once the thumbnail is fully exited, further exit requests are ignored, and their
        // endAction never runs.
        if (this.transitionState == TransitionState.EXITED)
            return
        this.transitionState = TransitionState.EXITING
        this.transitionStartTime = SystemClock.elapsedRealtime()
        this.transitionDuration = duration
        this.thumbnailImage = thumb
        this.startProgress = if (startProgress.isNaN()) 0f else startProgress
        this.interpolator = interpolator
        // The enter layout is mirrored: dest becomes the progress-0 end and source the progress-1
        // end.
        this.enteredBounds.set(destBounds)
        this.exitedBounds.set(sourceBounds)
        this.endAction = endAction
        this.invalidateOperation.reschedule()
    }

    /**
     * Replace current using thumbnail image by a new image.
     * @param thumb Thumbnail image.
     * @return Whether succeeded or not.
     */
    fun updateThumbnailImage(thumb: Drawable): Boolean
    {
        when(this.transitionState)
        {
            // With no transition ever started, or after reset, there are no bounds to draw into,
            // so the image is rejected.
            TransitionState.NONE -> return false
            TransitionState.ENTERED, TransitionState.EXITED ->
            {
                this.thumbnailImage = thumb
                // A settled view schedules no frames, so it is redrawn here explicitly. During a
                // transition, the next scheduled frame picks up the new image.
                this.invalidateOperation.invoke()
            }
            else -> this.thumbnailImage = thumb
        }
        return true
    }

    // Touch event
    override fun onTouchEvent(event: MotionEvent?) = true

    // Initialize.
    init
    {
        // create operation
        this.invalidateOperation = UniqueDispatcherOperation(Dispatcher.current) { this.invalidate() }
    }
}
