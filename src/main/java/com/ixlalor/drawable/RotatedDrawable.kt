/*
 * Draws a wrapped drawable rotated by rotation degrees around the centre of that drawable's own
 * bounds. Setting rotation invalidates, so the next draw uses the new angle.
 */
package com.ixlalor.drawable

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

class RotatedDrawable(drawable: Drawable) : DrawableWrapper(drawable) {

    override fun draw(canvas: Canvas) {
        drawable?.let {
            // Saving first and restoring to that count afterwards keeps the rotation from
            // affecting later drawing on the same canvas.
            val clipState = canvas?.save()
            canvas?.rotate(rotation, it.bounds.centerX().toFloat(), it.bounds.centerY().toFloat())
            canvas?.run {
                it.draw(canvas)
                clipState?.let {
                    canvas.restoreToCount(clipState)
                }
            }
        }
    }
    var rotation = 0f
        set(value) {
            field = value
            invalidateSelf()
        }
        get() = field
}
