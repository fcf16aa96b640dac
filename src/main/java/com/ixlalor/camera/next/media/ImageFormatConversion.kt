package com.ixlalor.camera.next.media

import com.ixlalor.base.Log
import com.ixlalor.camera.next.loadNativeLibraries

/**
 * Image format conversion.
 */
class ImageFormatConversion {

    companion object {

        // Private constants.
        private const val TAG = "ImageFormatConversion"


        /**
         * Convert multi-planar YUV data to NV21.
         * @param width Image width. (multiple of 2)
         * @param height Image height. (multiple of 2)
         * @param yPlane Pointer to plane Y.
         * @param yPixelStride Pixel stride of Y channel.
         * @param yRowStride Row stride of Y channel. (>= width)
         * @param uPlane Pointer to plane U.
         * @param uPixelStride Pixel stride of U channel.
         * @param uRowStride Row stride of U channel. (>= width/2)
         * @param vPlane Pointer to plane V.
         * @param vPixelStride Pixel stride of V channel.
         * @param vRowStride Row stride of V channel. (>= width/2)
         * @param result Pointer to NV21 result buffer.
         * @return True if conversion is successful, otherwise false.
         */
        @JvmStatic
        fun multiPlaneYuvToNV21(width: Int, height: Int, yPlane: Long, yPixelStride: Int, yRowStride: Int, uPlane: Long, uPixelStride: Int, uRowStride: Int, vPlane: Long, vPixelStride: Int, vRowStride: Int, result: Long): Boolean {
            // load native libraries
            if (!loadNativeLibraries())
                // Without the native libraries the external methods cannot be called, so this
                // reports failure instead of throwing.
                return false

            // check arguments
            if (yPlane == 0L || uPlane == 0L || vPlane == 0L || result == 0L) {
                Log.e(TAG, "multiPlaneYuvToNV21() - No input or output buffer")
                return false
            }
            // The size must be positive and even in both dimensions, because U and V are read at
            // half resolution, e.g. 640x480 gives 320-wide chroma rows.
            if (width <= 0 || height <= 0 || width and 1 != 0 || height and 1 != 0) {
                Log.e(TAG, "multiPlaneYuvToNV21() - Invalid size: $width x $height")
                return false
            }
            // A pixel stride below 1 would make neighbouring samples overlap or go backwards.
            if (yPixelStride < 1 || uPixelStride < 1 || vPixelStride < 1) {
                Log.e(TAG, "multiPlaneYuvToNV21() - Invalid input pixel stride: $yPixelStride, $uPixelStride, $vPixelStride")
                return false
            }
            val halfWidth = width / 2
            // The rows must be at least as wide as the samples they hold; the check compares
            // against width and half width only, not against width times pixel stride.
            if (yRowStride < width || uRowStride < halfWidth || vRowStride < halfWidth) {
                Log.e(TAG, "multiPlaneYuvToNV21() - Invalid input row stride: $yRowStride, $uRowStride, $vRowStride")
                return false
            }

            // call native method
            nativeMultiPlaneYuvToNV21(width, height, yPlane, yPixelStride, yRowStride, uPlane, uPixelStride, uRowStride, vPlane, vPixelStride, vRowStride, result)
            return true
        }


        /**
         * Convert multi-planar YUV data to RGBA.
         * @param width Image width. (multiple of 2)
         * @param height Image height. (multiple of 2)
         * @param yPlane Pointer to plane Y.
         * @param yPixelStride Pixel stride of Y channel.
         * @param yRowStride Row stride of Y channel. (>= width)
         * @param uPlane Pointer to plane U.
         * @param uPixelStride Pixel stride of U channel.
         * @param uRowStride Row stride of U channel. (>= width/2)
         * @param vPlane Pointer to plane V.
         * @param vPixelStride Pixel stride of V channel.
         * @param vRowStride Row stride of V channel. (>= width/2)
         * @param result Pointer to RGBA result buffer.
         * @return True if conversion is successful, otherwise false.
         */
        @JvmStatic
        fun multiPlaneYuvToRgba(width: Int, height: Int, yPlane: Long, yPixelStride: Int, yRowStride: Int, uPlane: Long, uPixelStride: Int, uRowStride: Int, vPlane: Long, vPixelStride: Int, vRowStride: Int, result: Long): Boolean {
            // load native libraries
            if (!loadNativeLibraries())
                // The same guards as the NV21 conversion apply here, so invalid input returns
                // false before any native code runs.
                return false

            // check arguments
            if (yPlane == 0L || uPlane == 0L || vPlane == 0L || result == 0L) {
                Log.e(TAG, "multiPlaneYuvToRgba() - No input or output buffer")
                return false
            }
            // Chroma is subsampled by 2 in each direction, so odd sizes are rejected.
            if (width <= 0 || height <= 0 || width and 1 != 0 || height and 1 != 0) {
                Log.e(TAG, "multiPlaneYuvToRgba() - Invalid size: $width x $height")
                return false
            }
            if (yPixelStride < 1 || uPixelStride < 1 || vPixelStride < 1) {
                Log.e(TAG, "multiPlaneYuvToRgba() - Invalid input pixel stride: $yPixelStride, $uPixelStride, $vPixelStride")
                return false
            }
            val halfWidth = width / 2
            // U and V rows need only width/2 bytes; 640 wide allows chroma row strides of 320 or
            // more.
            if (yRowStride < width || uRowStride < halfWidth || vRowStride < halfWidth) {
                Log.e(TAG, "multiPlaneYuvToRgba() - Invalid input row stride: $yRowStride, $uRowStride, $vRowStride")
                return false
            }

            // call native method
            nativeMultiPlaneYuvToRgba(width, height, yPlane, yPixelStride, yRowStride, uPlane, uPixelStride, uRowStride, vPlane, vPixelStride, vRowStride, result)
            return true
        }


        /**
         * Convert RGBA data to NV21.
         * @param width Image width. (multiple of 2)
         * @param height Image height. (multiple of 2)
         * @param rgba Pointer to RGBA data.
         * @param rowStride Row stride of RGBA. (>= 1)
         * @param result Pointer to NV21 result buffer.
         * @return True if conversion is successful, otherwise false.
         */
        @JvmStatic
        fun rgbaToNV21(width: Int, height: Int, rgba: Long, rowStride: Int, result: Long): Boolean {
            // load native libraries
            if (!loadNativeLibraries())
                return false

            // check arguments
            if (rgba == 0L || result == 0L) {
                Log.e(TAG, "rgbaToNV21() - No input or output buffer")
                return false
            }
            if (width <= 0 || height <= 0 || width and 1 != 0 || height and 1 != 0) {
                Log.e(TAG, "rgbaToNV21() - Invalid size: $width x $height")
                return false
            }
            // Only a positive row stride is required here; it is not compared with width*4.
            if (rowStride < 1) {
                Log.e(TAG, "rgbaToNV21() - Invalid input row stride: $rowStride")
                return false
            }

            // call native method
            nativeRgbaToNV21(width, height, rgba, rowStride, result)
            return true
        }


        // Native methods.
        @JvmStatic
        private external fun nativeMultiPlaneYuvToNV21(width: Int, height: Int, yPlane: Long, yPixelStride: Int, yRowStride: Int, uPlane: Long, uPixelStride: Int, uRowStride: Int, vPlane: Long, vPixelStride: Int, vRowStride: Int, result: Long)
        @JvmStatic
        private external fun nativeMultiPlaneYuvToRgba(width: Int, height: Int, yPlane: Long, yPixelStride: Int, yRowStride: Int, uPlane: Long, uPixelStride: Int, uRowStride: Int, vPlane: Long, vPixelStride: Int, vRowStride: Int, result: Long)
        @JvmStatic
        private external fun nativeRgbaToNV21(width: Int, height: Int, rgba: Long, rowStride: Int, result: Long)
    }
}
