/*
 * Copies an RGBA preview frame from a RenderScript allocation into plane 0 of a native image. It
 * is called with the source address, opens the destination buffer through nativeAccess and removes
 * the padding at the end of each row.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.renderscript.Allocation

import com.ixlalor.camera.next.loadNativeLibraries
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.removeRowPadding
import com.ixlalor.util.nativeAccess

/**
 * Preview frame copying runnable
 */
internal class PreviewFrameCopier(val image: AnonymousNativeImage, val allocation: Allocation, val width: Int, val height: Int) : (Long) -> Unit {
    /**
     * Remove row padding
     */
    private inner class RemoveRowPaddingAction(val srcRgba: Long) : (Long) -> Unit {
        override fun invoke(destRgba: Long) {
            if(!loadNativeLibraries())
                throw RuntimeException("Fail to load native library")
            // Source rows lie allocation.stride bytes apart, while the destination keeps rows of
            // width times 4 bytes with no gap.
            removeRowPadding(srcRgba, destRgba, width, height, 4 /* RGBA */, allocation.stride.toInt())
        }
    }

    /**
     * Do copying
     */
    override fun invoke(rgba: Long) {
        image.planes[0].buffer.nativeAccess(false, RemoveRowPaddingAction(rgba))
    }
}
