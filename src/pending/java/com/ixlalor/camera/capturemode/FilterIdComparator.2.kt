package com.ixlalor.camera.capturemode

import java.util.Comparator

/**
 * Compare filter ID
 */
internal object FilterIdComparator : Comparator<String> {

    /**
     * Compare two filter IDs.
     */
    override fun compare(lhs: String, rhs: String): Int {
        // indexOf gives -1 for IDs not listed in FILTER_ORDERING.
        val lPos = VideoCaptureMode.FILTER_ORDERING.indexOf(lhs);
        val rPos = VideoCaptureMode.FILTER_ORDERING.indexOf(rhs);
        // Listed IDs sort before unlisted ones and keep list order, e.g. positions 2 and 0 give 2,
        // so the second ID comes first.
        if (lPos >= 0) {
            return if (rPos >= 0) lPos - rPos else -1;
        } else if (rPos >= 0) {
            return 1;
        } else {
            // Two unlisted IDs fall back to plain string order.
            return lhs.compareTo(rhs);
        }
    }
}
