package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.next.hardware.Camera

/**
 * OnePlus internal capture information.
 */
open class OPInternalCaptureInfo(params: Camera.CaptureParams, captureDecision: OPInternalCaptureDecision?) : Camera.InternalCaptureInfo(params) {

    companion object {
        /** Empty value of [exposureCompensationList]. */
        val EMPTY_EXPOSURE_COMPENSATION = emptyIntArray()

        /** Logging tag. */
        private const val TAG = "OPInternalCaptureInfo"
    }


    /** Estimated exposure time for all frames of this capture. */
    @Volatile
    var estimatedTotalExposureTime: Long = 0L

    /** List containing target exposure compensation of each frame. */
    @Volatile
    var exposureCompensationList: IntArray = EMPTY_EXPOSURE_COMPENSATION

    /** Whether ZSL enabled for internal capture or not. */
    @Volatile
    var isZslRequired = false

    /** Target frame count for this capture. */
    @Volatile
    var targetFrameCount: Int = 1


    /**
     * Initialize new OPInternalCaptureInfo instance.
     */
    init {
        // update information
        if (captureDecision != null) {
            this.estimatedTotalExposureTime = captureDecision.estimatedTotalExposureTime
            this.exposureCompensationList = captureDecision.exposureCompensationList
            this.isZslRequired = captureDecision.isZslRequired
            this.targetFrameCount = captureDecision.targetFrameCount
        }
    }


    /**
     * Get exposure compensation value at given index.
     */
    fun exposureCompensationAt(index: Int, defaultValue: Int = 0): Int {
        // A local copy keeps the bounds check and the read on the same array even if another
        // thread replaces the field.
        val exposureCompensationList = this.exposureCompensationList
        return if (index >= 0 && index < exposureCompensationList.size)
            exposureCompensationList[index]
        else {
            // With an empty list the logged max is -1, and every index returns defaultValue.
            Log.w(TAG, "exposureCompensationAt() - Index out of range: $index, max: ${exposureCompensationList.size - 1}")
            defaultValue
        }
    }
}
