package com.ixlalor.camera.next.media

import android.hardware.HardwareBuffer

import com.ixlalor.util.Feature

/**
 * Image data.
 */
interface Image {

    companion object {

        /**
         * Allow [Image] instances to be released by GC.
         */
        val FEATURE_ALLOW_RELEASING_BY_GC = Feature.create("Image.AllowReleasingByGC")

        /**
         * Profile YUV conversion.
         */
        val FEATURE_PROFILE_YUV_CONVERSION = Feature.create("Profiling.Image.YuvConversion")

        /**
         * Trace [Image] instances.
         */
        val FEATURE_TRACE_INSTANCES = Feature.create("Tracing.Image.Instances")

        /**
         *  Log native memory usage of [Image] instances.
         */
        val FEATURE_TRACE_NATIVE_MEMORY_USAGE = Feature.create("Tracing.Image.NativeMemoryUsage")

        /**
         * Log [Image]'s releasing by [Image.release].
         */
        val FEATURE_TRACE_RELEASING = Feature.create("Tracing.Image.Releasing")

        /**
         * Log [Image]'s releasing by GC.
         */
        val FEATURE_TRACE_RELEASING_BY_GC = Feature.create("Tracing.Image.ReleasingByGC")


        /**
         * Select default byte count of given plane, null for unsupported format.
         */
        fun selectDefaultByteCount(format: Int, width: Int, height: Int, planeIndex: Int) = when (format) {
            // All sizes use Int arithmetic, so very large width*height products can overflow.
            1 -> width * height * 4
            // Plane 0 gets the full width*height, and each later plane gets half of that, e.g.
            // 640x480 gives 307200 then 153600 bytes.
            35 -> if (planeIndex > 0) width * height / 2 else width * height
            17 -> width * height * 3 / 2
            4, 32 -> width * height * 2
            else -> null
        }


        /**
         * Get estimated byte count of image data.
         */
        fun getEstimatedImageBytes(width: Int, height: Int, format: Int, numImages: Int): Long {
            // Each dimension is padded by its own remainder modulo 64, so 100 becomes 136 and 128
            // stays 128; the result is an estimate, not a true alignment.
            val alignedWidth = width + (width % 64)
            val alignedHeight = height + (height % 64)
            val bytesPerPixel = when (format) {
                1, 2 -> 4.0
                3 -> 3.0
                4, 16 -> 2.0
                17 -> 1.5
                20, 32, 35 -> 2.0
                538982489 -> 1.0
                842094169 -> 1.5
                1144402265 -> 2.0
                37 -> 1.25
                38 -> 1.5
                256, 257 -> 0.3
                else -> throw UnsupportedOperationException(String.format("Invalid format specified %d", format))
            }
            // Computed in double and then truncated, so 1920x1080 with bytes per pixel 1.5 and 2
            // images gives 1920*1104*1.5*2 = 6359040 bytes.
            return (alignedWidth.toDouble() * alignedHeight * bytesPerPixel * numImages).toLong()
        }


        /**
         * Select row stride of pixels, null for unsupported format.
         */
        fun selectDefaultRowStride(format: Int, width: Int) = when (format) {
            1 -> width * 4
            // A row stride of 0 is returned here, so callers must not divide by the stride for
            // this format.
            256 -> 0
            4, 32 -> width * 2
            17, 35 -> width
            else -> null
        }


        /**
         * Select pixel stride, 0 for unsupported format.
         */
        fun selectDefaultPixelStride(format: Int) = when (format) {
            1 -> 4
            17, 35, 256 -> 1
            4, 32 -> 2
            else -> 0
        }


        /**
         * Select plane count.
         */
        fun selectPlaneCount(format: Int) = when (format) {
            // The plane count is 0 for formats not listed, matching the 0 pixel stride returned
            // for them.
            1 -> 1
            35 -> 3
            17, 256 -> 1
            4, 32 -> 1
            else -> 0
        }
    }


    /**
     * Creation stack trace of this object.
     */
    val creationStackTrace: List<StackTraceElement>?


    /**
     * Time of creation.
     */
    val creationTime: Long


    /**
     * Image format.
     */
    val format: Int


    /**
     * Get wrapped hardware buffer.
     */
    val hardwareBuffer: HardwareBuffer?


    /**
     *  Height.
     */
    val height: Int


    /**
     * Check whether stored on native memory or not.
     */
    val isNative: Boolean


    /**
     * Check whether stored on Java heap or not.
     */
    val isIncludedInJavaHeap: Boolean


    /**
     * Check whether image has been released or not.
     */
    val isReleased: Boolean


    /**
     * Get planes of this image.
     */
    val planes: List<ImagePlane>


    /**
     * Stack trace of releasing this image.
     */
    val releasingStackTrace: List<StackTraceElement>?


    /**
     * Time stamp.
     */
    val timestamp: Long


    /**
     * Width.
     */
    val width: Int


    /**
     * Release this image.
     */
    fun release()
}
