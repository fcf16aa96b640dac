package com.ixlalor.camera.next.hardware

import android.graphics.PointF
import android.graphics.Rect
import android.util.Size
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Rotation
import com.ixlalor.util.Feature

/**
 * Camera for quick snapshot.
 */
interface QuickSnapshotCamera : SimpleFeatureCamera {

    /**
     * PROP_FRAME_SIZE has a null default, so frameSize reads null until a size is set.
     * PROP_TARGET_COORDINATE defaults to (-1, -1), which stands for "not tracking".
     */
    companion object {
        /**
         * Feature ID to dump debug log during quick snapshot processing.
         */
        val FEATURE_DUMP_DEBUG_LOG = Feature.create("Dump.QuickSnapshot.DebugLog")

        /**
         * Feature ID to dump frames during quick snapshot processing.
         */
        val FEATURE_DUMP_FRAME = Feature.create("Dump.QuickSnapshot.Frame")

        /**
         * Feature ID to check whether quick snapshot feature is enabled or not.
         */
        val FEATURE_IS_ENABLED = Feature.create("QuickSnapshot.IsEnabled")

        /**
         * Property to get/set face ROIs as [NormalizedROI] list.
         */
        val PROP_FACES: PropertyKey<List<NormalizedROI>> = PropertyKey("faces", List::class.java as Class<List<NormalizedROI>>, QuickSnapshotCamera::class.java, emptyList<NormalizedROI>())

        /**
         * Camera frame size for quick snapshot.
         */
        val PROP_FRAME_SIZE: PropertyKey<Size> = PropertyKey("frameSize", Size::class.java, QuickSnapshotCamera::class.java, 1, null)

        /**
         * Readable/writable property to get/set object ROI list for tracking.
         */
        val PROP_OBJECT_ROIS: PropertyKey<List<Rect>> = PropertyKey("objectRois", List::class.java as Class<List<Rect>>, QuickSnapshotCamera::class.java, ArrayList<Rect>())

        /**
         * Readable/writable property to get/set target rotation of frame.
         */
        val PROP_ROTATION: PropertyKey<Rotation> = PropertyKey("rotation", Rotation::class.java, QuickSnapshotCamera::class.java, 2, Rotation.PORTRAIT)

        /**
         * Readable/writable property to get/set normalized coordinates of tracking
         * position. Both X and Y are -1 if tracking is not performing.
         */
        val PROP_TARGET_COORDINATE: PropertyKey<PointF> = PropertyKey("targetCoordinate", PointF::class.java, QuickSnapshotCamera::class.java, 2, PointF(-1f, -1f))
    }
}
