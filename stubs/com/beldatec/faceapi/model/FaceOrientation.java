// Stand-in for the SenseTime face SDK's face orientations (com.beldatec.faceapi.model.FaceOrientation),
// whose native library does not ship with the app.
package com.beldatec.faceapi.model;

/**
 * Direction of a face in an image. The values are bit flags: log2(value) * 90 is the clockwise
 * rotation of the face in degrees (UP 0, LEFT 90, DOWN 180, RIGHT 270).
 */
public enum FaceOrientation {
    /**
     * Orientation is not known.
     */
    UNKNOWN(0),
    /**
     * Face upright.
     */
    UP(1),
    /**
     * Face rotated by 90 degrees.
     */
    LEFT(2),
    /**
     * Face upside down.
     */
    DOWN(4),
    /**
     * Face rotated by 270 degrees.
     */
    RIGHT(8);

    private final int value;

    FaceOrientation(int value) {
        this.value = value;
    }

    /**
     * Get the numeric orientation the native calls use.
     */
    public int getValue() {
        return value;
    }
}
