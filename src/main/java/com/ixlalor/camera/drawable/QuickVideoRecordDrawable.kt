/*
 * Draws a record button as two ovals painted over one inset rectangle, with the paints and colors
 * chosen from one of three states. switchToNormalState, switchToScaledState and
 * switchToDraggedState each set the state and request a redraw, and draw reads the state every
 * time. The stroke width is resolved once from a theme attribute at construction. setAlpha scales
 * each color's own alpha rather than replacing it.
 */
package com.ixlalor.camera.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.obtainStyledDimensionPixel

/**
 * Drawable for quick video record button.
 */
class QuickVideoRecordDrawable(

    private val onePlusCamera: OnePlusCamera,
    private val normalColor: Int,
    private val scaledNormalColor: Int,
    private val scaledDraggedColor: Int,
    private var borderColor: Int = normalColor,
    private val backgroundColor: Int = Color.TRANSPARENT

) : Drawable() {

    // ---------------------------------------------------------------------------------------------
    // PRIVATE ENUM
    // ---------------------------------------------------------------------------------------------
    private enum class IconStates {
        NORMAL_STATE,
        SCALED_STATE,
        DRAGGED_STATE
    }


    // ---------------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    // ---------------------------------------------------------------------------------------------
    private var alphaValue = 255
    /**
     * Resolved once in init; it is 0 when the attribute id cannot be found.
     */
    private val strokeWidth: Float
    /**
     * The drawable starts in the scaled state until a switch method is called.
     */
    private var iconState: IconStates = IconStates.SCALED_STATE

    // Paint for normal state
    private var normalIconBackgroundPaint: Paint = Paint().apply {
        color = normalColor
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private var normalIconPaint: Paint = Paint().apply {
        color = normalColor
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    // Paint for scaled state
    private var scaledIconBackgroundPaint: Paint = Paint().apply {
        // The scaled state's background uses scaledDraggedColor, so the scaled and dragged states
        // differ only in their inner fill color.
        color = scaledDraggedColor
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private var scaledIconPaint : Paint = Paint().apply {
        color = scaledNormalColor
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    // Paint for dragged state
    private var scaledDraggedBackgroundPaint: Paint = Paint().apply {
        color = scaledDraggedColor
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private var scaledDraggedIconPaint : Paint = Paint().apply {
        color = scaledDraggedColor
        isAntiAlias = true
        style = Paint.Style.FILL
    }


    // ---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------------------------------------
    init {
        // Looks up the attribute by name; a null id falls through to 0f.
        val strokeWidthAttr = onePlusCamera.context.getBuiltInResourceId("attr", "captureBarPrimaryButtonStrokeSize")
        strokeWidth = strokeWidthAttr?.let {
            onePlusCamera.context.obtainStyledDimensionPixel(it, 0).toFloat()
        } ?: 0f
    }


    // ---------------------------------------------------------------------------------------------
    // PUBLIC METHOD
    // ---------------------------------------------------------------------------------------------
    override fun draw(canvas: Canvas) {

        // Defined the rect area to draw on
        val rectF = RectF(bounds)
        // The rectangle is inset by the full stroke width on every side. With FILL_AND_STROKE,
        // half the stroke lies outside the oval, so it still fits inside the bounds.
        rectF.inset(strokeWidth, strokeWidth)

        // Retrieves the correct Paint and its base color regarding the actual state of the icon
        val iconPaint: Paint
        val backgroundPaint: Paint
        val iconColor: Int
        val backgroundPaintColor: Int
        // NORMAL_STATE is handled by the else branch.
        when(iconState) {
            IconStates.SCALED_STATE -> {
                iconPaint = scaledIconPaint
                backgroundPaint = scaledIconBackgroundPaint
                iconColor = scaledNormalColor
                backgroundPaintColor = scaledDraggedColor
            }
            IconStates.DRAGGED_STATE -> {
                iconPaint = scaledDraggedIconPaint
                backgroundPaint = scaledDraggedBackgroundPaint
                iconColor = scaledDraggedColor
                backgroundPaintColor = scaledDraggedColor
            }
            else -> {
                iconPaint = normalIconPaint
                backgroundPaint = normalIconBackgroundPaint
                iconColor = normalColor
                backgroundPaintColor = normalColor
            }
        }

        backgroundPaint.strokeWidth = strokeWidth
        // Alpha is rebuilt each draw from the color's top byte, not from the paint's current
        // alpha, so repeated draws don't compound. For example, a color alpha of 200 with
        // alphaValue 128 gives 200 * 128 / 255 = 100.
        backgroundPaint.alpha = (backgroundPaintColor ushr 24) * alphaValue / 255
        canvas.drawOval(rectF.left, rectF.top, rectF.right, rectF.bottom, backgroundPaint)


        iconPaint.alpha = (iconColor ushr 24) * alphaValue / 255
        // The icon fill covers the same oval on top, so the background shows mainly as the outer
        // half of its stroke, or through a translucent icon color.
        canvas.drawOval(rectF.left, rectF.top, rectF.right, rectF.bottom, iconPaint)
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        // Requests a redraw so the new alpha applies at once.
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    fun switchToNormalState() {
        iconState = IconStates.NORMAL_STATE
        invalidateSelf()
    }

    fun switchToScaledState() {
        iconState = IconStates.SCALED_STATE
        invalidateSelf()
    }

    fun switchToDraggedState() {
        iconState = IconStates.DRAGGED_STATE
        invalidateSelf()
    }


    /**
     * -3 is PixelFormat.TRANSLUCENT; the colors may carry alpha, and the area outside the oval is
     * left undrawn.
     */
    override fun getOpacity(): Int = -3
}
