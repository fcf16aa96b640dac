/*
 * Draws a circular record button: a background oval, a rounded-square icon, and a filled oval with
 * a border that shrinks and changes color while recording. start() and stop() flip isRecording and
 * either jump straight to the end state or run a frame loop in animate(). That loop reschedules
 * itself through scheduleSelf, advances process, derives interpolation from it and invalidates.
 * draw() reads process for the color mix and interpolation for the oval radius. While a loop runs,
 * an animation lock from onePlusCamera is held; it is closed when process reaches its end or when
 * a non-animated change happens.
 */
package com.ixlalor.camera.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.annotation.ColorInt
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.acquireAnimationLock
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.obtainStyledDimensionPixel
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.util.interpolateColor
import kotlin.math.pow

/**
 * Drawable to show button (and rectangle icon) for recording.
 */
class RecordButtonDrawable(private val onePlusCamera: OnePlusCamera, @ColorInt private val normalColor: Int, @ColorInt private val iconColor: Int, @ColorInt private val borderColor: Int = normalColor, @ColorInt backgroundColor: Int = Color.TRANSPARENT): Drawable() {

    companion object {
        /**
         * process sweeps 0 to 1 in steps of at most 15/300 = 0.05, so a full sweep takes at least
         * 20 frames.
         */
        private const val DURATION_ANIMATION = 300L
        private const val DURATION_OF_FRAME = 15L
        /**
         * The curve exponent is 2.4 when starting and 4 when stopping. At process 0.5, start gives
         * interpolation 1 - 0.5^2.4 ≈ 0.81, while stop gives 1 - 0.5^4 = 0.9375.
         */
        private const val START_ANIMATION_FACTOR = 1.2F
        private const val STOP_ANIMATION_FACTOR = 2.0F
    }

    private val normalPaint: Paint
    private val normalBorderPaint: Paint
    private val backgroundPaint: Paint
    /**
     * ushr takes the top ARGB byte without sign extension, giving an alpha from 0 to 255.
     */
    private val backgroundAlpha: Int = backgroundColor ushr 24
    private val iconPaint: Paint
    private val strokeWidth: Float
    private val padding: Int
    private val iconSize: Int
    private val iconRound: Float
    /**
     * Set by setAlpha and multiplied into every paint's alpha on each draw.
     */
    private var internalAlpha: Int = 255
    private var animationLockHandle = Handle.INVALID
    /**
     * Radius scale for the filled oval and border: 1 is full size and 0 is collapsed.
     */
    private var interpolation = 1.0F
    /**
     * Uptime of the previous animation step. A stale or zero value only yields a large delta,
     * which is then clamped.
     */
    private var lastTimeStamp: Long = 0
    /**
     * Animation progress, where 0 is idle and 1 is recording. It is also the color mix ratio used
     * in draw().
     */
    private var process = 0.0F

    /**
     * Check whether current state is recording.
     */
    var isRecording = false
        private set


    private fun animate() {
        if (isRecording) {
            // Reaching the end releases the lock and returns without rescheduling, which ends the
            // loop.
            if (this.process >= 1.0F) {
                this.animationLockHandle = this.animationLockHandle.close()
                return
            }
            val timeStamp = SystemClock.uptimeMillis()
            var delta = timeStamp - this.lastTimeStamp
            this.lastTimeStamp = timeStamp
            // Clamping to one frame means a late or first step advances at most 0.05, so a delayed
            // frame slows the animation instead of making it jump.
            if (delta > DURATION_OF_FRAME)
                delta = DURATION_OF_FRAME
            this.process += delta / DURATION_ANIMATION.toFloat()
            if (this.process > 1.0F)
                this.process = 1.0F
            this.interpolation = 1.0F - this.process.pow(START_ANIMATION_FACTOR * 2)

        } else {
            if (this.process <= 0.0F) {
                this.animationLockHandle = this.animationLockHandle.close()
                return
            }
            val timeStamp = SystemClock.uptimeMillis()
            var delta = timeStamp - this.lastTimeStamp
            this.lastTimeStamp = timeStamp
            if (delta > DURATION_OF_FRAME)
                delta = DURATION_OF_FRAME
            this.process -= delta / DURATION_ANIMATION.toFloat()
            if (this.process < 0.0F)
                this.process = 0.0F
            this.interpolation = 1.0F - this.process.pow(STOP_ANIMATION_FACTOR * 2)
        }
        // Redraws, then queues the next step. The loop continues until an end branch returns
        // early.
        this.invalidateSelf()
        this.scheduleSelf(this.animationRunnable, SystemClock.uptimeMillis() + DURATION_OF_FRAME)
    }
    /**
     * Kept as one instance so that start() and stop() can cancel a pending step with
     * unscheduleSelf.
     */
    private val animationRunnable = Runnable { this.animate() }


    /**
     * Called to draw Drawable.
     */
    override fun draw(canvas: Canvas) {
        // calculate geometry information.
        val bounds = RectF(this.bounds)
        // The inset keeps the stroked border inside the drawable's bounds.
        bounds.inset(this.strokeWidth, this.strokeWidth)
        val center = PointF((bounds.left + bounds.right) / 2.0F, (bounds.top + bounds.bottom) / 2.0F)
        // The radius is taken from the width only and is reduced by padding.
        val radius = ((bounds.right - bounds.left) / 2.0F) - this.padding

        this.backgroundPaint.strokeWidth = this.strokeWidth
        // The background color's alpha is scaled by the global alpha. For example, color alpha 128
        // with setAlpha(255) gives 128, and with setAlpha(128) gives 64.
        this.backgroundPaint.alpha = this.backgroundAlpha * this.internalAlpha / 255
        canvas.drawOval(bounds.left, bounds.top, bounds.right, bounds.bottom, this.backgroundPaint)


        // Icon
        val spareSize = this.iconSize / 2.0F
        // The icon is skipped while process is within 0.001 of 0. It is a square of side iconSize
        // centered in the bounds.
        if (!this.process.isCloseTo(0.0F, 0.001F)) {
            // The color mixes from normalColor toward iconColor as process rises.
            this.iconPaint.color = normalColor.interpolateColor(iconColor, process)
            this.iconPaint.alpha = (this.iconPaint.color ushr 24) * this.internalAlpha / 255
            canvas.drawRoundRect(center.x - spareSize, center.y - spareSize, center.x + spareSize, center.y + spareSize, this.iconRound, this.iconRound, this.iconPaint)
        }


        // draw recording button
        val interRadius = radius * this.interpolation
        this.normalPaint.color = normalColor.interpolateColor(iconColor, process)
        this.normalPaint.alpha = (this.normalPaint.color ushr 24) * this.internalAlpha / 255

        // Near process 0 the fill covers the whole inset bounds. Otherwise it is sized by the
        // padded radius times interpolation.
        when (process.isCloseTo(0.0f, 0.001f)) {
            true -> // stop state (when start, also is)
                canvas.drawOval(bounds.left, bounds.top, bounds.right, bounds.bottom, this.normalPaint)
            false -> canvas.drawOval(center.x - interRadius, center.y - interRadius, center.x + interRadius, center.y + interRadius, this.normalPaint)
        }

        this.normalBorderPaint.strokeWidth = this.strokeWidth

        // The border blends from borderColor rather than normalColor.
        this.normalBorderPaint.color = borderColor.interpolateColor(iconColor, process)
        this.normalBorderPaint.alpha = (this.normalBorderPaint.color ushr 24) * this.internalAlpha / 255

        when (process.isCloseTo(0.0f, 0.001f)) {
            true -> // stop state (when start, also is)
                canvas.drawOval(bounds.left, bounds.top, bounds.right, bounds.bottom, this.normalBorderPaint)
            false -> canvas.drawOval(center.x - interRadius, center.y - interRadius, center.x + interRadius, center.y + interRadius, this.normalBorderPaint)
        }

    }

    /**
     * Restores idle values only. isRecording, the lock and any scheduled step are left unchanged,
     * and nothing is invalidated.
     */
    fun reset() {
        this.interpolation = 1.0F
        this.lastTimeStamp = 0
        this.process = 0.0F
    }

    /**
     * Return paint format of this Drawable.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Set global alpha for this Drawable.
     */
    override fun setAlpha(alpha: Int) {
        // Stored only; the value takes effect on the next draw.
        this.internalAlpha = alpha
    }

    /**
     * Color filter is not supported by this Drawable.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    /**
     * Notify Follow up content is started, like shutter icon.
     */
    fun start(animation: Boolean = true) {
        // Repeated calls while already recording do nothing.
        if (this.isRecording) {
            return
        }
        // Set state to recording can avoid old animation affect new state.
        this.unscheduleSelf(this.animationRunnable)
        this.isRecording = true

        // check animation
        if (!animation) {
            // Jumps straight to the recording end state: the icon is fully colored and the oval is
            // collapsed.
            this.process = 1.0F
            this.interpolation = 0.0F
            this.animationLockHandle = this.animationLockHandle.close()
            this.invalidateSelf()

        } else {
            // continue form current state, no need reset to 0.
            if (this.interpolation != 1.0F)
                // Inverts interpolation = 1 - process^2.4 so that the animation resumes from the
                // current size. For example, a stop halted at process 0.5 leaves interpolation
                // 0.9375, which maps here to process ≈ 0.315.
                this.process = (1.0F - this.interpolation).pow(1 / (START_ANIMATION_FACTOR * 2))
            // continue form current state, so this lock will not lock by preview start animation, can keep in record.
            val originLockHandle = this.animationLockHandle
            // The new lock is acquired before the old one is closed, so no lock gap occurs between
            // the two animations.
            this.animationLockHandle = this.onePlusCamera.acquireAnimationLock(
                    "RecordingButtonStartAnimation", AnimationHint.LIGHT_WEIGHT, -1L)
            originLockHandle.close()

            // Runs the first step immediately; later steps come from scheduleSelf.
            this.animate()
        }
    }

    /**
     * Notify Follow up content is stopped, like shutter icon.
     */
    @AccessOnDependencyThread
    fun stop(animation: Boolean = true) {
        // Repeated calls while not recording do nothing.
        if (!this.isRecording) {
            return
        }
        // Cancels a pending start step so that it cannot push process back toward 1.
        this.unscheduleSelf(this.animationRunnable)
        this.isRecording = false

        if (!animation) {
            this.process = 0.0F
            // A non-animated stop restores interpolation to 1, matching progress 0 and the
            // full-size oval.
            this.interpolation = 1.0F
            this.animationLockHandle = this.animationLockHandle.close()
            this.invalidateSelf()

        } else {
            // continue form current state, no need reset to 1.
            if (this.interpolation != 0.0F)
                // Inverts the stop curve, which uses exponent 4. When a start has finished,
                // interpolation is 0 and process stays as it is.
                this.process = (1.0f - this.interpolation).pow(1 / (STOP_ANIMATION_FACTOR * 2))
            val originLockHandle = this.animationLockHandle
            this.animationLockHandle = this.onePlusCamera.acquireAnimationLock(
                    "RecordingButtonStopAnimation", AnimationHint.LIGHT_WEIGHT, -1L)
            originLockHandle.close()

            this.animate()
        }
    }

    /**
     * Initialize.
     */
    init {
        // backgroundPaint
        this.backgroundPaint = Paint()
        this.backgroundPaint.color = backgroundColor
        this.backgroundPaint.isAntiAlias = true
        // Fill plus stroke makes the background extend half a stroke beyond the inset oval.
        this.backgroundPaint.style = Paint.Style.FILL_AND_STROKE

        // iconPaint
        this.iconPaint = Paint()
        this.iconPaint.isAntiAlias = true
        this.iconPaint.style = Paint.Style.FILL
        // Read from a theme attribute; falls back to 0 when the attribute is not found.
        this.iconSize = onePlusCamera.context.getBuiltInResourceId("attr", "recordButtonDrawableIconSize")?.let { onePlusCamera.context.obtainStyledDimensionPixel(it, 0) } ?: 0
        this.iconRound = onePlusCamera.context.getBuiltInResourceId("attr", "recordButtonDrawableIconRound")?.let { onePlusCamera.context.obtainStyledDimensionPixel(it, 0).toFloat() } ?: 0.0F

        // normal
        this.interpolation = 1.0F
        this.internalAlpha = 255
        this.normalBorderPaint = Paint()
        this.normalBorderPaint.isAntiAlias = true
        // Stroke only, so the border is a ring drawn over the filled oval.
        this.normalBorderPaint.style = Paint.Style.STROKE

        this.normalPaint = Paint()
        this.normalPaint.isAntiAlias = true
        this.normalPaint.style = Paint.Style.FILL

        // shadow
        this.padding = onePlusCamera.context.getBuiltInResourceId("attr", "recordButtonDrawablePadding")?.let { onePlusCamera.context.obtainStyledDimensionPixel(it, 0) } ?: 0

        // Also used as the inset in draw() and as the stroke width of both the background and the
        // border.
        this.strokeWidth = onePlusCamera.context.getBuiltInResourceId("attr", "captureBarPrimaryButtonStrokeSize")?.let { onePlusCamera.context.obtainStyledDimensionPixel(it, 0).toFloat() } ?: 0.0F

    }
}
