package co.miveza.renderer.render;

import co.miveza.renderer.util.FaceFeatures;

/**
 * One detected face as the renderer warps it: per-vertex weights of each face part over the
 * distortion mesh, the face's landmarks, and the mask texture uploaded for drawing.
 */
public class FaceMask {
    /**
     * Weights of the face parts, one per mesh vertex.
     */
    public Channels channels;

    /**
     * Landmarks of the face, in mesh coordinates (-1..1).
     */
    public FaceFeatures.Landmarks landmarks;

    /**
     * The mask texture of this face; released with the renderer.
     */
    public Texture2 texture;

    /**
     * Per-vertex weights (0..255) of each face part, indexed like the mesh vertices.
     */
    public static class Channels {
        /**
         * Mouth weights.
         */
        public int[] mouth;

        /**
         * Nose weights.
         */
        public int[] nose;

        /**
         * Left eye weights.
         */
        public int[] leftEye;

        /**
         * Right eye weights.
         */
        public int[] rightEye;

        /**
         * Chin weights.
         */
        public int[] chin;

        /**
         * Forehead weights.
         */
        public int[] forehead;
    }
}
