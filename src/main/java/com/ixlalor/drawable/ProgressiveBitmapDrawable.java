package com.ixlalor.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable which shows a low quality bitmap (such as a thumbnail) first and a high quality bitmap once it is enabled.
 */
public class ProgressiveBitmapDrawable extends Drawable {

    // Fields.
    private final Bitmap m_HighQualityBitmap;
    private boolean m_IsHighQualityBitmapEnabled;
    private final Bitmap m_LowQualityBitmap;
    private final Paint m_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect m_SourceBounds = new Rect();


    /**
     * Initialize new ProgressiveBitmapDrawable instance.
     * @param lowQualityBitmap Bitmap to show first.
     * @param highQualityBitmap Bitmap to show once enabled, at the same aspect ratio.
     */
    public ProgressiveBitmapDrawable(Bitmap lowQualityBitmap, Bitmap highQualityBitmap) {
        m_LowQualityBitmap = lowQualityBitmap;
        m_HighQualityBitmap = highQualityBitmap;
    }


    // Draw current bitmap stretched to bounds.
    @Override
    public void draw(Canvas canvas) {
        // Falls back to the low quality bitmap while the high quality one is disabled, null or
        // recycled.
        Bitmap bitmap = ((m_IsHighQualityBitmapEnabled && m_HighQualityBitmap != null && !m_HighQualityBitmap.isRecycled()) ? m_HighQualityBitmap : m_LowQualityBitmap);
        // A recycled bitmap cannot be drawn, so nothing is drawn when neither bitmap is usable.
        if (bitmap == null || bitmap.isRecycled())
            return;
        // The whole bitmap is stretched to the bounds with no aspect correction. For example, a
        // 160x120 thumbnail and a 4000x3000 image both fill 400x300 bounds without distortion only
        // because they share the 4:3 ratio.
        m_SourceBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, m_SourceBounds, this.getBounds(), m_Paint);
    }


    // Get intrinsic height.
    @Override
    public int getIntrinsicHeight() {
        // The size comes from the high quality bitmap whenever it is set, even while it is
        // disabled, so enabling it does not change the intrinsic size; -1 means no intrinsic size.
        Bitmap bitmap = (m_HighQualityBitmap != null ? m_HighQualityBitmap : m_LowQualityBitmap);
        return (bitmap != null ? bitmap.getHeight() : -1);
    }


    // Get intrinsic width.
    @Override
    public int getIntrinsicWidth() {
        Bitmap bitmap = (m_HighQualityBitmap != null ? m_HighQualityBitmap : m_LowQualityBitmap);
        return (bitmap != null ? bitmap.getWidth() : -1);
    }


    // Get opacity.
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    // Set alpha.
    @Override
    public void setAlpha(int alpha) {
        m_Paint.setAlpha(alpha);
        this.invalidateSelf();
    }


    // Set color filter.
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_Paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }


    /**
     * Enable or disable drawing the high quality bitmap.
     * @param isEnabled True to draw high quality bitmap.
     */
    public void setHighQualityBitmapEnabled(boolean isEnabled) {
        // No redraw when the flag is unchanged.
        if (m_IsHighQualityBitmapEnabled == isEnabled)
            return;
        m_IsHighQualityBitmapEnabled = isEnabled;
        this.invalidateSelf();
    }
}
