// Stand-in for the ANC human segmentation bokeh SDK (com.anc.humansdk.HumanEffectBokehApi), whose
// native library does not ship with the app. Without it no frame is processed.
package com.anc.humansdk;

import android.util.Log;

/**
 * Renders a bokeh effect around people in preview textures.
 */
public class HumanEffectBokehApi {

    private static final String TAG = "HumanEffectBokehApi";

    /**
     * Result: the native engine is not present.
     */
    public static final int RESULT_NOT_AVAILABLE = -1;

    private static final HumanEffectBokehApi INSTANCE = new HumanEffectBokehApi();

    private HumanEffectBokehApi() {
    }

    /**
     * Get the engine.
     */
    public static HumanEffectBokehApi getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize the engine from a model buffer.
     */
    public int initByBuff(byte[] model, String cachePath, boolean useGpu) {
        Log.w(TAG, "initByBuff() - Native engine not present");
        return RESULT_NOT_AVAILABLE;
    }

    /**
     * Render the effect from the input texture into the output texture; fails without the native
     * engine.
     */
    public int process(int textureIn, int textureOut, int textureMask, float[] facePoints, float[] faceRects, float blurLevel,
                       int orientation, int mode, float focusX, float focusY, int width, int height) {
        return RESULT_NOT_AVAILABLE;
    }

    /**
     * Release the engine.
     */
    public void release() {
    }
}
