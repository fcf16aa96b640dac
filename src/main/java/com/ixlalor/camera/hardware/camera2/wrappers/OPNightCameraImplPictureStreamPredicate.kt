/*
 * Stateless singleton filter that accepts an OutputStreamInfo only when its isPicture flag is
 * true.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo

import java.util.function.Predicate

internal object OPNightCameraImplPictureStreamPredicate : Predicate<OutputStreamInfo> {
    override fun test(it: OutputStreamInfo): Boolean {
        return it.isPicture
    }
}
