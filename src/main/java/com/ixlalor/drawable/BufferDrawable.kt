/*
 * Renders a wrapped drawable into an offscreen ARGB_8888 bitmap the size of this drawable's
 * bounds. It then copies that bitmap onto the target canvas at the bounds' top-left corner with a
 * filtering paint. The bitmap is kept between draws and is replaced only through recreateBuffer.
 * Alpha and color filter go to the wrapped drawable, not to the copy paint.
 */
package com.ixlalor.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.Size

class BufferDrawable(val drawable: Drawable) : Drawable() {
    private var buffer: Bitmap? = null
    private var bufferSize = Size(0, 0)
    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isFilterBitmap = true
        }
    }

    override fun draw(canvas: Canvas) {
        bounds.let {
            // Returning on empty bounds also keeps recreateBuffer from being asked for a
            // zero-sized bitmap.
            if (it.isEmpty) {
                return
            }
            if (it.width() != bufferSize.width || it.height() != bufferSize.height) {
                recreateBuffer(it.width(), it.height())
            }

            buffer?.let {
                // The bitmap is reused, so clearing it to transparent stops the previous frame's
                // pixels from showing under the new content.
                it.eraseColor(Color.TRANSPARENT)
                val bufferCanvas = Canvas(it)
                // The drawable gets the size of the bounds and draws onto a buffer whose origin is 0.
                // Its content therefore starts at the top left of the buffer.
                drawable.setBounds(0, 0, bounds.width(), bounds.height())
                drawable.draw(bufferCanvas)

                canvas.drawBitmap(it, bounds.left.toFloat(), bounds.top.toFloat(), paint)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return drawable.opacity
    }

    private fun recreateBuffer(width: Int, height: Int) {
        // The old bitmap's pixel memory is released before a new bitmap of the current bounds size
        // takes its place.
        buffer?.recycle()
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }
}
