/*
 * Restates Camcorder's calculateMaxDuration and prepare, delegating to the inherited
 * implementations while marking both for dependency-thread access.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread

interface NightCamcorder : Camcorder {

    @AccessOnDependencyThread
    override fun calculateMaxDuration() = super.calculateMaxDuration()

    @AccessOnDependencyThread
    override fun prepare(quality: Int) = super.prepare(quality)
}
