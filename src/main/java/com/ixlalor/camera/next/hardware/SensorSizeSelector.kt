package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.util.MutableSize

/**
 * Interface of active sensor size selector.
 */
interface SensorSizeSelector<TCamera : Camera> : CameraWrapper<TCamera> {

    /**
     * Called when selecting active sensor size.
     */
    @AccessOnDependencyThread
    fun onSelectActiveSensorSize(selectedSize: MutableSize): OperationResult {
        // The default implementation leaves selectedSize unchanged and reports NONE.
        // Implementations that want a different size must override it and write into the mutable
        // size.
        return OperationResult.NONE
    }
}
