package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread

/**
 * Hardware wrapper interface for time-lapse video mode support.
 */
interface TimeLapseCamcorder : Camcorder {
    /**
     * Calculate allowable maximum recording duration.
     */
    @AccessOnDependencyThread
    override fun calculateMaxDuration() {
        // This override only forwards to the Camcorder default; it exists to pin the call to the
        // dependency thread for this interface.
        super.calculateMaxDuration()
    }

    /**
     * Prepare recording.
     * @param frameRate Frames per second.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun prepare(frameRate: Int): Boolean {
        // Forwards unchanged, so the result and any frame rate checks are those of the Camcorder
        // default.
        return super.prepare(frameRate)
    }
}
