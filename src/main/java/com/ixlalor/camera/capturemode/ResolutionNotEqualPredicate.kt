/*
 * Predicate that accepts any resolution other than the fixed one, compared through equals.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.resolution.Resolution

import java.util.function.Predicate

internal class ResolutionNotEqualPredicate(private val fixedResolution: Resolution) : Predicate<Resolution> {

    override fun test(it: Resolution): Boolean {
        return it != fixedResolution;
    }
}
