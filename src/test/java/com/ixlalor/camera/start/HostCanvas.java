package com.ixlalor.camera.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's canvas where Robolectric's legacy canvas fills a rectangle into its
 * bitmap: that one ignores the canvas's translation, and fails when the rectangle then lies outside
 * the bitmap. This one moves the rectangle by the translation and fills only what falls in the bitmap.
 * The legacy canvas draws no text into a bitmap: here each character of a text is a solid box of the
 * paint's colour (0.6 of the text size wide, 0.7 high above the baseline), placed by the paint's alignment.
 */
@Implements(value = Canvas.class, isInAndroidSdk = false)
public class HostCanvas extends ShadowLegacyCanvas {

    @Implementation
    @Override
    protected void drawRect(Rect rect, Paint paint) {
        // Without a target bitmap the legacy canvas's own handling stands unchanged.
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        if (target == null) {
            super.drawRect(rect, paint);
            return;
        }
        Rect moved = new Rect(rect);
        // The translation is kept as floats and rounded to whole pixels, so a translation of 2.5
        // moves the rectangle by 3.
        moved.offset(Math.round((float) ReflectionHelpers.getField(this, "translateX")),
                Math.round((float) ReflectionHelpers.getField(this, "translateY")));
        // intersect() clips the rectangle to the bitmap and returns false when nothing overlaps,
        // so a rectangle wholly outside draws nothing.
        if (moved.intersect(0, 0, target.getWidth(), target.getHeight()))
            super.drawRect(moved, paint);
    }

    @Implementation
    @Override
    protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        // The legacy call runs first, so its own record of the text is kept alongside the box.
        super.drawText(text, start, end, x, y, paint);
        if (ReflectionHelpers.getField(this, "targetBitmap") == null)
            return;
        // For example, 5 characters at text size 20 give a box 60 wide and 14 high.
        float width = (end - start) * paint.getTextSize() * 0.6f;
        float left = paint.getTextAlign() == Paint.Align.CENTER ? x - width / 2 : paint.getTextAlign() == Paint.Align.RIGHT ? x - width : x;
        // This goes through this class's drawRect, so the box is translated and clipped like any
        // rectangle.
        drawRect(new Rect(Math.round(left), Math.round(y - paint.getTextSize() * 0.7f), Math.round(left + width), Math.round(y)), paint);
    }
}
