/*
 * Draws a wrapped background drawable with a circular progress arc stroked on top of it. Setting
 * `progress` clamps the value to the range 0..1 and triggers a redraw. The alpha given through
 * `setAlpha` is applied only to the background.
 */
package com.ixlalor.camera.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.isCloseTo

class ProgressBackgroundDrawable(private val background: Drawable, private val progressColor: Int, private val strokeWidth: Float) : Drawable() {
    private var internalAlpha = 255
    private val progressPaint: Paint

    /**
     * Values outside 0..1 are clamped, so 1.5 is stored as 1 and -0.2 as 0.
     */
    var progress: Float = 0.0f
        set(value) {
            if (value > 1.0f) {
                field = 1.0f
            } else if (value < 0.0f) {
                field = 0.0f
            } else {
                field = value
            }
            invalidateSelf()
        }

    init {
        this.progressPaint = Paint().apply {
            color = this@ProgressBackgroundDrawable.progressColor
            isAntiAlias = true
            strokeWidth = this@ProgressBackgroundDrawable.strokeWidth
            style = Paint.Style.STROKE
        }
    }

    @AccessOnDependencyThread
    override fun draw(canvas: Canvas) {
        // The background is resized to this drawable's bounds on each draw, so it always follows
        // them.
        background.bounds = bounds
        background.alpha = internalAlpha
        background.draw(canvas)
        // The arc starts at the top (-90°) and a negative sweep draws it counter-clockwise. For
        // example, progress 0.25 gives -91°. Near-zero progress gives no arc at all.
        val sweepAngle = if (!progress.isCloseTo(0.0f, 0.0001f)) (-progress * 360) - 1 else 0.0f
        val rect = RectF(bounds)
        // The rectangle is inset by half the stroke width so the stroke stays entirely inside the
        // bounds.
        rect.inset(strokeWidth / 2, strokeWidth / 2)
        canvas.drawArc(rect, -90.0f, sweepAngle, false, progressPaint)
    }

    @AccessOnDependencyThread
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    @AccessOnDependencyThread
    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    @AccessOnDependencyThread
    override fun setAlpha(alpha: Int) {
        this.internalAlpha = alpha
    }

    @AccessOnDependencyThread
    override fun getAlpha(): Int {
        return internalAlpha
    }
}
