/*
 * Draws a ring in one of two modes. With a numeric progress it strokes a background circle and an
 * arc of 360 × progress degrees starting at initialAngle. With progress NaN it runs an endless
 * ValueAnimator that moves two circumference points, one at constant speed and one that
 * accelerates then decelerates, and it draws the arc between them. startAnimation seeds the
 * points, each animator update recomputes their angles and invalidates, and draw reads them back.
 * Assigning a progress while it is NaN stops the animator first.
 */
package com.ixlalor.camera.drawable

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.ixlalor.base.Log
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Circular progress drawable.
 */

class CircularProgressDrawable(private val color: Int, private val strokeWidth: Float, private val backgroundColor: Int,
                               private val duration: Long = DEFAULT_DURATION,
                               private val initialAngle: Int = DEFAULT_INITIAL_ANGLE,
                               private val initialSweepAngle: Int = DEFAULT_INITIAL_SWEEP_ANGLE,
                               private val initialVelocity: Float = DEFAULT_INITIAL_VELOCITY) : Drawable() {


    /**
     * Data class for circumference point.
     */
    private data class CircumferencePoint(var angle: Float = 0F)


    // Private constants.
    companion object {
        private val TAG = CircularProgressDrawable::class.java.simpleName
        /**
         * Length of one animation cycle in milliseconds; it is also the time unit for the
         * acceleration maths.
         */
        private const val DEFAULT_DURATION = 650L
        /**
         * Canvas angles run clockwise from the 3 o'clock position, so 270 degrees is the top of
         * the circle.
         */
        private const val DEFAULT_INITIAL_ANGLE = 270
        private const val DEFAULT_INITIAL_SWEEP_ANGLE = 30
        /**
         * Degrees per second; each point advances initialVelocity × elapsed seconds.
         */
        private const val DEFAULT_INITIAL_VELOCITY = 100F
    }

    // Private variables.
    private var circumferencePoints = arrayListOf(CircumferencePoint(), CircumferencePoint())
    private var lastDrawingTime = -1L
    /**
     * Non-null exactly while the wait animation runs; startAnimation and draw use it as their
     * guard.
     */
    private var valueAnimator: ValueAnimator? = null

    // Paint to draw background.
    private val backgroundPaint by lazy {
        // Built on first use with the same stroke width as the progress paint, so the arc lies
        // exactly over the ring.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@CircularProgressDrawable.strokeWidth
            color = backgroundColor
        }
        return@lazy paint
    }

    // Paint to draw progress.
    private val paint by lazy {
        // setAlpha and setColorFilter change only this paint, so the background ring keeps its own
        // colour and alpha.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@CircularProgressDrawable.strokeWidth
            color = this@CircularProgressDrawable.color
        }
        return@lazy paint
    }

    /**
     * Progress of drawable.
     * It indicates how much we should draw for circle. It's a fraction between 0 and 1.
     * If the progress is NaN, means wait mode.
     */
    var progress: Float = Float.NaN
        set(value) {
            // It has transformation from wait mode - progress control.
            if (field.isNaN())
                // Leaving wait mode cancels the animator before the value is taken. This runs
                // whenever the old value is NaN, even if the new one is also NaN.
                stopAnimation()

            // Clamps to [0, 1]: 1.4 becomes 1 and -0.2 becomes 0. NaN passes through unchanged
            // because both comparisons are false.
            field = when {
                value > 1F -> 1F
                value < 0F -> 0F
                else -> value
            }
            invalidateSelf()
        }

    /**
     * Draw drawable to canvas.
     *
     * @param canvas to draw.
     */
    override fun draw(canvas: Canvas) {
        // Draw elastic animation in wait mode.
        if (progress.isNaN()) {

            // In NaN mode with no animator (the initial state, or after stopAnimation) nothing at
            // all is drawn.
            if (valueAnimator == null)
                return

            // The stroke is centred on the oval, so the bounds are inset by half the stroke,
            // rounded up; a stroke width of 5 gives 3 px.
            val padding = ceil(strokeWidth / 2F)
            val startAngle = circumferencePoints[1].angle
            // The arc always runs clockwise from point 1 to point 0, whichever of the two is
            // currently the quick one.
            var sweepAngle = circumferencePoints[0].angle - circumferencePoints[1].angle

            // Make sure the sweep angle is not negative before drawing the arc.
            if (sweepAngle < 0F)
                // For example, point 0 at 10 and point 1 at 340 give -330, which becomes 30.
                sweepAngle += 360

            canvas.drawOval(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding, backgroundPaint)

            canvas.drawArc(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding,
                    startAngle, sweepAngle, false, paint)
        } else {

            // Draw progress.
            val padding = ceil(strokeWidth / 2F)
            // A progress of 0.25 gives a 90 degree arc starting at initialAngle.
            val sweepAngle = 360 * progress

            canvas.drawOval(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding, backgroundPaint)

            canvas.drawArc(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding,
                    initialAngle.toFloat(), sweepAngle, false, paint)
        }
    }

    /**
     * Set alpha.
     *
     * @param alpha transparency.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    /**
     * Set color filter.
     *
     * @param colorFilter color.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Get opacity.
     *
     * @return opacity.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Start circular progress animation.
     */
    fun startAnimation() {

        // A second call while the animation runs does nothing.
        if (valueAnimator != null)
            return

        if (!progress.isNaN()) {
            Log.w(TAG, "startAnimation() - Start animation with progress, reset progress")
            // The old value is not NaN, so the setter does not call stopAnimation, and its clamp
            // keeps the NaN.
            progress = Float.NaN
        }

        Log.d(TAG, "startAnimation()")

        // Initial angles.
        circumferencePoints[0].angle = initialAngle.toFloat() + initialSweepAngle
        circumferencePoints[1].angle = initialAngle.toFloat()

        // Fix angle.
        for (index in 0..1)
            // Brings the seeded angles into [0, 360); the defaults of 300 and 270 stay unchanged.
            if (circumferencePoints[index].angle >= 360F)
                circumferencePoints[index].angle -= 360F

        // Four times the angle the quick point must gain on the other in one cycle; with the
        // defaults, (360 − 60) × 4 = 1200.
        val quickSpeedAngle = (360 - 2 * abs(initialSweepAngle)) * 4

        // Calculate acceleration
        val acceleration = quickSpeedAngle / (duration * duration / 1e6f)
        val halfAcceleration = acceleration / 2F

        // Prepare value for cal
        val totalTime = duration / 1e3f
        val halfTime = totalTime / 2
        var quickSpeedPoint = circumferencePoints[0]
        var normalSpeedPoint = circumferencePoints[1]
        // With a negative sweep, point 1 leads, so it becomes the quick point.
        if (initialSweepAngle < 0)
            quickSpeedPoint = circumferencePoints[1].also { normalSpeedPoint = circumferencePoints[0] }

        var lastAnimatedValue = 0F
        var startQuickSpeedAngle = quickSpeedPoint.angle
        var startNormalSpeedAngle = normalSpeedPoint.angle
        val newValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {

            addUpdateListener {
                // Because the repeat is infinite, a fraction that falls below the previous one
                // marks a new cycle. After a cycle the quick point is 330 degrees ahead, which is
                // 30 behind the other point, so swapping the roles and rebasing the start angles
                // repeats the elastic motion.
                if (it.animatedFraction < lastAnimatedValue) {
                    // Had completed one time.

                    // Switch.
                    val mTemp = quickSpeedPoint
                    quickSpeedPoint = normalSpeedPoint
                    normalSpeedPoint = mTemp

                    startQuickSpeedAngle = quickSpeedPoint.angle
                    startNormalSpeedAngle = normalSpeedPoint.angle
                }
                lastAnimatedValue = it.animatedFraction

                // nt is the elapsed time in seconds and bt the constant-speed travel, which is 65
                // degrees at the end of a cycle with the defaults.
                val nt = totalTime * it.animatedFraction
                val bt = initialVelocity * nt

                // Cal for normal speed.
                normalSpeedPoint.angle = startNormalSpeedAngle + bt
                if (normalSpeedPoint.angle > 360F)
                    normalSpeedPoint.angle -= 360F

                // Cal for quick speed
                if (lastAnimatedValue <= 0.5F) {
                    // Accelerating half: this adds a·nt²/2, which reaches a·halfTime²/2 at the
                    // midpoint.
                    quickSpeedPoint.angle = startQuickSpeedAngle + bt + halfAcceleration * nt * nt
                    if (quickSpeedPoint.angle > 360F)
                        quickSpeedPoint.angle -= 360F
                } else {
                    // Decelerating half: at the midpoint this gives the same a·halfTime²/2 as the
                    // first branch, and at nt = totalTime it gives the full a·halfTime² (300
                    // degrees with the defaults).
                    quickSpeedPoint.angle = startQuickSpeedAngle + bt + acceleration * halfTime * halfTime - halfAcceleration * (totalTime - nt) * (totalTime - nt)
                    if (quickSpeedPoint.angle > 360F)
                        quickSpeedPoint.angle -= 360F
                }

                invalidateSelf()
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Requests a redraw so that draw sees the animator's final state.
                    invalidateSelf()
                }

                override fun onAnimationCancel(animation: Animator) {
                    invalidateSelf()
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })

            // A null interpolator gives linear timing, so the animated fraction scales directly to
            // elapsed time.
            interpolator = null
            duration = this@CircularProgressDrawable.duration
            // Runs until stopAnimation cancels it; each repeat triggers the role swap described
            // above.
            repeatCount = ValueAnimator.INFINITE

            // Start animation.
            start()
        }

        valueAnimator = newValueAnimator
    }

    /**
     * Stop current circular progress animation.
     */
    fun stopAnimation() {

        if (valueAnimator == null)
            return

        Log.d(TAG, "stopAnimation()")

        // Cancel animation.
        valueAnimator?.cancel()

        // Clearing the field makes draw skip wait mode and lets startAnimation start a new
        // animator.
        valueAnimator = null
        lastDrawingTime = -1L
    }
}
