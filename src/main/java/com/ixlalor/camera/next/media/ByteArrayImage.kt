/*
 * Holds camera images whose plane data lives in Java byte arrays, built in one of three ways: from
 * a single array, by copying several native buffers given as addresses, or by copying every plane
 * of another Image. The companion's helpers check the inputs and build the plane list that each
 * constructor hands to AbstractImage, so all copying happens before the base constructor runs.
 * Each Plane wraps its array in a ByteBuffer that release swaps for an empty buffer. onRelease
 * does this for every plane unless the image is being finalized.
 */
package com.ixlalor.camera.next.media

import android.graphics.ImageFormat
import com.ixlalor.interop.NativeMemory
import com.ixlalor.util.ByteArrayDynamicBufferPool
import com.ixlalor.util.DynamicBufferPool
import com.ixlalor.util.emptyByteBuffer
import java.nio.ByteBuffer

/**
 * Image with data in byte arrays.
 */
class ByteArrayImage : AbstractImage
{
    // Constants.
    companion object
    {
        /**
         * Default [DynamicBufferPool] for [ByteArrayImage] instances.
         */
        val DEFAULT_BUFFER_POOL: DynamicBufferPool<ByteBuffer> = ByteArrayDynamicBufferPool("DefaultByteArrayImage", -1, 0)

        // Select pixel stride of given format.
        private fun pixelStrideFor(format: Int) : Int
        {
            // A default stride of 0 marks a format with no known stride, so the format is rejected
            // instead of yielding a zero row stride.
            val pixelStride = Image.selectDefaultPixelStride(format)
            if (pixelStride == 0)
                throw RuntimeException("Unsupported format: $format")
            return pixelStride
        }

        // Create single plane.
        private fun createSinglePlane(format: Int, width: Int, data: ByteArray): ImagePlane
        {
            val pixelStride = pixelStrideFor(format)
            // The single plane spans the whole array with rows assumed tightly packed, so the row
            // stride is width times pixel stride; a width of 640 with a pixel stride of 2 gives
            // 1280.
            return Plane(data, 0, data.size, pixelStride, width * pixelStride)
        }

        // Build image planes from given data.
        private fun buildPlanes(format: Int, bufferAddresses: LongArray, bufferSizes: IntArray, pixelStrides: IntArray, rowStrides: IntArray): List<ImagePlane>
        {
            // check parameters
            if (bufferAddresses.size != bufferSizes.size)
                // The four arrays are read in parallel, one index per plane, so their lengths must
                // match before any copying starts.
                throw IllegalArgumentException("Different count of buffer and sizes: ${bufferAddresses.size}, ${bufferSizes.size}")
            if (bufferAddresses.size != pixelStrides.size)
                throw IllegalArgumentException("Different count of buffer and pixel strides: ${bufferAddresses.size}, ${pixelStrides.size}")
            if (bufferAddresses.size != rowStrides.size)
                throw IllegalArgumentException("Different count of buffer and row strides: ${bufferAddresses.size}, ${rowStrides.size}")
            // The buffer count must equal the plane count of the format; YUV_420_888 needs exactly
            // 3 addresses, and 2 would be rejected below.
            val expectedBufferCount = when (format)
            {
                ImageFormat.NV21,
                ImageFormat.RAW_SENSOR,
                ImageFormat.JPEG -> 1
                ImageFormat.YUV_420_888,
                ImageFormat.FLEX_RGB_888 -> 3
                ImageFormat.FLEX_RGBA_8888 -> 4
                else -> throw IllegalArgumentException("Unsupported format: $format")
            }
            if (bufferAddresses.size != expectedBufferCount)
                throw IllegalArgumentException("Invalid count of buffer: ${bufferAddresses.size}")
            // build planes
            val planeList = ArrayList<Plane>()
            for (i in bufferAddresses.indices)
            {
                // Each plane gets a fresh array of the given size, filled by
                // NativeMemory.copyToBytes from the address, so the plane keeps no reference to
                // the native memory.
                val byteArray = ByteArray(bufferSizes[i])
                NativeMemory.copyToBytes(bufferAddresses[i], byteArray, 0, byteArray.size)
                planeList.add(Plane(byteArray, 0, byteArray.size, pixelStrides[i], rowStrides[i]))
            }
            return planeList
        }

        // Copy planes from given image.
        private fun copyPlanes(image: Image): List<ImagePlane>
        {
            val planeList = ArrayList<Plane>()
            for (sourcePlane in image.planes)
            {
                // The duplicate has its own position and limit, so rewinding and reading leave the
                // source buffer's position untouched; the copy covers everything from 0 up to the
                // source limit.
                val byteBuffer = sourcePlane.buffer.duplicate()
                byteBuffer.rewind()
                val byteArray = ByteArray(byteBuffer.remaining())
                byteBuffer[byteArray]
                planeList.add(Plane(byteArray, 0, byteArray.size, sourcePlane.pixelStride, sourcePlane.rowStride))
            }
            return planeList
        }
    }


    // Plane.
    private class Plane(array: ByteArray, offset: Int, size: Int, override val pixelStride: Int, override val rowStride: Int) : ImagePlane
    {
        // Private fields.
        @Volatile private var _buffer = ByteBuffer.wrap(array, offset, size)

        // Override properties.
        override val buffer: ByteBuffer
            get() = _buffer
        // This is fixed at construction, so it keeps reporting the original size even after
        // release empties the buffer.
        override val byteCount = size
        override val isNative = false

        // Release.
        fun release()
        {
            // Only later reads of buffer see the empty buffer; a ByteBuffer obtained earlier still
            // wraps the array. The volatile field makes the swap visible to other threads.
            this._buffer = emptyByteBuffer()
        }
    }


    // Constructor.
    constructor(format: Int, width: Int, height: Int, timestamp: Long, data: ByteArray) : super(format, width, height, timestamp, listOf(createSinglePlane(format, width, data)))
    {}

    // Constructor.
    constructor(format: Int, width: Int, height: Int, timestamp: Long, bufferAddresses: LongArray, bufferSizes: IntArray, pixelStrides: IntArray, rowStrides: IntArray) : super(format, width, height, timestamp, buildPlanes(format, bufferAddresses, bufferSizes, pixelStrides, rowStrides))
    {}

    // Constructor.
    constructor(source: Image) : super(source.format, source.width, source.height, source.timestamp, copyPlanes(source))
    {}


    // Override properties.
    override val isNative: Boolean = false


    // Release all planes.
    override fun onRelease(finalizing: Boolean)
    {
        // Planes are emptied only on an explicit release; during finalization this step is
        // skipped.
        if (!finalizing)
        {
            for (plane in this.planes)
                (plane as Plane).release()
        }
    }
}
