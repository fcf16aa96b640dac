/*
 * Scores face brightness through a native routine. The Bitmap overload converts the image to BGRA
 * bytes. The rect overload shrinks the face box and passes its coordinates to native code. The
 * float overload maps the native integer result to a 0 to 1 score that peaks at 155.
 */
package com.beldatec.faceapi.evaluate;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.beldatec.faceapi.FaceLibrary;
import com.beldatec.faceapi.utils.ColorConvertUtil;

public class FaceBrightEvaluation {

    public static int faceBrightEvaluate(Bitmap image, Rect faceRect) {
        if (image == null || image.isRecycled()) {
            return 0;
        }

        // A fresh BGRA buffer of 4 bytes per pixel is allocated on every call, and the row stride
        // passed on is width * 4.
        byte[] imageData = new byte[image.getWidth() * image.getHeight() * 4];
        ColorConvertUtil.getBGRADataFromBitmap(image, imageData);

        return faceBrightEvaluate(imageData, BrightEvaluationFormat.BGRA8888, image.getWidth(), image.getWidth() * 4,
                image.getHeight(), image.getHeight(), faceRect);
    }

    public static float faceBrightEvaluate(byte[] image, BrightEvaluationFormat pixelFormat, int width, int height, Rect faceRect) {

        // YUV rows are width bytes long; the other formats have 4 bytes per pixel.
        int stride = (pixelFormat == BrightEvaluationFormat.YUV || pixelFormat == BrightEvaluationFormat.Gray_YUV) ? width : width * 4;
        int meanBright = faceBrightEvaluate(image, pixelFormat, width, stride, height, height, faceRect);

        // The score falls linearly away from 155 and is zero outside 90 to 220: 155 gives 1.0, 120
        // gives 1 - 35/65 ≈ 0.46, and 90 or 220 give 0.
        if (220 >= meanBright && meanBright >= 90) {
            return 1.0f - Math.abs(155 - meanBright) / 65.0f;
        }

        return 0;
    }

    public static int faceBrightEvaluate(byte[] image,
                                         BrightEvaluationFormat pixelFormat,
                                         int width, int stride, int height, int imageHeight, Rect faceRect) {

        // A scale of 0.9 pulls each side in by 5% of the box size, and the result is clipped to
        // the image.
        Rect enlargeFaceRect = getScaleRect(faceRect, 0.9f, 0.9f, width, height);

        return faceBrightEvaluate(image, pixelFormat.getValue(), width, stride, height, imageHeight, enlargeFaceRect.left,
                enlargeFaceRect.top, enlargeFaceRect.width(), enlargeFaceRect.height());
    }

    public static int faceBrightEvaluate(byte[] image,
                                         int pixelFormat,
                                         int width, int stride, int height, int imageHeight, int left, int top, int w, int h) {
        return FaceLibrary.faceBrightEvaluate(image, pixelFormat, width, stride, height, imageHeight, left, top, w, h);
    }

    private static Rect getScaleRect(Rect rect, float widthScale, float heightScale, int maxWidth, int maxHeight){
        Rect scaleRect = new Rect();
        // With left 50 and width 100, (0.9 - 1) * 100 / 2 = -5, so left becomes 55 and right 145;
        // the int cast truncates toward zero.
        int left = (int) (rect.left - (widthScale - 1) * rect.width() / 2);
        int right = (int) (rect.right + (widthScale - 1) * rect.width() / 2);
        int bottom = (int) (rect.bottom + (heightScale - 1) * rect.height() / 2);
        int top = (int) (rect.top - (heightScale - 1) * rect.height() / 2);
        // Negative edges clamp to 0 and far edges to maxWidth or maxHeight, so the box stays
        // inside the frame.
        scaleRect.left = left > 0 ? left : 0;
        scaleRect.right = right <= maxWidth ? right : maxWidth;
        scaleRect.bottom = bottom <= maxHeight ? bottom : maxHeight;
        scaleRect.top = top > 0 ? top : 0;
        return scaleRect;
    }

    /**
     * 亮度评估的图像格式
     */
    public enum BrightEvaluationFormat {
        /**
         * getValue passes this number to the native routine as the format code.
         */
        RGBA8888(0),
        BGRA8888(1),
        YUV(2),
        Gray_YUV(3),
        Gray_BGRA(4),
        Gray_RGBA(5);
        private final int nativeInt;

        BrightEvaluationFormat(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int getValue() {
            return this.nativeInt;
        }
    }
}
