/*
 * Declares the Java side of a native recognition library. Loading the class loads "native-lib",
 * createHandle returns a long handle that detectImage and releaseHandle take back, and the int
 * constants, grouped by prefix, name the codes the native calls use.
 */
package com.megvii.sencerecognizedsdk;

public class Lite {

    static {
        // Runs once when the class is initialized; if the library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError, class initialization fails and none of
        // the native methods can be called.
        System.loadLibrary("native-lib");
    }

    public static final int MGSC_ABILITY_CAMERA_REALTIME = 0;
    public static final int MGSC_ABILITY_IMAGE_DETECTION = 1;

    public static final int MGSC_DEVICE_TYPE_CPU = 0;
    public static final int MGSC_DEVICE_TYPE_GPU = 1;

    public static final String SNPE = "snpe";
    public static final String CUSTOM = "custom";
    public static final String DSP = "dsp";

    /**
     * Levels rise from DEBUG at 0 to DISABLE at 4.
     */
    public static class LogLevel {
        public static final int DEBUG = 0;
        public static final int INFO = 1;
        public static final int WARN = 2;
        public static final int ERROR = 3;
        public static final int DISABLE = 4;
    }

    /**
     * These are indices 0 to 3 in 90-degree steps, not degree counts.
     */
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
     * The returned long is what detectImage and releaseHandle accept as their handle argument.
     */
    public native long createHandle(boolean enableNetwork,
                                    int logLevel,
                                    int ability,
                                    int deviceType,
                                    int deviceId,
                                    byte[] licenseValue,
                                    String acceleratedType,
                                    int threadsNum);

    public native long releaseHandle(long handle);

    public native MGSCResult[] detectImage(long handle,
                                  int width,
                                  int height,
                                  int imageType,
                                  int rotateDegree,
                                  byte[] imageData);

    public native int[] getVersion();

}
