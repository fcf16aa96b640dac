@file:JvmName("QuickSnapshotCameraKt")

package com.ixlalor.camera.next.hardware

import android.graphics.PointF
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Rotation

/**
 * Get or set camera frame size for quick snapshot.
 */
@AccessOnDependencyThread
var QuickSnapshotCamera.frameSize: Size?
    get() = get(QuickSnapshotCamera.PROP_FRAME_SIZE)
    set(value) { set(QuickSnapshotCamera.PROP_FRAME_SIZE, value) }

/**
 * Get or set target rotation of frame.
 */
@AccessOnDependencyThread
var QuickSnapshotCamera.rotation: Rotation
    get() = this[QuickSnapshotCamera.PROP_ROTATION]
    set(value) { set(QuickSnapshotCamera.PROP_ROTATION, value) }

/**
 * Get or set normalized coordinate of quick snapshot touched position.
 */
@AccessOnDependencyThread
var QuickSnapshotCamera.targetCoordinate: PointF
    get() = this[QuickSnapshotCamera.PROP_TARGET_COORDINATE]
    set(value) { set(QuickSnapshotCamera.PROP_TARGET_COORDINATE, value) }
