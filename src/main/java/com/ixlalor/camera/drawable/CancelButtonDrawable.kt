package com.ixlalor.camera.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.acquireAnimationLock
import com.ixlalor.camera.getBuiltInDrawable
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.obtainStyledDimensionPixel
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.util.interpolateColor

/**
 * Drawable to display capture cancel button.
 */
class CancelButtonDrawable(private val onePlusCamera: OnePlusCamera,
                      /** Color for normal status.  */
                           private val normalColor: Int,
                      /** Color for cancel button icon.  */
                           private val iconColor: Int,
                      /** Color for border of button.   */
                           private val borderColor: Int = normalColor,
                      /** Background color of button.   */
                           private val backgroundColor: Int = Color.TRANSPARENT) : Drawable() {

    /**
     * Each frame adds at most 15 / 200 = 0.075 to the progress, so a full transition takes at
     * least about 14 frames (roughly 200 ms).
     */
    companion object {
        /** Duration of animation in millisecond.  */
        private const val DURATION_ANIMATION: Long = 200
        /** Duration for one frame.  */
        private const val DURATION_OF_FRAME: Long = 15
        /** Factor of start animation.   */
        private const val START_ANIMATION_FACTOR = 1.2f
        /** Factor of stop animation.    */
        private const val STOP_ANIMATION_FACTOR = 2f
        /** Display rotation angle when animation starts.    */
        private const val ROTATION_START = 45f
        /** Display scale  when animation starts. */
        private const val SCALE_START = 0.5f
    }

    /** The Paint for draw normal status background.  */
    private val backgroundPaint: Paint
    /** The Drawable for cancel icon.    */
    private val iconCancel: Drawable?
    /**  The size of cancel button icon.    */
    private val iconSize: Int
    /** Animation runnable.   */
    private val animationRunnable: Runnable
    /** The normal status border paint.  */
    private val normalBorderPaint: Paint
    /** The Paint for normal status.    */
    private val normalPaint: Paint
    /** Anti-aliased border(circle border) of cancel button.  */
    private val strokeWidth: Float
    /**  Lock to acquire/release system animation. */
    private var animationLockHandle = Handle.INVALID
    /** Internal alpha of paints.    */
    private var internalAlpha: Int
    /** Interpolation of change process. */
    private var interpolation: Float = 0.toFloat()
    /** Get whether the cancel animation is start. */
    val isStart: Boolean
        get() = internalIsStart
    /** Whether the cancel button is start.  */
    private var internalIsStart: Boolean = false
    /** LastTimeStamp of animation in millisecond.   */
    private var lastTimeStamp: Long = 0
    /** Animation interpolation process,range is [0,1]  */
    private var process: Float = 0.toFloat()

    /**
     * Sizes default to 0 when their theme attribute is missing, so a missing icon size draws the
     * icon with empty bounds.
     */
    init {

        // create and initialize paints
        this.backgroundPaint = Paint()
        this.backgroundPaint.color = backgroundColor
        this.backgroundPaint.isAntiAlias = true
        this.backgroundPaint.style = Paint.Style.FILL_AND_STROKE
        this.iconCancel = this.onePlusCamera.context.getBuiltInDrawable("icon_cancel_button")
        var attrId = this.onePlusCamera.context.getBuiltInResourceId("attr", "cancelButtonDrawableIconSize")
        this.iconSize = if (attrId != null) this.onePlusCamera.context.obtainStyledDimensionPixel(attrId, 0) else 0

        // An interpolation of 1 with a progress of 0 is the resting stopped state.
        this.interpolation = 1f
        this.internalAlpha = 0xFF
        this.normalBorderPaint = Paint()
        this.normalBorderPaint.isAntiAlias = true
        this.normalBorderPaint.style = Paint.Style.STROKE
        this.normalPaint = Paint()
        this.normalPaint.isAntiAlias = true
        this.normalPaint.style = Paint.Style.FILL
        attrId = this.onePlusCamera.context.getBuiltInResourceId("attr", "captureBarPrimaryButtonStrokeSize")
        this.strokeWidth = if (attrId != null) this.onePlusCamera.context.obtainStyledDimensionPixel(attrId, 0).toFloat() else 0f
        // One runnable instance is kept so that unscheduleSelf can cancel the exact callback that
        // scheduleSelf queued.
        this.animationRunnable = Runnable { animate() }
    }

    /** Animate.  */
    private fun animate() {
        // Moves the progress one frame toward 1 (started) or 0 (stopped). When the end is reached,
        // it releases the animation lock and stops scheduling frames.
        val timeStamp: Long
        val deltaTime: Long

        val frameTime: Long
        val interpolation: Float
        if (this.internalIsStart) {
            // At the end state the lock is released and no further frame is queued, which ends the
            // loop.
            if (this.process >= 1.0f) {
                this.animationLockHandle = this.animationLockHandle.close()
                return
            }
            timeStamp = SystemClock.uptimeMillis()
            deltaTime = timeStamp - this.lastTimeStamp
            this.lastTimeStamp = timeStamp

            // update process
            frameTime = if (deltaTime > DURATION_OF_FRAME) DURATION_OF_FRAME else deltaTime
            this.process += frameTime.toFloat() / DURATION_ANIMATION
            if (this.process > 1.0f)
                this.process = 1.0f

            // calculate interpolation,from 1 -> 0,this is for appear animation effect
            interpolation = Math.pow(this.process.toDouble(), (2 * START_ANIMATION_FACTOR).toDouble()).toFloat()
            this.interpolation = 1 - interpolation

        } else {
            if (this.process <= 0.0f) {
                this.animationLockHandle = this.animationLockHandle.close()
                return
            }
            timeStamp = SystemClock.uptimeMillis()
            deltaTime = timeStamp - this.lastTimeStamp
            this.lastTimeStamp = timeStamp

            // update process
            frameTime = if (deltaTime > DURATION_OF_FRAME) DURATION_OF_FRAME else deltaTime
            this.process -= frameTime.toFloat() / DURATION_ANIMATION
            if (this.process < 0.0f)
                this.process = 0.0f

            // calculate interpolation,from 0 -> 1,this is for disappear animation effect
            interpolation = Math.pow(this.process.toDouble(), (2 * STOP_ANIMATION_FACTOR).toDouble()).toFloat()
            this.interpolation = 1 - interpolation
        }

        // invalidate
        this.invalidateSelf()

        // schedule next animation
        this.scheduleSelf(this.animationRunnable, SystemClock.uptimeMillis() + DURATION_OF_FRAME)
    }

    /** Called to draw drawable.     */
    override fun draw(canvas: Canvas) {

        // calculate center point and radius
        val rect = RectF(this.bounds)
        // The oval is inset by the stroke width so the stroke stays inside the bounds.
        rect.inset(this.strokeWidth, this.strokeWidth)
        val centerPoint = PointF((rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2)

        // draw outer circle


        this.backgroundPaint.strokeWidth = this.strokeWidth
        // The color's own alpha is scaled by the drawable alpha. For a color alpha of 0x80 and a
        // drawable alpha of 128, the result is 128 * 128 / 255 = 64.
        backgroundPaint.alpha = (this.backgroundColor ushr 24) * this.internalAlpha / 255
        canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, this.backgroundPaint)

        // update color
        val color = this.normalColor.interpolateColor(Color.TRANSPARENT, this.process)

        // draw normal status background
        this.normalPaint.color = color
        this.normalPaint.alpha = (this.normalPaint.color ushr 24) * this.internalAlpha / 255
        canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, this.normalPaint)

        // draw normal status border
        this.normalBorderPaint.color = this.borderColor.interpolateColor(Color.TRANSPARENT, this.process)
        this.normalBorderPaint.alpha = (this.normalBorderPaint.color ushr 24) * this.internalAlpha / 255
        canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, this.normalBorderPaint)

        // draw icon
        val radius = this.iconSize.toFloat() / 2
        if (this.iconCancel != null) {

            // apply scale and alpha
            if (!this.process.isCloseTo(0f, 0.001f)) {

                // scale
                val saveCount = canvas.save()
                if (this.internalIsStart) {
                    // While starting, the icon grows from half size and turns from 45 degrees to 0
                    // as the progress goes to 1. Rotate and scale are applied to the canvas
                    // between a save and restore.
                    val scale = this.process * (1 - SCALE_START) + SCALE_START
                    val angle = (1 - this.process) * ROTATION_START
                    canvas.rotate(angle, centerPoint.x, centerPoint.y)
                    canvas.scale(scale, scale, centerPoint.x, centerPoint.y)
                }

                // draw icon
                val iconColor = this.normalColor.interpolateColor(this.iconColor, this.process)
                this.iconCancel.setTint(iconColor)
                this.iconCancel.bounds = Rect((centerPoint.x - radius).toInt(), (centerPoint.y - radius).toInt(), (centerPoint.x + radius).toInt(), (centerPoint.y + radius).toInt())
                iconCancel.alpha = (iconColor ushr 24) * this.internalAlpha / 255
                iconCancel.draw(canvas)
                canvas.restoreToCount(saveCount)
            }
        }
    }

    /**
     * Only the stored alpha changes; no redraw is requested here.
     */
    override fun setAlpha(alpha: Int) {
        this.internalAlpha = alpha
    }

    /**
     * Color filters are ignored.
     */
    override fun setColorFilter(cf: ColorFilter?) {
    }

    /**
     * Start animation.
     * @param animation True to play animation,false to change to state directly.
     */
    @AccessOnDependencyThread
    fun start(animation: Boolean = true) {
        // skip same state
        if (this.internalIsStart)
            return

        // cancel current animation
        this.unscheduleSelf(this.animationRunnable)

        // update state
        this.internalIsStart = true

        // change directly
        if (!animation) {
            // The jump-to-end path sets the final values and releases any held animation lock.
            this.process = 1f
            this.interpolation = 1 - this.process
            this.animationLockHandle = this.animationLockHandle.close()
            this.invalidateSelf()
            return
        }

        // calculate control point
        val interpolation = this.interpolation
        // Inverts the start curve so that a reversal mid-animation continues from the current
        // visual point. With an interpolation of 0.81, the progress becomes 0.19^(1/2.4), which is
        // about 0.5.
        if (interpolation != 1.0f)
            this.process = Math.pow((1 - interpolation).toDouble(), (1 / (2 * START_ANIMATION_FACTOR)).toDouble()).toFloat()

        // start animation
        val lockHandle = this.animationLockHandle
        // The new lock is acquired before the old one is closed, so no lock is held only in
        // between.
        val animationLock = this.onePlusCamera.acquireAnimationLock("CancelButtonStartAnimation", AnimationHint.LIGHT_WEIGHT, -1L)
        lockHandle.close()
        this.animationLockHandle = animationLock
        // Runs the first frame right away; that frame then schedules the following ones.
        this.animate()
    }

    /**
     * Stop animation.
     * @param animation True to play animation,false to change to state directly.
     */
    @AccessOnDependencyThread
    fun stop(animation: Boolean = true) {
        // skip same state
        if (!this.internalIsStart)
            return

        // cancel current animation
        this.unscheduleSelf(this.animationRunnable)

        // update state
        this.internalIsStart = false

        // change directly
        if (!animation) {
            this.process = 0f
            this.interpolation = 1 - this.process
            this.animationLockHandle = this.animationLockHandle.close()
            this.invalidateSelf()
            return
        }

        // calculate control point
        val interpolation = this.interpolation
        // Inverts the stop curve from the current interpolation so the fade-out continues from the
        // visual state reached so far.
        if (interpolation != 0.0f)
            this.process = Math.pow((1 - interpolation).toDouble(), (1 / (2 * STOP_ANIMATION_FACTOR)).toDouble()).toFloat()

        // start animation
        val lockHandle = this.animationLockHandle
        // Acquire-then-close ordering, as in start(), keeps the animation lock held throughout the
        // handover.
        val animationLock = this.onePlusCamera.acquireAnimationLock("CancelButtonStopAnimation", AnimationHint.LIGHT_WEIGHT, -1L)
        lockHandle.close()
        this.animationLockHandle = animationLock
        this.animate()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
