// Stand-in for the SenseTime face SDK's native bindings (com.beldatec.faceapi.FaceLibrary); the
// native library behind them does not ship with the app. No handle can be created, every call on
// a handle reports E_HANDLE, and the licence check always refuses.
package com.beldatec.faceapi;

import android.util.Log;

import com.beldatec.faceapi.model.FaceAttrInfo;
import com.beldatec.faceapi.model.FaceInfo;
import com.beldatec.faceapi.model.ResultCode;

/**
 * Bindings of the face SDK's native library.
 */
public class FaceLibrary {

    private static final String TAG = "FaceLibrary";

    /**
     * Brightness formats of FaceBrightEvaluation.BrightEvaluationFormat.
     */
    private static final int BRIGHT_FORMAT_BGRA8888 = 1;
    private static final int BRIGHT_FORMAT_YUV = 2;
    private static final int BRIGHT_FORMAT_GRAY_YUV = 3;
    private static final int BRIGHT_FORMAT_GRAY_BGRA = 4;

    private FaceLibrary() {
    }

    /**
     * Initialize the licence from its content; always refused here.
     */
    public static int initLiscence(byte[] licenseBuffer) {
        Log.e(TAG, "initLiscence() - Licence refused");
        return ResultCode.E_INVALID_AUTH.getValue();
    }

    /**
     * Initialize the licence from a string; always refused here.
     */
    public static int initLiscenceStr(String license) {
        Log.e(TAG, "initLiscenceStr() - Licence refused");
        return ResultCode.E_INVALID_AUTH.getValue();
    }

    /**
     * Create an attribute handle; 0 since the native library is not present.
     */
    public static long cvFaceCreateAttribute(String modelPath) {
        Log.w(TAG, "cvFaceCreateAttribute() - Native library not present");
        return 0;
    }

    /**
     * Create a cluster handle; 0 since the native library is not present.
     */
    public static long cvFaceCreateCluster(String modelPath) {
        Log.w(TAG, "cvFaceCreateCluster() - Native library not present");
        return 0;
    }

    /**
     * Create a hackness (liveness) handle; 0 since the native library is not present.
     */
    public static long cvFaceCreateHackness(String modelPath) {
        Log.w(TAG, "cvFaceCreateHackness() - Native library not present");
        return 0;
    }

    /**
     * Create a verify handle; 0 since the native library is not present.
     */
    public static long cvFaceCreateVerify(String modelPath) {
        Log.w(TAG, "cvFaceCreateVerify() - Native library not present");
        return 0;
    }

    /**
     * Destroy an attribute handle.
     */
    public static void cvFaceDestroyAttribute(long handle) {
    }

    /**
     * Destroy a cluster handle.
     */
    public static void cvFaceDestroyCluster(long handle) {
    }

    /**
     * Destroy a hackness handle.
     */
    public static void cvFaceDestroyHackness(long handle) {
    }

    /**
     * Destroy a verify handle.
     */
    public static void cvFaceDestroyVerify(long handle) {
    }

    /**
     * Get face attributes from an int image; reports E_HANDLE.
     */
    public static FaceAttrInfo cvFaceAttributeInts(long handle, int[] image, int format, int width, int height, int stride, FaceInfo faceInfo, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
        return null;
    }

    /**
     * Get face attributes from a byte image; reports E_HANDLE.
     */
    public static FaceAttrInfo cvFaceAttributeBytes(long handle, byte[] image, int format, int width, int height, int stride, FaceInfo faceInfo, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
        return null;
    }

    /**
     * Cluster features into groups; reports E_HANDLE.
     */
    public static void cvFaceCluster(long handle, byte[][] features, int[] groups, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
    }

    /**
     * Find representative faces of a cluster; reports E_HANDLE.
     */
    public static void getRepresentative(long handle, int clusterIndex, int count, int[] results, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
    }

    /**
     * Compare two features; reports E_HANDLE.
     */
    public static float cvFaceCompareFeature(long handle, byte[] feature1, byte[] feature2, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
        return 0;
    }

    /**
     * Get the feature of a face in an int image; reports E_HANDLE.
     */
    public static byte[] cvFaceGetFeatureInts(long handle, int[] image, int format, int width, int height, int stride, FaceInfo faceInfo, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
        return null;
    }

    /**
     * Get the feature of a face in a byte image; reports E_HANDLE.
     */
    public static byte[] cvFaceGetFeatureBytes(long handle, byte[] image, int format, int width, int height, int stride, FaceInfo faceInfo, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
        return null;
    }

    /**
     * Get the hackness (spoof) score of a face; reports E_HANDLE.
     */
    public static float cvFaceHackness(long handle, byte[] image, int format, int width, int height, int stride, int orientation, FaceInfo faceInfo, int[] resultCode) {
        resultCode[0] = ResultCode.E_HANDLE.getValue();
        return 0;
    }

    /**
     * Mean brightness (0..255) of a region of an image, in the formats of
     * FaceBrightEvaluation.BrightEvaluationFormat: four-byte pixels, or the Y plane of YUV images,
     * at rowStride bytes per row. Returns 0 for an empty region.
     */
    public static int faceBrightEvaluate(byte[] image, int format, int width, int rowStride, int height, int heightStride,
                                         int left, int top, int regionWidth, int regionHeight) {
        int right = Math.min(left + regionWidth, width);
        int bottom = Math.min(top + regionHeight, height);
        long sum = 0;
        long count = 0;
        for (int y = Math.max(top, 0); y < bottom; y++) {
            for (int x = Math.max(left, 0); x < right; x++) {
                int luma;
                if (format == BRIGHT_FORMAT_YUV || format == BRIGHT_FORMAT_GRAY_YUV) {
                    luma = image[y * rowStride + x] & 0xff;
                } else {
                    int offset = y * rowStride + x * 4;
                    int c0 = image[offset] & 0xff;
                    int c1 = image[offset + 1] & 0xff;
                    int c2 = image[offset + 2] & 0xff;
                    boolean bgr = (format == BRIGHT_FORMAT_BGRA8888 || format == BRIGHT_FORMAT_GRAY_BGRA);
                    int r = bgr ? c2 : c0;
                    int b = bgr ? c0 : c2;
                    luma = (299 * r + 587 * c1 + 114 * b) / 1000;
                }
                sum += luma;
                count++;
            }
        }
        if (count == 0) {
            Log.w(TAG, "faceBrightEvaluate() - Empty region");
            return 0;
        }
        return (int) (sum / count);
    }
}
