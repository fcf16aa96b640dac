/*
 * Bridges Java to a native scene-recognition engine loaded from the "scene" library. Callers take
 * the one shared instance from getInstance, create an engine handle with a createHandle overload,
 * pass that handle to detectImage or detectVideo, and free it with releaseHandle. The handle is an
 * opaque long that the native side owns. Static tables map six label names to region ids and to
 * size fractions. result2String turns a NativeResult into a pipe-separated line of confident label
 * names.
 */
package com.ixlalor.sencerecognizedsdk;

import android.graphics.Bitmap;
import android.util.ArrayMap;

import com.megvii.sencerecognizedsdk.MGSCResult;

import java.util.Map;

public class Lite {
    public static final String TAG = "Lite";
    public static final boolean DEBUG = false;

    public static final int GPU_TYPE = 0;
    public static final int NPU_TYPE = 1;
    public static final int DSP_TYPE = 2;
    public static final int CPU_TYPE = 3;
    public static final String CPU = "custom";
    public static final String SNPE = "snpe";
    public static final String DSP = "dsp";

    /**
     * Log level codes rise from DEBUG at 0 through INFO, WARN and ERROR to DISABLE at 4.
     */
    public static class LogLevel {
        public static final int INFO = 1;
        public static final int DEBUG = 0;
        public static final int WARN = 2;
        public static final int ERROR = 3;
        public static final int DISABLE = 4;
    }

    public static final int MGSC_ABILITY_CAMERA_REALTIME = 0;
    public static final int MGSC_ABILITY_IMAGE_DETECTION = 1;

    public static final int MGSC_IMAGE_ROTATION_0 = 0;
    public static final int MGSC_IMAGE_ROTATION_90 = 1;
    public static final int MGSC_IMAGE_ROTATION_180 = 2;
    public static final int MGSC_IMAGE_ROTATION_270 = 3;

    public static final int MGSC_IMAGE_TYPE_RGBA = 0;
    public static final int MGSC_IMAGE_TYPE_RGB = 1;
    public static final int MGSC_IMAGE_TYPE_BGR = 2;
    public static final int MGSC_IMAGE_TYPE_YUVNV21 = 3;
    public static final int MGSC_IMAGE_TYPE_YUVNV12 = 4;

    /**
     * Per-label fractions from 0.2 to 0.4, keyed by the same six names as s_mapIndex.
     */
    public static final Map<String, Float> s_mapSizeCheck = new ArrayMap<String, Float>(8);
    /**
     * Each value is an id for which OPMGSCTypes.getDetectLabel returns the key itself: cat maps to
     * 4, which is index 4 of DETECTLABELS, and food maps to 1004, which is index 3 of
     * OPDETECTLABELS.
     */
    public static final Map<String, Integer> s_mapIndex = new ArrayMap<String, Integer>(8);
    public static final Map<String, Float> s_mapMergeArea = new ArrayMap<String, Float>(8);

    static {
        // Loading the library in the static block makes it available before any native method of
        // the class can run.
        System.loadLibrary("scene");
        s_mapSizeCheck.put("building", 0.3f);
        s_mapSizeCheck.put("plants", 0.4f);
        s_mapSizeCheck.put("food", 0.3f);
        s_mapSizeCheck.put("dog", 0.2f);
        s_mapSizeCheck.put("cat", 0.2f);
        s_mapSizeCheck.put("infant", 0.2f);

        s_mapIndex.put("food", OPMGSCTypes.MGSC_REGION_TYPE_GOURMET_SCENE);
        s_mapIndex.put("building", 2);
        s_mapIndex.put("plants", 6);
        s_mapIndex.put("dog", 5);
        s_mapIndex.put("cat", 4);
        s_mapIndex.put("infant", OPMGSCTypes.MGSC_REGION_TYPE_INFANT_SCENE);
    }

    public native String[] getLabels();

    public native long createHandle(int ability, int inputType, int maxProcWidth, int maxProcHeight,
                                    byte[] lspModel, byte[] cloudModel, String typeDetectLabelFile,
                                    String labelsYaml, int deviceType);

    /**
     * Create an engine from a single model, the binding the Face++ scene detection
     * (FppSceneDetectionCameraImpl) uses.
     */
    public native long createHandle(int ability, int inputType, int maxProcWidth, int maxProcHeight,
                                    byte[] model, String cacheDir, String labelsYaml, int logLevel);

    public native NativeResult detectImage(long lHandle, Bitmap image);

    public native NativeResult detectVideo(long lHandle, int nImageFormat, int nWidth, int nHeight,
                                           int nPixelStride, int nRotateType, byte[] imgData);

    public native long releaseHandle(long handle);

    public native int[] getVersion();

    public native void setDumpInput();

    public native void setModel(boolean enableLspModel, boolean enableCloudModel);

    public native void setRuntime(int processType, int coreNum);

    /**
     * Hand supplementary data to the engine, e.g. the focus distance of the frames.
     */
    public native void setSupplementaryData(float value, boolean enable);

    public native int nativeBlendImage(Bitmap Image, byte[] mask);

    /**
     * Works out the row stride in bytes from the format: RGBA uses four bytes per pixel and RGB or
     * BGR use three, so a 1920-wide RGBA frame gets 7680. The YUV formats and unknown codes keep
     * the width itself, and the call then goes to the native overload.
     */
    public NativeResult detectVideo(long lHandle, int nImageFormat, int w, int h, int rotateType, byte[] imgData) {
        int stride = w;
        switch (nImageFormat) {
            case MGSC_IMAGE_TYPE_RGBA: {
                stride = stride * 4;
                break;
            }
            case MGSC_IMAGE_TYPE_RGB:
            case MGSC_IMAGE_TYPE_BGR:
                stride = stride * 3;
                break;
            default:
                break;
        }
        return detectVideo(lHandle, nImageFormat, w, h, stride, rotateType, imgData);
    }

    private static Lite mInstance = null;
    private Lite() {}
    /**
     * Double-checked locking creates the instance once; the inner null test stops a thread that
     * waited on the lock from building a second one.
     */
    public static Lite getInstance() {
        if (null == mInstance) {
            synchronized (Lite.class) {
                if (null == mInstance) {
                    mInstance = new Lite();
                }
            }
        }

        return mInstance;
    }

    /**
     * Appends each result name whose prop is strictly above 0.5, each followed by '|', then a
     * newline; if none qualify or result is null, it writes "other|" instead. For results cat at
     * 0.8 and dog at 0.5, the builder gets "cat|" plus a newline and the method returns true.
     */
    public static boolean result2String(NativeResult result, StringBuilder builder) {
        boolean b = false;
        if (null != result) {
            for (MGSCResult res : result.results) {
                if (res.prop > 0.5f) {
                    builder.append(res.name);
                    builder.append('|');
                    b = true;
                }
            }
        }

        if (!b) {
            builder.append("other|");
        }

        builder.append('\n');
        return b;
    }

    /**
     * Returns the same object it was given, including null, without changing it.
     */
    public static NativeResult postProcess(NativeResult result) {
        if (null == result) {
            return null;
        }

        return result;
    }
}
