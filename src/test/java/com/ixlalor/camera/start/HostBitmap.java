package com.ixlalor.camera.start;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's bitmaps where Robolectric's legacy bitmap, made from part of another
 * through a matrix (e.g. rotated), has no pixels: this one maps each source pixel through the matrix
 * into the new bitmap (nearest pixel), as the device does without filtering.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class HostBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        // Robolectric's bitmap supplies the result's size and config; only its pixels are
        // replaced.
        Bitmap bitmap = ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
        // Robolectric's bitmap is kept as is with no matrix, with the identity matrix, or when the
        // source has no pixels.
        if (matrix == null || matrix.isIdentity() || ReflectionHelpers.getField(Shadow.extract(source), "bufferedImage") == null)
            return bitmap;
        // The top-left of the mapped bounds is the offset into the result. A 90° turn of a 4x2
        // bitmap maps to (-2, 0, 0, 4), so the centre (0.5, 0.5) goes to (-0.5, 0.5) and lands at
        // pixel (1, 0).
        RectF mapped = new RectF(0, 0, width, height);
        matrix.mapRect(mapped);
        int[] from = new int[width * height];
        source.getPixels(from, 0, width, x, y, width, height);
        float[] points = new float[from.length * 2];
        for (int i = 0; i < from.length; i++) {
            // Pixel centres are used so that floor lands inside the target pixel rather than on
            // its edge.
            points[i * 2] = i % width + 0.5f;
            points[i * 2 + 1] = i / width + 0.5f;
        }
        matrix.mapPoints(points);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] to = new int[w * h];
        for (int i = 0; i < from.length; i++) {
            int tx = (int) Math.floor(points[i * 2] - mapped.left);
            int ty = (int) Math.floor(points[i * 2 + 1] - mapped.top);
            // Points outside the result are dropped; target pixels that no source pixel hits stay
            // 0 (transparent).
            if (tx >= 0 && ty >= 0 && tx < w && ty < h)
                to[ty * w + tx] = from[i];
        }
        bitmap.setPixels(to, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
