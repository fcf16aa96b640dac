/*
 * Draws a filled rectangle with one line of text, optionally preceded by an icon, using colors,
 * text size and paddings read from a style resource. The constructor resolves the style and
 * measures the text once. The intrinsic size methods combine that measurement with the paddings
 * and icon size. draw paints the shape, then the icon, then the vertically centered text.
 */
package com.ixlalor.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class TextShapeDrawable extends ShapeDrawable {

    private static final int ITEMS_PADDING = 24;

    /**
     * The constructor reads these attributes by index 0 to 5, so their order here must match those
     * reads.
     */
    private static final int[] STYLED_ATTRS = {
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.color,
            android.R.attr.paddingHorizontal,
            android.R.attr.paddingVertical,
            android.R.attr.itemPadding };

    private Drawable m_Drawable;

    private final String m_Text;
    private final int m_FontSize;
    private final Paint m_TextPaint;
    private final Rect m_MeasuredTextBounds;
    private int m_TextPaddingEnd;
    private int m_TextPaddingStart;
    private int m_TextPaddingTop;
    private int m_TextPaddingBottom;
    private int m_ItemPadding;

    public TextShapeDrawable(Context context, int resourceId, String text, RectShape shape) {
        super(shape);

        m_MeasuredTextBounds = new Rect();

        final TypedArray a = context.obtainStyledAttributes(resourceId, STYLED_ATTRS);

        m_Text = text;
        // Missing textSize falls back to 0, which gives a zero text size.
        m_FontSize = a.getDimensionPixelOffset(0, 0);
        m_TextPaint = new Paint();
        m_TextPaint.setColor(a.getColor(1, Color.BLACK));
        m_TextPaint.setAntiAlias(true);
        m_TextPaint.setFakeBoldText(true);
        m_TextPaint.setStyle(Style.FILL);
        m_TextPaint.setTextAlign(Align.CENTER);
        m_TextPaint.setTextSize(m_FontSize);
        // The text bounds are measured only here, so the intrinsic sizes reflect the paint's text
        // size at construction.
        m_TextPaint.getTextBounds(m_Text, 0, m_Text.length(), m_MeasuredTextBounds);

        getPaint().setColor(a.getColor(2, Color.WHITE));

        // One horizontal value fills both start and end; setTextPaddings can set them separately
        // later.
        m_TextPaddingStart = m_TextPaddingEnd = a.getDimensionPixelSize(3, 0);
        m_TextPaddingTop = m_TextPaddingBottom = a.getDimensionPixelSize(4, 0);
        // The gap between icon and text defaults to 24 pixels when the style lacks itemPadding.
        m_ItemPadding = a.getDimensionPixelSize(5, ITEMS_PADDING);
        a.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Rect r = getBounds();

        // draw icon
        if (m_Drawable != null) {
            canvas.save();
            // The icon is drawn at its intrinsic size, shifted right by the start padding from the
            // canvas origin.
            canvas.translate(m_TextPaddingStart, 0);
            m_Drawable.setBounds(0, 0, m_Drawable.getIntrinsicWidth(), m_Drawable.getIntrinsicHeight());
            m_Drawable.draw(canvas);
            canvas.restore();
        }

        // draw text, vertically centered
        canvas.save();
        final int width = r.width();
        final int height = r.height();

        if (m_Drawable != null) {
            // draw text after icon
            canvas.translate(m_TextPaddingStart + m_Drawable.getIntrinsicWidth() + m_ItemPadding, 0);
            // The alignment is reset on each draw because both branches share one paint but need
            // different alignments.
            m_TextPaint.setTextAlign(Align.LEFT);
            // The baseline centers the glyphs: with height 40, ascent -12 and descent 4, y is 20 -
            // (-8)/2 = 24.
            canvas.drawText(m_Text,
                    0,
                    height / 2 - (m_TextPaint.descent() + m_TextPaint.ascent()) / 2,
                    m_TextPaint);
        }
        else {
            // draw text horizontally centered
            canvas.translate(r.left, r.top);
            m_TextPaint.setTextAlign(Align.CENTER);
            canvas.drawText(m_Text,
                    width / 2,
                    height / 2 - (m_TextPaint.descent() + m_TextPaint.ascent()) / 2,
                    m_TextPaint);
        }

        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter affect only the text paint, not the shape's fill.
        m_TextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        m_TextPaint.setColorFilter(cf);
    }

    public void setDrawable(Drawable d) {
        m_Drawable = d;
    }

    public void setTextPaddings(int start, int top, int end, int bottom) {
        m_TextPaddingStart = start;
        m_TextPaddingTop = top;
        m_TextPaddingEnd = end;
        m_TextPaddingBottom = bottom;
    }

    @Override
    public int getIntrinsicWidth() {
        // With paddings 8 and 8, text width 50, icon width 24 and item padding 24, the width is
        // 114.
        return m_TextPaddingStart +
                m_TextPaddingEnd +
                m_MeasuredTextBounds.width() +
                (m_Drawable != null ? m_Drawable.getIntrinsicWidth() + m_ItemPadding : 0);
    }

    @Override
    public int getIntrinsicHeight() {
        return m_TextPaddingTop +
                m_TextPaddingBottom +
                m_MeasuredTextBounds.height();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
