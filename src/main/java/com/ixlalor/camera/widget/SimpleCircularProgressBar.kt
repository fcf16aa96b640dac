/*
 * Draws a round background and a microphone icon centred in the view, with a ring of radial ticks
 * around them. The ticks are lit in proportion to progressPercentage. The constructor reads sizes
 * from theme attributes, using the field defaults as fallbacks, and only then builds the three
 * paints, because the stroke width depends on those sizes. onSizeChanged stores the centre that
 * onDraw uses, and setting progressPercentage triggers a redraw only when the value actually
 * changes.
 */
package com.ixlalor.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.R

/**
 * Circular progress bar drawn as ticks around a microphone icon.
 */
open class SimpleCircularProgressBar : View {

    // Private members.
    private val backgroundPaint: Paint
    private var backgroundPadding: Float = 3f
    private var backgroundRadius: Float = 32.5f
    private val center: PointF = PointF()
    private val offPaint: Paint
    private val onPaint: Paint
    private var progressHeight: Float = 5f
    private var progressWidth: Float = 2f
    private var iconSize: Int = 42
    /**
     * Tick count; consecutive ticks are 360/41 degrees apart.
     */
    private var numbersOfProgress: Int = 41

    // Public properties.
    @AccessOnDependencyThread
    var progressPercentage: Float = 1f
        set(value) {
            // Changes of 0.0001 or less are ignored, so no redraw is requested for them.
            if (Math.abs(value - field) <= 0.0001f) {
                return
            }

            field = value
            this@SimpleCircularProgressBar.invalidate()
        }

    // Public constructors.
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        val nArray = intArrayOf(
                R.attr.audioCircularProgressBarBackgroundPadding, R.attr.audioCircularProgressBarBackgroundRadius,
                R.attr.audioCircularProgressBarIconSize,
                R.attr.audioCircularProgressBarProgressHeight, R.attr.audioCircularProgressBarProgressWidth)

        context?.theme?.obtainStyledAttributes(attrs, nArray, 0, 0)?.let {
            try {
                // Each read falls back to the field's current value when the attribute is absent.
                this.backgroundPadding = it.getDimension(0, this.backgroundPadding)
                this.backgroundRadius = it.getDimension(1, this.backgroundRadius)
                // Read as whole pixels because the icon bounds are computed with integer division.
                this.iconSize = it.getDimensionPixelSize(2, this.iconSize)
                this.progressHeight = it.getDimension(3, this.progressHeight)
                this.progressWidth = it.getDimension(4, this.progressWidth)
            } finally {
                it.recycle()
            }
        }

        this.backgroundPaint = Paint().apply {
            this.style = Paint.Style.FILL
            this.color = context.getColor(R.color.audio_circular_progress_bar_background)
            this.isAntiAlias = true
        }

        this.offPaint = Paint().apply {
            this.style = Paint.Style.STROKE
            // Takes progressWidth after the attributes were read, so the styled value applies.
            this.strokeWidth = this@SimpleCircularProgressBar.progressWidth
            this.color = context.getColor(R.color.audio_circular_progress_bar_off)
            this.isAntiAlias = true
        }

        this.onPaint = Paint().apply {
            this.style = Paint.Style.STROKE
            this.strokeWidth = this@SimpleCircularProgressBar.progressWidth
            this.color = context.getColor(R.color.audio_circular_progress_bar_on)
            this.isAntiAlias = true
        }
    }

    // Override functions.
    @AccessOnDependencyThread
    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(this.center.x, this.center.y, this.backgroundRadius, this.backgroundPaint)

        val drawable = this.resources.getDrawable(R.drawable.icon_microphone, null)
        // iconSize / 2 is integer division: 42 gives 21 pixels on each side of the centre before
        // the conversion to Int.
        drawable.setBounds(
                (this.center.x - this.iconSize / 2).toInt(), (this.center.y - this.iconSize / 2).toInt(),
                (this.center.x + this.iconSize / 2).toInt(), (this.center.y + this.iconSize / 2).toInt())
        drawable.draw(canvas)

        // Each tick is drawn at the top of the circle and the canvas is then rotated. After 41
        // steps the rotations total 360 degrees, so the canvas ends in its starting orientation.
        val rotateAngle = 360f / this.numbersOfProgress
        var repeatIndex = 0
        while (repeatIndex < this.numbersOfProgress) {
            // Tick i is lit while i < 41 × progressPercentage. At 0.5 the bound is 20.5, so ticks
            // 0 to 20 are lit. Each tick runs outward from backgroundRadius + backgroundPadding by
            // progressHeight.
            canvas.drawLine(this.center.x, this.center.y - this.backgroundRadius - this.backgroundPadding,
                    this.center.x, this.center.y - this.backgroundRadius - this.backgroundPadding - this.progressHeight,
                    if (repeatIndex < this.numbersOfProgress * this.progressPercentage) this.onPaint else this.offPaint)
            canvas.rotate(rotateAngle, this.center.x, this.center.y)
            ++repeatIndex
        }
    }

    @AccessOnDependencyThread
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The centre stays at (0, 0) until the first size change.
        this.center.x = w / 2.0f
        this.center.y = h / 2.0f
    }
}
