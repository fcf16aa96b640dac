// Stand-in for the SenseTime blur SDK's native bindings (com.sensetime.blur.BlurImageLibrary); the
// native library does not ship with the app. The licence check always refuses and no image is
// blurred.
package com.sensetime.blur;

import android.util.Log;

import com.beldatec.faceapi.model.ResultCode;

/**
 * Bindings of the image blur SDK's native library.
 */
class BlurImageLibrary {

    private static final String TAG = "BlurImageLibrary";

    private BlurImageLibrary() {
    }

    /**
     * Initialize the licence; always refused here.
     */
    static int initLicense(byte[] license) {
        Log.e(TAG, "initLicense() - Licence refused");
        return ResultCode.E_INVALID_AUTH.getValue();
    }

    /**
     * Create the blur engine; fails since the native library is not present.
     */
    static int createImageBlur(String modelPath) {
        Log.e(TAG, "createImageBlur() - Native library not present");
        return ResultCode.E_HANDLE.getValue();
    }

    /**
     * Destroy the blur engine.
     */
    static int destroyImageBlur() {
        return ResultCode.OK.getValue();
    }

    /**
     * Blur an image around faces with one strength; fails since the native library is not present.
     */
    static int blurImage(byte[] image, int format, int width, int height, int stride, int scanline, int rotation, int faceCount,
                         int[] faceXs, int[] faceYs, int[] faceWidths, int[] faceHeights, float[] faceAngles,
                         float blurStrength, float lightnessStrength) {
        return ResultCode.E_HANDLE.getValue();
    }

    /**
     * Blur an image around faces with four gradual strengths; fails since the native library is
     * not present.
     */
    static int blurImageGradual(byte[] image, int format, int width, int height, int stride, int scanline, int rotation, int faceCount,
                                int[] faceXs, int[] faceYs, int[] faceWidths, int[] faceHeights, float[] faceAngles,
                                float[] gradualBlurStrength, float lightnessStrength) {
        return ResultCode.E_HANDLE.getValue();
    }

    /**
     * Set an engine parameter; fails since the native library is not present.
     */
    static int setParam(int type, float value) {
        return ResultCode.E_HANDLE.getValue();
    }

    /**
     * Version of the native library; none is present.
     */
    static String getVersion() {
        return null;
    }

    /**
     * Switch the native library's debug logs.
     */
    static int setDebug(boolean debug) {
        return ResultCode.OK.getValue();
    }
}
