package com.ixlalor.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Drawable which draws a single line of text with a shadow, styled by a text appearance.
 */
public class ShadowTextDrawable extends Drawable {

    // Attributes of text appearance, in ascending order of attribute ID.
    private static final int[] TEXT_APPEARANCE_ATTRS = {
            android.R.attr.textSize,
            android.R.attr.textStyle,
            android.R.attr.textColor,
            android.R.attr.shadowColor,
            android.R.attr.shadowDx,
            android.R.attr.shadowDy,
            android.R.attr.shadowRadius };

    // Fields.
    private int m_FixedHeight = -1;
    private float m_ShadowDx;
    private float m_ShadowDy;
    private float m_ShadowRadius;
    private int m_ShadowColor;
    private CharSequence m_Text;
    private ColorStateList m_TextColors;
    private final Paint m_TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect m_TempBounds = new Rect();


    /**
     * Initialize new ShadowTextDrawable instance without text.
     */
    public ShadowTextDrawable() {
        this(null);
    }


    /**
     * Initialize new ShadowTextDrawable instance.
     * @param text Text.
     */
    public ShadowTextDrawable(CharSequence text) {
        m_Text = text;
        m_TextPaint.setTextAlign(Paint.Align.CENTER);
        // Text is white until a text appearance with a text color is applied.
        m_TextPaint.setColor(0xFFFFFFFF);
    }


    // Draw text centered in bounds.
    @Override
    public void draw(Canvas canvas) {
        if (m_Text == null || m_Text.length() == 0)
            return;
        Rect bounds = this.getBounds();
        Paint.FontMetrics fontMetrics = m_TextPaint.getFontMetrics();
        // Ascent is negative and descent positive, so this centers the glyph box vertically. For
        // example, center y 50, ascent -30 and descent 10 give baseline 60, so the box spans
        // 30..70.
        float baseline = bounds.exactCenterY() - (fontMetrics.ascent + fontMetrics.descent) / 2;
        // The paint aligns text to the center, so x is the horizontal center of the bounds.
        canvas.drawText(m_Text, 0, m_Text.length(), bounds.exactCenterX(), baseline, m_TextPaint);
    }


    // Get intrinsic height.
    @Override
    public int getIntrinsicHeight() {
        if (m_FixedHeight >= 0)
            return m_FixedHeight;
        Paint.FontMetrics fontMetrics = m_TextPaint.getFontMetrics();
        // Room for the shadow is added above and below. For example, ascent -30, descent 10,
        // radius 4 and dy 2 give 40 + 12 = 52.
        return (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent + (m_ShadowRadius + Math.abs(m_ShadowDy)) * 2);
    }


    // Get intrinsic width.
    @Override
    public int getIntrinsicWidth() {
        // Null text is 0 wide. Empty text still gets the shadow margin: radius 4 and dx 1 give 10.
        if (m_Text == null)
            return 0;
        return (int)Math.ceil(m_TextPaint.measureText(m_Text, 0, m_Text.length()) + (m_ShadowRadius + Math.abs(m_ShadowDx)) * 2);
    }


    // Get opacity.
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    /**
     * Get text.
     * @return Text.
     */
    public CharSequence getText() {
        return m_Text;
    }


    /**
     * Get bounds of text (relative to its baseline origin).
     * @param result Rectangle to receive bounds, empty if there is no text.
     */
    public void getTextBounds(Rect result) {
        if (m_Text == null || m_Text.length() == 0) {
            result.setEmpty();
            return;
        }
        // Converted to String for the getTextBounds overload used here, so any spans are ignored.
        String text = m_Text.toString();
        m_TextPaint.getTextBounds(text, 0, text.length(), result);
    }


    /**
     * Get letter spacing of text.
     * @return Letter spacing in EM.
     */
    public float getLetterSpacing() {
        return m_TextPaint.getLetterSpacing();
    }


    /**
     * Get text size.
     * @return Text size in pixels.
     */
    public float getTextSize() {
        return m_TextPaint.getTextSize();
    }


    /**
     * Get typeface.
     * @return Typeface.
     */
    public Typeface getTypeface() {
        return m_TextPaint.getTypeface();
    }


    // Check whether drawable is stateful.
    @Override
    public boolean isStateful() {
        return (m_TextColors != null && m_TextColors.isStateful());
    }


    // Called when state changed.
    @Override
    protected boolean onStateChange(int[] state) {
        // Returning true makes setState redraw this drawable.
        return this.updateTextColor(state);
    }


    // Set alpha.
    @Override
    public void setAlpha(int alpha) {
        m_TextPaint.setAlpha(alpha);
        this.invalidateSelf();
    }


    // Set color filter.
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_TextPaint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }


    /**
     * Set fixed intrinsic height, instead of the height of text.
     * @param height Height in pixels, negative to use height of text.
     */
    public void setFixedHeight(int height) {
        if (m_FixedHeight == height)
            return;
        m_FixedHeight = height;
        this.invalidateSelf();
    }


    /**
     * Set text.
     * @param text Text.
     */
    public void setText(CharSequence text) {
        m_Text = text;
        this.invalidateSelf();
    }


    /**
     * Set text size, shadow and color from text appearance style.
     * @param context Context.
     * @param resId Resource ID of style.
     */
    public void setTextAppearance(Context context, int resId) {
        TypedArray array = context.obtainStyledAttributes(resId, TEXT_APPEARANCE_ATTRS);
        try {
            // Size, style and color keep their previous values when the style lacks them. The
            // shadow values always reset to 0 when absent.
            if (array.hasValue(0))
                m_TextPaint.setTextSize(array.getDimension(0, m_TextPaint.getTextSize()));
            if (array.hasValue(1))
                m_TextPaint.setTypeface(Typeface.create(m_TextPaint.getTypeface(), array.getInt(1, Typeface.NORMAL)));
            if (array.hasValue(2))
                m_TextColors = array.getColorStateList(2);
            m_ShadowColor = array.getColor(3, 0);
            m_ShadowDx = array.getFloat(4, 0);
            m_ShadowDy = array.getFloat(5, 0);
            m_ShadowRadius = array.getFloat(6, 0);
        } finally {
            array.recycle();
        }
        // A shadow is drawn only with a nonzero color and a positive radius. The stored dx and dy
        // still count in the intrinsic size either way.
        if (m_ShadowColor != 0 && m_ShadowRadius > 0)
            m_TextPaint.setShadowLayer(m_ShadowRadius, m_ShadowDx, m_ShadowDy, m_ShadowColor);
        else
            m_TextPaint.clearShadowLayer();
        // The color list may have changed, so the color is resolved again for the current state.
        this.updateTextColor(this.getState());
        this.invalidateSelf();
    }


    /**
     * Set letter spacing of text.
     * @param letterSpacing Letter spacing in EM.
     */
    public void setLetterSpacing(float letterSpacing) {
        m_TextPaint.setLetterSpacing(letterSpacing);
        this.invalidateSelf();
    }


    /**
     * Set text size.
     * @param size Text size in pixels.
     */
    public void setTextSize(float size) {
        m_TextPaint.setTextSize(size);
        this.invalidateSelf();
    }


    /**
     * Set typeface.
     * @param typeface Typeface.
     */
    public void setTypeface(Typeface typeface) {
        m_TextPaint.setTypeface(typeface);
        this.invalidateSelf();
    }


    // Update text color by state.
    private boolean updateTextColor(int[] state) {
        if (m_TextColors == null)
            return false;
        // setColor overwrites the paint's alpha, so a custom alpha is restored afterwards. For
        // example, after setAlpha(128), state color 0xFF00FF00 gives paint color 0x8000FF00.
        int alpha = m_TextPaint.getAlpha();
        int color = m_TextColors.getColorForState(state, m_TextColors.getDefaultColor());
        if (color == m_TextPaint.getColor())
            return false;
        m_TextPaint.setColor(color);
        if (alpha != 0xFF)
            m_TextPaint.setAlpha(alpha);
        return true;
    }
}
