package com.ixlalor.camera.capturemode

import com.ixlalor.util.Feature

/**
 * Builds the set of packages which should not use multiple lenses in service mode.
 */
internal object PackagesNotUsingMultiLensesForServiceMode : () -> HashSet<String> {

    override fun invoke(): HashSet<String> {
        val set = HashSet<String>();
        // A missing feature string gives an empty set.
        val data = VideoCaptureMode.FEATURE_PACKAGES_NOT_USING_MULTI_LENSES_IN_SERVICE_MODE.getString();
        if (data != null) {
            // Entries are split on ';' and not trimmed, so an empty entry such as one from a
            // trailing ';' is added as is.
            for (pkgName in data.split(";")) {
                set.add(pkgName);
            }
        }
        return set;
    }
}
