package com.ixlalor.camera.ui

import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.opticalZoomRange
import com.ixlalor.camera.next.hardware.zoomRange

/**
 * Basic implementation of zoom adapter.
 */
class SimpleZoomAdapter : DefaultZoomAdapter {


    /**
     * Initialize new SimpleZoomAdapter instance.
     * @param zoomCamera [ZoomCamera] which camera FOV ratio is different to current camera.
     * @param requestedZoomRange Requested zoom range, otherwise [ZoomCamera.getZoomRange] will be used.
     * @param requestedOpticalZoomRange Requested optical zoom range, otherwise [ZoomCamera.getOpticalZoomRange] will be used.
     */
    constructor(zoomCamera: ZoomCamera, requestedZoomRange: Range<Float> = zoomCamera.zoomRange, requestedOpticalZoomRange: Range<Float> = zoomCamera.opticalZoomRange, fovRatio: Float = 1.0f) : super(zoomCamera, requestedZoomRange, requestedOpticalZoomRange) {
        // fovRatio scales between this adapter's zoom and the camera's zoom; it defaults to 1,
        // giving an identity mapping.
        this.fovRatio = fovRatio
    }


    // Private fields.
    private var fovRatio = 1.0f;


    // Get requested optical zoom range.
    @AccessOnDependencyThread
    override val opticalZoomRange: Range<Float> get() { return this.requestedOpticalZoomRange }

    // Get requested zoom range.
    @ThreadSafe
    override val zoomRange: Range<Float> get() { return this.requestedZoomRange }

    // Convert zoom ratio from camera.
    @AccessOnDependencyThread
    override fun onConvertZoomFromCamera(zoom: Float): Float {
        // linear mapping
        return zoom / this.fovRatio
    }

    // Convert zoom ratio to camera.
    @AccessOnDependencyThread
    override fun onConvertZoomToCamera(zoom: Float): Float {
        // linear mapping, clamped to camera zoom range
        return if (zoom * this.fovRatio > this.zoomCamera.zoomRange.upper)
            // Clamped to the camera's own range rather than the requested range; e.g. zoom 5 with
            // fovRatio 2 and camera upper 8 gives 8, not 10.
            this.zoomCamera.zoomRange.upper
        else if (zoom * this.fovRatio < this.zoomCamera.zoomRange.lower)
            // Below the camera's lower bound the result is pinned there, so converting back may
            // not return the original zoom.
            this.zoomCamera.zoomRange.lower
        else
            zoom * this.fovRatio
    }
}
