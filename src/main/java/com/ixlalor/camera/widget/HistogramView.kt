package com.ixlalor.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.ixlalor.camera.R
import com.ixlalor.camera.next.media.HistogramGenerator
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.LumaHistogramGenerator

import kotlin.math.sqrt

/**
 * Histogram UI view.
 * @param context Context.
 * @param attributeSet Attribute set.
 */
class HistogramView(context: Context?, attributeSet: AttributeSet?) : View(context, attributeSet) {

    // Constants.
    companion object {
        // Private constants.
        private const val DEFAULT_FRAME_PADDING = 20.0F
        private const val TAG = "HistogramView"
    }

    // Private members.
    private val histogramListener = object : HistogramGenerator.OnHistogramGenerateListener<LumaHistogramGenerator.LumaHistogram> {
        // Only a successful generation triggers a redraw; a failed one leaves the last drawn
        // histogram on screen.
        override fun onUpdated(generator: HistogramGenerator<LumaHistogramGenerator.LumaHistogram>, isSuccess: Boolean) {
            if (isSuccess)
                this@HistogramView.invalidate()
        }
    }

    private var histogramGenerator: LumaHistogramGenerator? = null

    private val histogramPaint = Paint().let { paint ->
        val color = this.context?.getColor(R.color.histogram) ?:  Int.MAX_VALUE
        paint.color = color
        paint.isAntiAlias = true
        // SCREEN blending lightens what is underneath instead of covering it, so the preview stays
        // visible through the graph.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        paint
    }

    private val framePaint = Paint().let { paint ->
        val color = this.context?.getColor(R.color.histogram) ?:  Int.MAX_VALUE
        paint.color = color
        paint.strokeWidth = 2.0F
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint
    }

    private var paddingInPx = DEFAULT_FRAME_PADDING
    private val histogramPath = Path()

    var inverseView = false

    init {
        // get frame padding from layout attributes
        val attrs = intArrayOf(R.attr.histogramFramePadding)
        context?.theme?.obtainStyledAttributes(attributeSet, attrs, 0, 0)?.let { typedArray ->
            try {
                // Without the attribute the 20 px default is used as-is, not scaled for density.
                paddingInPx = typedArray.getDimension(0, DEFAULT_FRAME_PADDING)
            } finally {
                typedArray.recycle()
            }
        }
    }

    // in case the View is destroyed before frame release.
    override fun onDetachedFromWindow() {
        // The generator is released and cleared here so a later updateFrame after reattaching
        // builds a fresh one.
        this.histogramGenerator?.let { generator ->
            generator.release()
            this.histogramGenerator = null
        }
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // paint background frame rectangle
        canvas.drawRect(paddingInPx, paddingInPx, width - paddingInPx, height - paddingInPx, framePaint)

        // get histogram
        val histogram = this.histogramGenerator?.histogram ?: return

        // calculate the histogram graph
        val luma = histogram.luma ?: return
        // An empty luma array returns here, leaving only the frame rectangle drawn.
        val peakValue = luma.max() ?: return
        // The 4 px reserves 2 px on each side inside the frame; e.g. width 296, padding 20 and 256
        // bins give a step of 1 px.
        val stepLengthX = (width - paddingInPx * 2.0F - 4) / luma.size
        // A peak of zero would divide by zero, so the scale falls back to 1.
        val stepScaleY = if (peakValue > 0) (height - paddingInPx * 2.0F) / peakValue else 1.0F

        // update histogram Path
        histogramPath.reset()
        histogramPath.moveTo(if (inverseView) (canvas.width - paddingInPx) else paddingInPx, if (inverseView) paddingInPx else (canvas.height - paddingInPx))
        for ((index, value) in luma.withIndex()) {
            // calculate position for each pixel of histograph
            // offset 2 px from the frame edge
            val positionX = paddingInPx + 2 + index * stepLengthX
            // The square root compresses tall bins: a bin at a quarter of the peak reaches half
            // the graph height, at the peak the full height.
            var positionY = sqrt(value / peakValue.toFloat()) * peakValue * stepScaleY

            // draw histograph
            histogramPath.lineTo(if (inverseView) (canvas.width - positionX)      else positionX,
                                 if (inverseView)                (paddingInPx + positionY) else (canvas.height - paddingInPx - positionY))

            // close the Path
            if (index == luma.size - 1) {
                // After the last bin the path drops to the baseline corner so the filled shape
                // closes along the bottom edge.
                histogramPath.lineTo(if (inverseView) paddingInPx              else (width - paddingInPx),
                                     if (inverseView) paddingInPx else (height - paddingInPx))
            }
        }
        histogramPath.close()

        // draw histograph
        canvas.drawPath(histogramPath, histogramPaint)
    }

    /**
     * Update current frame and generate histogram data by it.
     * @param frame Media frame from camera.
     */
    fun updateFrame(frame: Image) {
        // check whether the view is attached, skip frame if not.
        if (!this.isAttachedToWindow) {
            Log.w(TAG, "updateFrame() - View is not attached, skip frame.")
            return
        }

        // check whether the size of generator changed.
        var needInit = this.histogramGenerator == null

        // if current histogram generator size differs from the input frame size, release it first.
        if (this.histogramGenerator?.imageWidth != frame.width || this.histogramGenerator?.imageHeight != frame.height) {
            this.histogramGenerator?.release()
            needInit = true
        }

        // create new generator and listen to the callback.
        if (needInit) {
            this.histogramGenerator = LumaHistogramGenerator(frame.width, frame.height)
            this.histogramGenerator!!.listener = this.histogramListener
        }

        // generate histogram.
        this.histogramGenerator!!.inputImage(frame)
    }
}
