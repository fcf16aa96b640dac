/*
 * Draws a composition grid of thin lines across this drawable's bounds, either thirds, quarters or
 * golden-ratio divisions, chosen by gridType. The init block builds two ShadowDrawable strips over
 * a solid stroke color. Each draw call moves one strip with setBounds and draws it once per line,
 * so every line comes from the same two objects. Changing gridType invalidates the drawable, and
 * alpha and color filter pass straight through to both strips.
 */
package com.ixlalor.camera.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.drawable.ShadowDrawable

/**
 * Drawable to display camera preview grid.
 */
class CameraPreviewGridDrawable(context: Context) : Drawable() {

    /**
     * Used with 2.618 (1 + 1.618), so golden lines fall at 1/2.618 ≈ 0.382 and 1.618/2.618 ≈ 0.618
     * of the span.
     */
    companion object {
        /** Golden ratio.  */
        private const val GOLDEN_RATIO = 1.618f
    }

    /**
     * Enumeration for grid type.
     */
    enum class GridType {
        /**
         * With NONE, draw returns before touching either strip, so nothing is painted.
         */
        NONE,
        UNIFORM_3x3,
        UNIFORM_4x4,
        GOLDEN_RATIO
    }

    /**
     * One instance serves every horizontal line, so setBounds must come right before each draw or
     * the previous line's position is reused.
     */
    private val horizontalDrawable: Drawable
    private val horizontalStrokeWidth: Float
    private val verticalDrawable: Drawable
    private val verticalStrokeWidth: Float
    /** Grid type.  */
    var gridType = GridType.NONE
        set(value) {
            // Equal values return early, so no needless redraw is requested.
            if (field == value)
                return
            field = value
            invalidateSelf()
        }

    init {
        // setup line
        val attrId: Int? = context.getBuiltInResourceId("color", "camera_preview_grid_stroke_color")
        // If the color resource cannot be resolved, lines fall back to white.
        val strokeColor = if (attrId != null) context.getColor(attrId) else Color.WHITE
        var styleId: Int? = context.getBuiltInResourceId("style", "CameraPreviewGridHorizontalShadow")
        // A missing style resolves to 0 and is passed through unchanged.
        this.horizontalDrawable = ShadowDrawable(context, ColorDrawable(strokeColor), styleId ?: 0)
        var resId: Int? = context.getBuiltInResourceId("attr", "cameraPreviewGridStrokeWidth")
        // The theme attribute is resolved to a dimension resource, then to whole pixels; if the
        // attribute or the resource is missing, the width is 2 pixels.
        this.horizontalStrokeWidth = if (resId != null) {
            val array = context.obtainStyledAttributes(intArrayOf(resId))
            resId = array.getResourceId(0, -1)
            if (resId != -1) context.resources.getDimensionPixelSize(resId).toFloat() else 2f
        } else
            2f
        styleId = context.getBuiltInResourceId("style", "CameraPreviewGridHorizontalShadow")
        this.verticalDrawable = ShadowDrawable(context, ColorDrawable(strokeColor), styleId ?: 0)
        // Vertical lines reuse the horizontal width, so both directions always match.
        this.verticalStrokeWidth = this.horizontalStrokeWidth
    }

    /**
     * Draw drawable
     * @param canvas Canvas to draw content.
     */
    override fun draw(canvas: Canvas) {
        // check grid type
        when (this.gridType) {
        // draw nothing
            GridType.NONE -> return
        // draw 3x3 lines
            GridType.UNIFORM_3x3 -> {
                // draw horizontal lines
                var y = this.bounds.top.toFloat() + this.bounds.height() / 3f - this.horizontalStrokeWidth / 2f
                // The top is truncated and the bottom rounded around a centre line; with top 0,
                // height 300 and stroke 2, y = 100 − 1 = 99, giving bounds 99..101 centred on 100.
                this.horizontalDrawable.setBounds(this.bounds.left, y.toInt(), this.bounds.right, Math.round(y + this.horizontalStrokeWidth))
                this.horizontalDrawable.draw(canvas)
                y = this.bounds.top.toFloat() + this.bounds.height() * 2f / 3f - this.horizontalStrokeWidth / 2f
                this.horizontalDrawable.setBounds(this.bounds.left, y.toInt(), this.bounds.right, Math.round(y + this.horizontalStrokeWidth))
                this.horizontalDrawable.draw(canvas)
                // draw vertical lines
                var x = this.bounds.left.toFloat() + this.bounds.width() / 3f - this.verticalStrokeWidth / 2f
                this.verticalDrawable.setBounds(x.toInt(), this.bounds.top, Math.round(x + this.verticalStrokeWidth), this.bounds.bottom)
                this.verticalDrawable.draw(canvas)
                x = this.bounds.left.toFloat() + this.bounds.width() * 2f / 3f - this.verticalStrokeWidth / 2f
                this.verticalDrawable.setBounds(x.toInt(), this.bounds.top, Math.round(x + this.verticalStrokeWidth), this.bounds.bottom)
                this.verticalDrawable.draw(canvas)
            }
        // draw 4x4 lines
            GridType.UNIFORM_4x4 -> {
                // draw horizontal lines
                var y = this.bounds.top + this.bounds.height() / 4f - this.horizontalStrokeWidth / 2f
                this.horizontalDrawable.setBounds(this.bounds.left, y.toInt(), this.bounds.right, Math.round(y + this.horizontalStrokeWidth))
                this.horizontalDrawable.draw(canvas)
                y = this.bounds.top + this.bounds.height() * 2f / 4f - this.horizontalStrokeWidth / 2f
                this.horizontalDrawable.setBounds(this.bounds.left, y.toInt(), this.bounds.right, Math.round(y + this.horizontalStrokeWidth))
                this.horizontalDrawable.draw(canvas)
                y = this.bounds.top + this.bounds.height() * 3f / 4f - this.horizontalStrokeWidth / 2f
                this.horizontalDrawable.setBounds(this.bounds.left, y.toInt(), this.bounds.right, Math.round(y + this.horizontalStrokeWidth))
                this.horizontalDrawable.draw(canvas)
                // draw vertical lines
                var x = this.bounds.left + this.bounds.width() / 4f - this.verticalStrokeWidth / 2f
                this.verticalDrawable.setBounds(x.toInt(), this.bounds.top, Math.round(x + this.verticalStrokeWidth), this.bounds.bottom)
                this.verticalDrawable.draw(canvas)
                x = this.bounds.left + this.bounds.width() * 2f / 4f - this.verticalStrokeWidth / 2f
                this.verticalDrawable.setBounds(x.toInt(), this.bounds.top, Math.round(x + this.verticalStrokeWidth), this.bounds.bottom)
                this.verticalDrawable.draw(canvas)
                x = this.bounds.left + this.bounds.width() * 3f / 4f - this.verticalStrokeWidth / 2f
                this.verticalDrawable.setBounds(x.toInt(), this.bounds.top, Math.round(x + this.verticalStrokeWidth), this.bounds.bottom)
                this.verticalDrawable.draw(canvas)
            }
        // draw golden ratio lines
            GridType.GOLDEN_RATIO -> {
                // draw horizontal lines
                var y = this.bounds.top + this.bounds.height() / 2.618f - this.horizontalStrokeWidth / 2f
                this.horizontalDrawable.setBounds(this.bounds.left, y.toInt(), this.bounds.right, Math.round(y + this.horizontalStrokeWidth))
                this.horizontalDrawable.draw(canvas)
                y = this.bounds.top + this.bounds.height() * GOLDEN_RATIO / 2.618f - this.horizontalStrokeWidth / 2f
                this.horizontalDrawable.setBounds(this.bounds.left, y.toInt(), this.bounds.right, Math.round(y + this.horizontalStrokeWidth))
                this.horizontalDrawable.draw(canvas)
                // draw vertical lines
                var x = this.bounds.left + this.bounds.width() / 2.618f - this.verticalStrokeWidth / 2f
                this.verticalDrawable.setBounds(x.toInt(), this.bounds.top, Math.round(x + this.verticalStrokeWidth), this.bounds.bottom)
                this.verticalDrawable.draw(canvas)
                x = this.bounds.left + this.bounds.width() * GOLDEN_RATIO / 2.618f - this.verticalStrokeWidth / 2f
                // The right edge gets one extra pixel, so this line is one pixel wider than the
                // other golden line.
                this.verticalDrawable.setBounds(x.toInt(), this.bounds.top, Math.round(x + this.verticalStrokeWidth) + 1, this.bounds.bottom)
                this.verticalDrawable.draw(canvas)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        // The drawable owns no paint of its own, so alpha reaches the output only through the two
        // strips.
        this.horizontalDrawable.alpha = alpha
        this.verticalDrawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // A null filter is forwarded as is, clearing any filter on both strips.
        this.horizontalDrawable.colorFilter = colorFilter
        this.verticalDrawable.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        // Only thin lines cover the bounds, so the drawable reports itself as translucent.
        return PixelFormat.TRANSLUCENT
    }
}
