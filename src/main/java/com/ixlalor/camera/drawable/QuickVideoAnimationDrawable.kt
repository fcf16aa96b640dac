/*
 * Draws a background drawable and, over it, an oval ring whose border width is animated between
 * defaultBorderWidth and 1. Each draw derives a color mix ratio and a scale from the current
 * borderWidth. As a result, the animators started by startQuickVideoScaleDown and
 * startQuickVideoScaleUp only write borderWidth and call invalidateSelf. Only one ValueAnimator is
 * held at a time: a start call made while one is held does nothing. Both the end and cancel
 * listeners route through releaseValueAnimator, which clears the field so a later start is
 * accepted.
 */
package com.ixlalor.camera.drawable

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

import androidx.animation.AnimatorUtils

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.util.interpolateColor

import kotlin.math.ceil

class QuickVideoAnimationDrawable(

    private val background: Drawable,
    private val expandColor: Int,
    private val collapsedColor: Int,
    private val defaultBorderWidth: Float,
    private val scaleSize: Float,
    private val durationAnimation: Long

) : Drawable() {

    companion object {
        private val TAG = QuickVideoAnimationDrawable::class.java.simpleName
    }

    /**
     * Current ring width, written by the animator on each frame and read by draw to derive the
     * color ratio, the scale and the stroke.
     */
    private var borderWidth = defaultBorderWidth
    private var duration = durationAnimation
    private var internalAlpha = 255


    private val maxBorderWidth = defaultBorderWidth
    private val maxScale = scaleSize

    /**
     * Lower end of the border animation; draw divides by maxBorderWidth minus this value, so
     * defaultBorderWidth is expected to differ from 1.
     */
    private val minBorderWidth = 1f
    private val minScale = 1f

    // Scale derived from the border width, used for the stroke width
    private var scale: Float = 1.0f

    /**
     * Animator currently held, or null; while it is non-null, both start methods return without
     * doing anything.
     */
    private var valueAnimator: ValueAnimator? = null
    // ---------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    // ---------------------------------------------------------------------------------------------


    @AccessOnDependencyThread
    override fun draw(canvas: Canvas) {
        // The background takes this drawable's bounds and alpha on every draw; internalAlpha
        // reaches only the background, not the ring paint.
        background.bounds = bounds
        background.alpha = internalAlpha
        background.draw(canvas)

        // Computation of the needed scale to display
        scale = 1 + (maxScale - minScale) * (1 - ((borderWidth - minBorderWidth) / (maxBorderWidth - minBorderWidth)))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {

            // The ratio is 0 when borderWidth is at maxBorderWidth and 1 at minBorderWidth. For
            // example, defaultBorderWidth 5, scaleSize 1.5 and borderWidth 3 give a ratio of 0.5,
            // a scale of 1.25 and a stroke width of 3 / 1.25 = 2.4.
            val ratio = 1 - ((borderWidth - minBorderWidth) / (maxBorderWidth - minBorderWidth))

            style = Paint.Style.STROKE
            color = expandColor.interpolateColor(collapsedColor, ratio)
            strokeWidth = borderWidth / scale
        }

        // Inset by half the border width (rounded up) since the stroke is centered on the shape
        val strokeOffset = ceil(borderWidth / 2f)
        // With borderWidth 3 the offset is ceil(1.5) = 2, so the oval is inset 2 pixels on every
        // side and its stroke stays inside the bounds.
        canvas.drawOval(bounds.left + strokeOffset, bounds.top + strokeOffset,
                        bounds.right - strokeOffset, bounds.bottom - strokeOffset, paint)

    }

    @AccessOnDependencyThread
    override fun getOpacity(): Int {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3
    }

    @AccessOnDependencyThread
    override fun getAlpha(): Int {
        return internalAlpha
    }

    @AccessOnDependencyThread
    override fun setAlpha(alpha: Int) {
        // There is no invalidateSelf here, so the new alpha appears only on the next redraw.
        internalAlpha = alpha
    }

    @AccessOnDependencyThread
    override fun setColorFilter(colorFilter: ColorFilter?) {
        TODO("not implemented")
    }

    @AccessOnDependencyThread
    fun startQuickVideoScaleDown() {

        // The call is ignored while any animation is held, including one running in the opposite
        // direction.
        if (valueAnimator != null) {
            return
        }

        // The width jumps to the animator's start value so the first frame matches its range.
        if (!borderWidth.isNaN()) {
            Log.w(TAG, "startQuickVideoScaleDown() - Start animation to compute the borderWidth")
            borderWidth = minBorderWidth
        }

        // Grows the border from 1 to defaultBorderWidth, which moves the ratio from 1 to 0 and the
        // scale from scaleSize down to 1.
        valueAnimator = ValueAnimator.ofFloat(minBorderWidth, maxBorderWidth).apply {

            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
                override fun onAnimationUpdate(animation: ValueAnimator) {

                    borderWidth = animation.animatedValue as Float

                    // Make sure the drawing is updated
                    invalidateSelf()
                }
            })

            addListener(object : Animator.AnimatorListener {

                override fun onAnimationRepeat(animation: Animator) {}

                // End and cancel both release the animator so that a later start call is accepted.
                override fun onAnimationEnd(animation: Animator) {
                    releaseValueAnimator()
                }

                override fun onAnimationCancel(animation: Animator) {
                    releaseValueAnimator()
                }

                override fun onAnimationStart(animation: Animator) {}
            })

            interpolator = AnimatorUtils.op_control_interpolator_fast_out_slow_in_reverse
            // Inside apply, a bare duration would name the animator's own property, so the
            // qualified form reads the drawable's field.
            duration = this@QuickVideoAnimationDrawable.duration
            start()
        }
    }

    @AccessOnDependencyThread
    fun startQuickVideoScaleUp() {

        if (valueAnimator != null) {
            return
        }

        if (!borderWidth.isNaN()) {
            Log.w(TAG, "startQuickVideoScaleUp() - Start animation to compute the borderWidth")
            borderWidth = maxBorderWidth
        }

        // The reverse of the scale-down: the border shrinks to 1, the ratio rises to 1 and the
        // scale rises to scaleSize.
        valueAnimator = ValueAnimator.ofFloat(maxBorderWidth, minBorderWidth).apply {

            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
                override fun onAnimationUpdate(animation: ValueAnimator) {

                    borderWidth = animation.animatedValue as Float

                    // Make sure the drawing is updated
                    invalidateSelf()
                }
            })

            addListener(object : Animator.AnimatorListener {

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    releaseValueAnimator()
                }

                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationCancel(animation: Animator) {
                    releaseValueAnimator()
                }

            })

            interpolator = AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard
            duration = this@QuickVideoAnimationDrawable.duration
            start()
        }
    }

    @AccessOnDependencyThread
    fun releaseValueAnimator() {
        if (valueAnimator == null) {
            return
        }
        // The field is cleared before cancel because cancel fires onAnimationCancel, which calls
        // this method again; that second call must find null and return early.
        val animator = valueAnimator
        valueAnimator = null
        animator?.cancel()
    }

}
