/*
 * Sorts pet-detector face boxes by area for use with sorting calls.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.quicksnapshotlib.PetDetector

import java.util.Comparator

// Orders faces by area, largest first.
private object FaceAreaComparator : Comparator<PetDetector.FaceData> {
    override fun compare(lhs: PetDetector.FaceData, rhs: PetDetector.FaceData): Int {
        // A 2x10 lhs and a 5x6 rhs give 30 minus 20, so 10, and rhs sorts first.
        return (rhs.right - rhs.left) * (rhs.bottom - rhs.top) - (lhs.right - lhs.left) * (lhs.bottom - lhs.top)
    }
}
