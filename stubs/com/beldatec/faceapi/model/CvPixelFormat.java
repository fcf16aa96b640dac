// Stand-in for the SenseTime face SDK's pixel formats (com.beldatec.faceapi.model.CvPixelFormat),
// whose native library does not ship with the app.
package com.beldatec.faceapi.model;

/**
 * Pixel formats of image buffers handed to the face SDK.
 */
public enum CvPixelFormat {
    /**
     * YUV 4:2:0 with a full Y plane followed by interleaved V and U.
     */
    NV21(3),
    /**
     * Four bytes per pixel in B, G, R, A order.
     */
    BGRA8888(4),
    /**
     * Four bytes per pixel in R, G, B, A order.
     */
    RGBA8888(6);

    private final int value;

    CvPixelFormat(int value) {
        this.value = value;
    }

    /**
     * Get the numeric format the native calls use.
     */
    public int getValue() {
        return value;
    }
}
