package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.next.hardware.Camera

/**
 * Decision for internal capture.
 */
open class OPInternalCaptureDecision(previewParams: Camera.PreviewParams) {

    /**
     * One shared empty array serves as the default, so the list is meant to be replaced, not
     * written in place.
     */
    companion object {
        /** Empty value of [exposureCompensationList]. */
        val EMPTY_EXPOSURE_COMPENSATION = emptyIntArray()
    }


    /** [Camera.PreviewParams] that will be applied for camera session. */
    val previewParams: Camera.PreviewParams

    /** Estimated exposure time for all frames of this capture. */
    @Volatile
    var estimatedTotalExposureTime = 0L

    /** List containing target exposure compensation of each frame. */
    @Volatile
    var exposureCompensationList: IntArray = EMPTY_EXPOSURE_COMPENSATION

    /** Whether ZSL enabled for internal capture or not. */
    @Volatile
    var isZslRequired = false

    /** Target frame count for this capture. */
    @Volatile
    var targetFrameCount = 1


    /**
     * Initialize new OPInternalCaptureDecision instance.
     */
    init {
        this.previewParams = previewParams
    }
}
