// Stand-in for the SenseTime blur SDK's preview renderer (com.beldatec.blur.STBlurPreview); its
// native renderer does not ship with the app, so a render can never be initialized.
package com.beldatec.blur;

import android.content.Context;
import android.util.Log;

import com.beldatec.faceapi.model.ResultCode;

/**
 * Blurs the background of preview frames around the detected faces.
 */
public class STBlurPreview {

    private static final String TAG = "STBlurPreview";

    private static boolean debug;

    /**
     * Create a preview blur engine.
     */
    public STBlurPreview(Context context, boolean detectFace, String modelPath) {
        Log.w(TAG, "STBlurPreview() - Native renderer not present");
    }

    /**
     * Switch the engine's debug logs.
     */
    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * Set an engine parameter; fails since there is no native renderer.
     */
    public int setParam(int type, float value) {
        return ResultCode.E_HANDLE.getValue();
    }

    /**
     * Initialize the render for the preview size; fails since there is no native renderer.
     */
    public int initRender(int width, int height) {
        Log.e(TAG, "initRender() - Native renderer not present");
        return ResultCode.E_HANDLE.getValue();
    }

    /**
     * Show the blur mask for debugging.
     */
    public void setDebugMask(boolean enabled) {
    }

    /**
     * Hand an NV21 preview frame to the engine.
     */
    public void onPreviewCallback(byte[] data, int width, int height, boolean isFrontCamera, int sensorOrientation) {
    }

    /**
     * Blur the input texture into the output texture; fails since there is no native renderer.
     */
    public int processTexture(int textureIn, int[] textureOut, boolean needMirror) {
        return ResultCode.E_HANDLE.getValue();
    }

    /**
     * Destroy the render.
     */
    public int destroyRender() {
        return ResultCode.OK.getValue();
    }

    /**
     * Destroy the engine.
     */
    public int destroy() {
        return ResultCode.OK.getValue();
    }
}
