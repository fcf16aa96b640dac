// Stand-in for the SenseTime face SDK's detector configuration (com.beldatec.faceapi.model.FaceConfig),
// whose native library does not ship with the app.
package com.beldatec.faceapi.model;

/**
 * Configuration values for the face detector.
 */
public class FaceConfig {

    /**
     * How the detector resizes an image before detecting.
     */
    public enum FaceImageResize {
        /**
         * The detector's default resizing.
         */
        DEFAULT_CONFIG
    }
}
