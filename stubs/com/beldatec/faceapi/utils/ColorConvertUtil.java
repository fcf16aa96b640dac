// Stand-in for the SenseTime face SDK's colour conversion helper
// (com.beldatec.faceapi.utils.ColorConvertUtil), which does not ship with the app.
package com.beldatec.faceapi.utils;

import android.graphics.Bitmap;

/**
 * Converts bitmaps into the pixel buffers the face SDK reads.
 */
public class ColorConvertUtil {

    private ColorConvertUtil() {
    }

    /**
     * Fill the buffer with the bitmap's pixels as tightly packed B, G, R, A bytes; the buffer must
     * hold width*height*4 bytes.
     */
    public static void getBGRADataFromBitmap(Bitmap bitmap, byte[] buffer) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0, offset = 0; i < pixels.length; i++, offset += 4) {
            int color = pixels[i];
            buffer[offset] = (byte) color;
            buffer[offset + 1] = (byte) (color >> 8);
            buffer[offset + 2] = (byte) (color >> 16);
            buffer[offset + 3] = (byte) (color >>> 24);
        }
    }
}
