/*
 * Scales a region of a bitmap into this drawable's bounds. The source region comes from
 * SizeUtils.getRatioStretchedBounds, given the output width and height and the full bitmap
 * rectangle. Nothing is drawn when the bitmap is recycled, the bounds are empty or that helper
 * returns false.
 */
package com.ixlalor.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

import com.ixlalor.util.SizeUtils

class CenterCroppedBitmapDrawable(private val bitmap: Bitmap) : Drawable() {
    /**
     * Full bitmap rectangle, fixed at construction and passed to the helper on every draw.
     */
    private val bitmapBounds = Rect(0, 0, bitmap.width, bitmap.height)
    private val paint = Paint().apply {
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    /**
     * Out-parameter reused across draws, so draw does not allocate.
     */
    private val sourceBounds = Rect()

    override fun draw(canvas: Canvas) {
        if (bitmap?.isRecycled == true) {
            return
        }

        val outBound = bounds ?: return
        if (outBound.isEmpty) {
            return
        }

        // sourceBounds is filled by this call and used only when it returns true.
        if (!SizeUtils.getRatioStretchedBounds(outBound.width(), outBound.height(), bitmapBounds, false, sourceBounds)) {
            return
        }
        canvas.drawBitmap(bitmap, sourceBounds, outBound, paint)
    }

    override fun getIntrinsicHeight(): Int {
        // Reports 0 once the bitmap is recycled, matching draw, which then paints nothing.
        return if (bitmap?.isRecycled == true) {
            0
        } else bitmap!!.height
    }

    override fun getIntrinsicWidth(): Int {
        return if (bitmap?.isRecycled == true) {
            0
        } else bitmap!!.width
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
