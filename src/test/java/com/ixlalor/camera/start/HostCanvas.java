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
 */
@Implements(value = Canvas.class, isInAndroidSdk = false)
public class HostCanvas extends ShadowLegacyCanvas {

    @Implementation
    @Override
    protected void drawRect(Rect rect, Paint paint) {
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        if (target == null) {
            super.drawRect(rect, paint);
            return;
        }
        Rect moved = new Rect(rect);
        moved.offset(Math.round((float) ReflectionHelpers.getField(this, "translateX")),
                Math.round((float) ReflectionHelpers.getField(this, "translateY")));
        if (moved.intersect(0, 0, target.getWidth(), target.getHeight()))
            super.drawRect(moved, paint);
    }
}
