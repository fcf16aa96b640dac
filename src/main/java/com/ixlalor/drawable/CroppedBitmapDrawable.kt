/*
 * Draws a chosen rectangle of a bitmap, scaled into this drawable's bounds. The crop region starts
 * as the whole bitmap and also sets the intrinsic width and height.
 */
package com.ixlalor.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class CroppedBitmapDrawable(val bitmap: Bitmap) : Drawable() {

	private val cropRegion = Rect(0, 0, bitmap.width, bitmap.height)
	private val paint = Paint().apply {
		isAntiAlias = true
		isFilterBitmap = true
	}

	override fun draw(canvas: Canvas) {
		canvas.drawBitmap(bitmap, cropRegion, bounds, paint)
	}

	override fun getIntrinsicHeight(): Int = cropRegion.height()

	override fun getIntrinsicWidth(): Int = cropRegion.width()

	override fun setAlpha(alpha: Int) {
		paint.alpha = alpha
	}

	/**
	 * Copies the edges out of the given Rect, so later changes to that Rect do not affect this
	 * drawable.
	 */
	fun setCropRegion(cropRegion: Rect) = setCropRegion(cropRegion.left, cropRegion.top, cropRegion.right, cropRegion.bottom)

	/**
	 * Each edge is clamped to the bitmap on its own: (-5,10,300,80) on a 200x100 bitmap becomes
	 * (0,10,200,80). invalidateSelf then requests a redraw with the new region.
	 */
	fun setCropRegion(left: Int, top: Int, right: Int, bottom: Int) {
		cropRegion.set(left, top, right, bottom)
		if (cropRegion.left < 0) {
			cropRegion.left = 0
		}
		if (cropRegion.right > bitmap.width) {
			cropRegion.right = bitmap.width
		}
		if (cropRegion.top < 0) {
			cropRegion.top = 0
		}
		if (cropRegion.bottom > bitmap.height) {
			cropRegion.bottom = bitmap.height
		}
		invalidateSelf()
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
		paint.colorFilter = colorFilter
	}

	override fun getOpacity(): Int {
		return PixelFormat.TRANSLUCENT
	}
}
