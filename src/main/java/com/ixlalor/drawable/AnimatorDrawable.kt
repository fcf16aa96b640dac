/*
 * Draws a wrapped drawable shifted by the offsets x and y. At construction the animator is given
 * this wrapper as its target, and startAnimator and stopAnimator only start or cancel it. Each
 * write to x or y invalidates, so the next draw applies the new offset.
 */
package com.ixlalor.drawable

import android.animation.Animator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

class AnimatorDrawable(drawable: Drawable, val animator: Animator) : DrawableWrapper(drawable) {
    init {
        animator.setTarget(this)
    }
    fun startAnimator() = animator.start()
    fun stopAnimator() = animator.cancel()
    override fun draw(canvas: Canvas) {
        drawable?.let {
            // The wrapped drawable's bounds are rewritten on every draw. Offsets are truncated
            // toward zero: bounds (10,10,50,50) with x=3.7 and y=-1.2 give (13,9,53,49).
            it.setBounds(bounds.left + x.toInt(), bounds.top + y.toInt(), bounds.right + x.toInt(), bounds.bottom + y.toInt())
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
        drawable?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable?.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    var x: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }
        get() = field

    var y: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }
        get() = field
}
