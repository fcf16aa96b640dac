/*
 * Supplies two comparators for ordering capture modes. DEFAULT_ASC places built-in modes first,
 * ordered by sortingIndex and then by ID_ASC. It places every other mode after them. ID_ASC orders
 * by id string and breaks ties with the hash code difference.
 */
package com.ixlalor.camera.capturemode

import java.util.Comparator

/**
 * Comparator of capture mode.
 */
class CaptureModeComparators {
    companion object {
        /**
         * Default (ascending) order comparator of capture mode.
         */
        val DEFAULT_ASC = Comparator<CaptureMode> { cm1, cm2 ->
            var delta = 0
            when (cm1) {
                is BuiltInCaptureMode -> when (cm2) {
                    is BuiltInCaptureMode -> {
                        // Indices 3 and 5 give -2, so the mode with index 3 sorts first.
                        delta = cm1.sortingIndex - cm2.sortingIndex
                        if (delta == 0)
                            delta = ID_ASC.compare(cm1, cm2)
                    }
                    else -> delta = -1
                }
                else -> when (cm2) {
                    is BuiltInCaptureMode -> delta = 1
                }
            }
            // Two modes that are not built-in compare as 0, which leaves their relative order to
            // the sort.
            delta
        }

        /**
         * Order comparator of capture mode by ID.
         */
        val ID_ASC = Comparator<CaptureMode> { cm1, cm2 ->
            var delta: Int
            delta = cm1.id.compareTo(cm2.id)
            if (delta == 0)
                // This separates distinct objects that share an id, unless their hash codes are
                // equal.
                delta = cm1.hashCode() - cm2.hashCode()
            delta
        }
    }
}
