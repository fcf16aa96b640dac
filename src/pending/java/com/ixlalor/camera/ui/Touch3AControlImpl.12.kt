package com.ixlalor.camera.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.R

class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {


    // Disable control handle.
    private inner class DisableControlHandle : Handle("Disable control handle") {

        override fun onClose(flags: Int) {
            // Closing the handle undoes the disable it stands for, so each handle must be closed
            // once to re-enable the control.
            this@Touch3AControlImpl.enable(this)
        }
    }


    // Handle for hiding the 3A lock indicator; closing it shows the lock state again.
    private inner class Disable3ALockControlHandle : Handle("Disable 3A lock control handle") {

        override fun onClose(flags: Int) {
            this@Touch3AControlImpl.show3ALock(this)
        }
    }


    // Disable custom exposure compensation handle
    private inner class DisableCustomExposureCompensationHandle : Handle("Disable custom exposure compensation handle") {

        override fun onClose(flags: Int) {
            this@Touch3AControlImpl.enableCustomExposureCompensation(this)
        }
    }


    // Base progress drawable.
    private inner class BaseProgressDrawable(context: Context, color: Int, shadowStyleId: Int) : Drawable() {
        private val paint = Paint()
        private val shadowPaint = Paint()
        private val thickness: Float
        private var shadowColor: Int = 0
        private var shadowRadius: Float = 0.toFloat()
        private var shadowRadiusCeiling: Int = 0
        private var shadowAlpha: Int = 0
        private var shadowDx: Int = 0
        private var shadowDy: Int = 0
        private var exposureBarSeekBarHeight: Int = 0
        private var exposureBarSeekBarRealHeight: Int = 0
        private var exposureBarSeekBarPadding: Int = 0
        init {
            this.paint.style = Paint.Style.FILL
            this.paint.color = color
            // get bar dimensions and shadow properties
            val activity = context as BaseActivity
            exposureBarSeekBarHeight = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarHeight, 0)
            exposureBarSeekBarRealHeight = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarRealHeight, 0)
            exposureBarSeekBarPadding = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarPaddingTopBottom, 0)
            this.thickness = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarThick, 0 ).toFloat()
            val typedArray = activity.obtainStyledAttributes(shadowStyleId, intArrayOf(android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius))
            this.shadowColor = typedArray.getColor(0, 0)
            this.shadowDx = Math.round(typedArray.getFloat(1, 0f))
            this.shadowDy = Math.round(typedArray.getFloat(2, 0f))
            this.shadowRadius = typedArray.getFloat(3, 0f)
            if (this.shadowRadius < 0)
                this.shadowRadius = 0f
            this.shadowRadiusCeiling = Math.ceil(this.shadowRadius.toDouble()).toInt()
            this.shadowAlpha = Color.alpha(this.shadowColor)
            // BlurMaskFilter rejects a radius of zero or less, so the blur is set only for a
            // positive radius; a fully transparent shadow colour also skips it, since nothing
            // would show.
            if (this.shadowRadius > 0 && this.shadowAlpha > 0) {
                val maskFilter = BlurMaskFilter(this.shadowRadius, BlurMaskFilter.Blur.NORMAL)
                this.shadowPaint.setAlpha(this.shadowAlpha)
                this.shadowPaint.setMaskFilter(maskFilter)
            }
            else {
                // With no usable shadow, alpha 0 keeps the shadow rectangle from being drawn as a
                // hard-edged block.
                this.shadowPaint.setAlpha(0)
            }
            this.shadowPaint.setAntiAlias(true)
            this.shadowPaint.setFilterBitmap(true)
            // The typed array is recycled only after every shadow value has been read from it.
            typedArray.recycle()
        }

        override fun draw(canvas: Canvas) {
            val bounds = this.bounds
            // Centres a bar of the given thickness vertically. For example, bounds 40 high with
            // thickness 4 put the top 18 below bounds.top.
            val top = bounds.top + (bounds.height() - this.thickness) / 2f
            val fBottom = top + this.thickness
            // Centres the visible bar inside the seek bar's full height, minus top and bottom
            // padding. For example, height 100, real height 60 and padding 10 give an inset of
            // (100 - 60 - 20) / 2 = 10.
            val left = bounds.left + (this.exposureBarSeekBarHeight - this.exposureBarSeekBarRealHeight - this.exposureBarSeekBarPadding * 2f) / 2f
            val right = left + this.exposureBarSeekBarRealHeight
            // The shadow rectangle is drawn first so the bar drawn next paints over it, leaving
            // only the offset and blurred edge visible.
            canvas.drawRect(left + this.shadowDy, top + this.shadowDx, right + this.shadowDy, fBottom + this.shadowDx, this.shadowPaint) // draw shadow
            canvas.drawRect(left, top, right, fBottom, this.paint)
        }

        override fun setAlpha(alpha: Int) {
            // A non-zero alpha sets the shadow back to its styled alpha rather than scaling it,
            // and zero hides both bar and shadow.
            if (alpha != 0) {
                this.paint.setAlpha(alpha)
                this.shadowPaint.setAlpha(this.shadowAlpha)
            }
            else {
                this.paint.setAlpha(alpha)
                this.shadowPaint.setAlpha(alpha)
            }
            this.invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            // Only the bar takes the color filter, so the shadow keeps its styled colour.
            this.paint.colorFilter = colorFilter
        }

        override fun getAlpha(): Int {
            return this.paint.alpha
        }

        override fun getColorFilter(): ColorFilter? {
            return this.paint.colorFilter
        }

        override fun getOpacity(): Int {
            return PixelFormat.OPAQUE
        }
    }


    // Progress drawable.
    private inner class ProgressDrawable(context: Context) : LayerDrawable(arrayOf<Drawable>(BaseProgressDrawable(context, context.resources.getColor(R.color.focus_indicator_seekbar_bar_track), R.style.FocusExposureShadow))) {
        init {
            // Tags the only layer as the background so code that looks up layers by id can find
            // the track.
            this.setId(0, android.R.id.background)
        }
    }


    companion object
}
