package com.ixlalor.camera.hardware.camera2.wrappers

import android.util.Size

import java.util.function.Predicate

/**
 * Size is classed as tall by height alone; width is ignored.
 */
private val TallVideoSizePredicate: Predicate<Size> = Predicate {
    it.height >= 1644
}
