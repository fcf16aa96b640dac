/*
 * Builds a 256-bin histogram of luma bytes from plane 0 of NV21 or YUV_420_888 images, sampling
 * every inSampleSize-th pixel of every inSampleSize-th row. Each histogram is one IntArray that
 * createHistogram allocates, resetHistogram zeroes, generateHistogram adds into and copyHistogram
 * copies. Plane buffers without a backing array are first copied into a heap buffer held in
 * imageBuffer and reused across frames.
 */
package com.ixlalor.camera.next.media

import android.graphics.ImageFormat
import android.util.Log

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread

import java.nio.ByteBuffer

import kotlin.math.min

/**
 * With the default inSampleSize of 2, a 640x480 frame contributes 320x240 = 76,800 samples.
 */
class LumaHistogramGenerator(imageWidth: Int, imageHeight: Int, private val inSampleSize: Int = 2) : HistogramGenerator<LumaHistogramGenerator.LumaHistogram>(imageWidth, imageHeight) {

    interface LumaHistogram {
        val luma: List<Int>
    }

    protected class LumaHistogramImpl : LumaHistogram {
        @Suppress("MemberVisibilityCanBePrivate")
        val intArray = IntArray(256)
        override val luma: List<Int> = IntArrayList(intArray)
    }

    private var imageBuffer: ByteBuffer? = null


    @AccessOnDependencyThread
    override fun copyHistogram(from: LumaHistogram, to: LumaHistogram) {
        val fromLuma = (from as LumaHistogramImpl).intArray
        val toLuma = (to as LumaHistogramImpl).intArray
        System.arraycopy(fromLuma, 0, toLuma, 0, min(fromLuma.size, toLuma.size))
    }


    @AccessOnDependencyThread
    override fun createHistogram(): LumaHistogramImpl = LumaHistogramImpl()


    @AccessOnWorkerThread
    override fun generateHistogram(image: Image, histogram: LumaHistogram): Boolean {

        if (image.format != ImageFormat.NV21 && image.format != ImageFormat.YUV_420_888) {
            Log.w(TAG, "generateHistogram() - Image format ${image.format} is not support.")
            return false
        }

        // Get byte buffer
        val buffer: ByteBuffer
        if ((image.planes[0] as ImagePlane).buffer.hasArray())
            buffer = (image.planes[0] as ImagePlane).buffer
        else {
            val directBuffer = (image.planes[0] as ImagePlane).buffer
            var byteBuffer = this.imageBuffer
            // A new heap buffer is allocated only when none exists yet or the plane's capacity
            // differs, such as after a frame size change.
            if (byteBuffer == null || byteBuffer.capacity() != directBuffer.capacity()) {
                byteBuffer = ByteBuffer.allocate(directBuffer.capacity())
                this.imageBuffer = byteBuffer
            }
            if (byteBuffer != null) {
                // Rewinding copies the whole plane from position 0 and returns the source to
                // position 0; flip then exposes the copied bytes from index 0.
                directBuffer.rewind()
                byteBuffer.put(directBuffer)
                directBuffer.rewind()
                byteBuffer.flip()
                buffer = byteBuffer
            } else
                return false
        }

        // Get array from byte buffer
        val array = buffer.array()

        // Generate histogram
        val pixelStride = (image.planes[0] as ImagePlane).pixelStride
        val rowStride = (image.planes[0] as ImagePlane).rowStride
        val histogramArray = (histogram as LumaHistogramImpl).intArray
        for (y in 0 until image.height step this.inSampleSize) {
            // Counts add onto whatever the histogram already holds. With rowStride 648,
            // pixelStride 1 and inSampleSize 2, row 2 starts at offset 1296 and samples 1296, 1298
            // and so on.
            var offset = y * rowStride
            for (x in 0 until image.width step this.inSampleSize) {
                val value = array[offset]
                // Masking maps the signed byte to 0..255, so byte -1 lands in bin 255.
                histogramArray[value.toInt() and 0xFF] += 1
                offset += pixelStride * this.inSampleSize
            }
        }
        return true
    }


    @AccessOnWorkerThread
    override fun resetHistogram(histogram: LumaHistogram) {
        (histogram as LumaHistogramImpl).intArray.fill(0)
    }
}
