package com.ixlalor.camera.next.media

import android.hardware.HardwareBuffer

/**
 * Abstract image implementation for wrapping another [Image] instance.
 */
abstract class AbstractImageWrapper(
        image: Image,
        planeBuildingAction: (Image) -> (List<ImagePlane>) = DEFAULT_PLANE_BUILDING_ACTION
): AbstractImage(image.format, image.width, image.height, image.timestamp, planeBuildingAction(image)), ImageWrapper {


    // Companion objects.
    companion object {
        // Default plane building action.
        val DEFAULT_PLANE_BUILDING_ACTION: (Image) -> (ArrayList<ImagePlane>) = { sourceImage ->
            val planes = if (sourceImage is ImageWrapper) sourceImage.rootImage.planes else sourceImage.planes
            ArrayList<ImagePlane>(planes.size).also {
                // Each plane is wrapped once more over the root's planes, so wrapping a wrapper
                // never nests plane wrappers more than one level deep.
                for (srcPlane in planes) {
                    it.add(ImagePlaneWrapper(srcPlane))
                }
            }
        }
    }


    /**
     * Get wrapped image.
     */
    override val wrappedImage = image


    /**
     * Get hardware buffer.
     */
    override val hardwareBuffer: HardwareBuffer?
        get() = this.rootImage.hardwareBuffer


    /**
     * Check whether this image is included in Java heap or not.
     */
    override val isIncludedInJavaHeap: Boolean
        get() = this.rootImage.isIncludedInJavaHeap


    /**
     * Check whether this image is internal capture image or not.
     */
    override val isNative: Boolean
        get() = this.rootImage.isNative


    /**
     * Release all source planes.
     */
    override fun onRelease(calledByGC: Boolean) {
        // Only the plane wrappers are released here; the wrapped image itself is never released by
        // this call.
        for (i in this.planes.indices) {
            (this.planes[i] as? ImagePlaneWrapper)?.release()
        }
    }


    /**
     * Get root of this image level by level.
     */
    override val rootImage: Image
        get() = (this.wrappedImage as? ImageWrapper)?.rootImage ?: this.wrappedImage
}
