/*
 * Two comparators order filter IDs. Names listed in FILTER_ORDERING come first, in list order, and
 * unlisted names follow, sorted by String.compareTo. Both share the same three-way logic and
 * differ only in which list they read: the photo mode's or the video mode's.
 */
package com.ixlalor.camera.capturemode

import java.util.Comparator

/**
 * Comparator to sort filter identifier names by given order.
 */
object FilterIdComparator : Comparator<String> {
    override fun compare(lhs: String, rhs: String): Int {
        val lIndex = PhotoCaptureMode.FILTER_ORDERING.indexOf(lhs)
        val rIndex = PhotoCaptureMode.FILTER_ORDERING.indexOf(rhs)
        var result: Int
        if (lIndex >= 0) {
            result = if (rIndex >= 0) {
                // Two listed names compare by position, so indexes 2 and 5 give -3 and lhs sorts
                // first; a listed name always sorts before an unlisted one.
                lIndex - rIndex
            } else {
                -1
            }
        } else if (rIndex >= 0) {
            result = 1
        } else {
            result = lhs.compareTo(rhs)
        }
        return result
    }
}

/**
 * Compare filter ID
 */
internal object FilterIdComparator2 : Comparator<String> {

    /**
     * Compare two filter IDs.
     */
    override fun compare(lhs: String, rhs: String): Int {
        val lPos = VideoCaptureMode.FILTER_ORDERING.indexOf(lhs);
        val rPos = VideoCaptureMode.FILTER_ORDERING.indexOf(rhs);
        if (lPos >= 0) {
            return if (rPos >= 0) lPos - rPos else -1;
        } else if (rPos >= 0) {
            return 1;
        } else {
            return lhs.compareTo(rhs);
        }
    }
}
