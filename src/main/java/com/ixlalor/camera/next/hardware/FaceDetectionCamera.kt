package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.Feature

/**
 * Face detection camera.
 */
interface FaceDetectionCamera: SimpleFeatureCamera {
    /**
     * Information of detected face.
     * @property id Face ID.
     * @property bounds Bounds of face in normalized coordinate.
     */
    data class Face(val id: String, val bounds: NormalizedROI)

    /**
     * EMPTY_FACES is the default value of PROP_FACES and the fallback in the faces extension, so
     * callers get an empty list rather than null when no faces are reported.
     */
    companion object {
        // Invalid face ID
        const val INVALID_FACE_ID = "Invalid"

        // Empty list of faces
        val EMPTY_FACES: List<Face> = emptyList()

        /**
         * Feature for dumping detected faces.
         */
        val FEATURE_DUMP_FACES: Feature = Feature.create("Dump.FaceDetectionCamera.Faces")

        /**
         * Face detection result.
         */
        val PROP_FACES: PropertyKey<List<Face>> = PropertyKey("Faces", List::class.java as Class<List<Face>>, FaceDetectionCamera::class.java, EMPTY_FACES)
    }
}

/**
 * Face detection result.
 */
@ThreadSafe
@get:JvmName("getFaces")
val FaceDetectionCamera.faces: List<FaceDetectionCamera.Face> get() = this[FaceDetectionCamera.PROP_FACES] ?: FaceDetectionCamera.EMPTY_FACES
