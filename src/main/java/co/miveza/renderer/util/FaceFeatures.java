package co.miveza.renderer.util;

/**
 * Face features the face warp reads.
 */
public class FaceFeatures {
    /**
     * Landmarks of one face in mesh coordinates (-1..1); each point is an x and y pair.
     */
    public static class Landmarks {
        /**
         * Cosine and sine of the face's roll angle.
         */
        public float[] rotation = {1, 0};

        /**
         * Centre of the left eye.
         */
        public float[] leftEyeCenter = {0, 0};

        /**
         * Centre of the right eye.
         */
        public float[] rightEyeCenter = {0, 0};

        /**
         * Centre of the face.
         */
        public float[] faceCenter = {0, 0};

        /**
         * Centre of the mouth.
         */
        public float[] mouthCenter = {0, 0};

        /**
         * Centre of the nose.
         */
        public float[] noseCenter = {0, 0};

        /**
         * The two smile-line points, left and right of the mouth.
         */
        public float[][] smileLines = {{0, 0}, {0, 0}};
    }
}
