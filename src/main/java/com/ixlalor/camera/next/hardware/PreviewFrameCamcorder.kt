/*
 * Narrows Camcorder's thread contract; both overrides just call the inherited implementations,
 * adding only the dependency-thread annotation.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread

interface PreviewFrameCamcorder : Camcorder {
    @AccessOnDependencyThread
    override fun calculateMaxDuration() = super.calculateMaxDuration()

    @AccessOnDependencyThread
    override fun prepare(mode: Int) = super.prepare(mode)
}
