/*
 * Paints nothing and ignores alpha and color filter, yet reports itself as opaque through
 * getOpacity.
 */
package com.ixlalor.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class EmptyDrawable : Drawable() {

	override fun draw(canvas: Canvas) {
	}

	override fun setAlpha(alpha: Int) {
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
	}

	override fun getOpacity(): Int = PixelFormat.OPAQUE
}
