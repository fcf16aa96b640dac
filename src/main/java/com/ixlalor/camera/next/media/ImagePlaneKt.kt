/*
 * Treats two planes as compatible when their pixel and row strides both match.
 */
@file:JvmName("ImagePlaneKt")

package com.ixlalor.camera.next.media

fun ImagePlane.isCompatibleWith(plane: ImagePlane): Boolean {
    return this.pixelStride == plane.pixelStride
            && this.rowStride == plane.rowStride
}
