package com.ixlalor.camera.next.media

import android.util.Printer
import com.ixlalor.base.Log
import com.ixlalor.util.AbstractBufferPool
import com.ixlalor.util.AnonymousNativeBufferPool
import com.ixlalor.util.AnonymousNativeDirectBufferPool
import com.ixlalor.util.BufferPool
import com.ixlalor.util.Feature
import com.ixlalor.util.obtain
import java.nio.ByteBuffer

/**
 * [Image] implementation with anonymous memory region.
 *
 * @constructor Create image.
 *
 * @param format Format.
 * @param width Width.
 * @param height Height.
 * @param timestamp Timestamp.
 * @param data Data to copy.
 * @param bufferPool Native buffer pool.
 * @param dataSize Required data size.
 *
 * @property isNative Check whether this image is internal capture image or not.
 */
class AnonymousNativeImage : AbstractImage {


    // Companion objects.
    companion object {
        /**
         * Feature to trace usage of default native buffer pool.
         */
        val FEATURE_TRACE_DEFAULT_BUFFER_POOL_USAGE = Feature.create("Tracing.AnonymousNativeImage.DefaultBufferPoolUsage")


        /**
         * Default buffer pool.
         */
        val DEFAULT_BUFFER_POOL: AnonymousNativeBufferPool = let {
            // A limit of -1 is passed for the shared default pool, which every constructor uses
            // when no pool is given.
            val bufferPool: AnonymousNativeBufferPool = AnonymousNativeDirectBufferPool("AnonymousNativeImage.Default", -1L)
            if (FEATURE_TRACE_DEFAULT_BUFFER_POOL_USAGE.isTrue)
                (bufferPool as? AbstractBufferPool<*>)?.usageLoggingPrinter = Printer { Log.t("AnonymousNativeImage", it) }
            bufferPool
        }


        /**
         * Create data plane of this image.
         *
         * @param format Format.
         * @param width Width.
         * @param data Data to copy.
         * @param bufferPool Buffer pool.
         *
         * @return Data plane.
         */
        private fun dataPlane(format: Int, width: Int, data: ByteArray, bufferPool: AnonymousNativeBufferPool): ImagePlane {
            // check pixel stride
            val pixelStride = Image.selectDefaultPixelStride(format)
            // A pixel stride of 0 means the format is unsupported, and the row stride cannot be
            // derived from it.
            if (pixelStride == 0)
                throw IllegalArgumentException("Unsupported format: $format")

            // acquire and fill buffer
            val bufferHolder = bufferPool.obtain(data.size) ?: throw RuntimeException("Failed to allocate buffer")
            // The buffer is rewound after put so readers start at position 0; a buffer larger than
            // data keeps its extra tail after the copied bytes.
            bufferHolder.buffer.also {
                it.put(data)
                it.rewind()
            }

            // create plane
            return Plane(bufferHolder, pixelStride, pixelStride * width)
        }

        /**
         * Create data plane of this image.
         *
         * @param format Format.
         * @param width Width.
         * @param height Height.
         * @param dataSize Required data size.
         * @param bufferPool Buffer pool.
         *
         * @return Data plane.
         */
        private fun sizedPlane(format: Int, width: Int, height: Int, dataSize: Int, bufferPool: AnonymousNativeBufferPool): ImagePlane {
            // check pixel stride
            val pixelStride = Image.selectDefaultPixelStride(format)
            if (pixelStride == 0)
                throw IllegalArgumentException("Unsupported format: $format")

            // check data size
            val rowStride = pixelStride * width
            // For example, with pixel stride 2 and width 100, the row stride is 200, so 50 rows
            // need at least 10000 bytes. A larger size is allowed.
            if (dataSize < height * rowStride)
                throw IllegalArgumentException("Insufficient data size: $dataSize")

            // acquire buffer
            val bufferHolder = bufferPool.obtain(dataSize)
                ?: throw RuntimeException("Failed to allocate buffer")

            // create plane
            return Plane(bufferHolder, pixelStride, rowStride)
        }

        /**
         * Create planes by copying other image.
         *
         * @param sourceImage Source image.
         * @param bufferPool Buffer pool.
         *
         * @return Copied planes.
         */
        private fun copyPlanes(sourceImage: Image, bufferPool: AnonymousNativeBufferPool): List<ImagePlane> {
            // copy planes
            return ArrayList<ImagePlane>().also { targetPlanes ->
                for (srcPlane in sourceImage.planes) {
                    // copy byte data into buffer
                    val srcBuffer = srcPlane.buffer.duplicate().also { it.rewind() }
                    // The duplicate is rewound so the whole source buffer is copied, whatever its
                    // position, without moving the source's own position.
                    val bufferHolder = bufferPool.obtain(srcBuffer.remaining())
                        ?: throw RuntimeException("Failed to allocate buffer")

                    // add plane
                    targetPlanes.add(Plane(bufferHolder.also { it.buffer.also { b -> b.put(srcBuffer); b.rewind() } }, srcPlane.pixelStride, srcPlane.rowStride))
                }
            }.toList()
        }
    }


    // Constructor.
    constructor(format: Int, width: Int, height: Int, timestamp: Long, data: ByteArray, bufferPool: AnonymousNativeBufferPool = DEFAULT_BUFFER_POOL) :
            super(format, width, height, timestamp, listOf(dataPlane(format, width, data, bufferPool))) {

        // print log
        if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
            // Logged after super returns, so the planes are already allocated when the log reads
            // them.
            this.printNativeMemoryAllocationTraceLog()
    }
    /**
     * The buffer is not filled here, so its contents are whatever the pool hands out.
     */
    constructor(format: Int, width: Int, height: Int, timestamp: Long, dataSize: Int, bufferPool: AnonymousNativeBufferPool = DEFAULT_BUFFER_POOL) :
            super(format, width, height, timestamp, listOf(sizedPlane(format, width, height, dataSize, bufferPool))) {

        // print log
        if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
            this.printNativeMemoryAllocationTraceLog()
    }
    /**
     * Strides are copied unchanged from the source planes, which keeps the source row layout.
     */
    constructor(sourceImage: Image, bufferPool: AnonymousNativeBufferPool = DEFAULT_BUFFER_POOL) :
            super(sourceImage.format, sourceImage.width, sourceImage.height, sourceImage.timestamp, copyPlanes(sourceImage, bufferPool)) {

        // print log
        if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
            this.printNativeMemoryAllocationTraceLog()
    }


    /**
     * Check whether this image is internal capture image or not.
     */
    override val isNative: Boolean = true


    /**
     * Release all planes.
     *
     * @param calledByGC True if this method is being called by GC.
     */
    override fun onRelease(calledByGC: Boolean) {
        // print log
        if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
            this.printNativeMemoryReleasingTraceLog()

        // release planes
        for (i in this.planes.indices) {
            (this.planes[i] as Plane).bufferHolder.close()
        }
    }


    /**
     * Image plane.
     *
     * @property bufferHolder Buffer holder.
     * @property pixelStride Pixel stride in bytes.
     * @property rowStride Row stride in bytes.
     */
    private class Plane(@Volatile var bufferHolder: BufferPool.BufferHolder<ByteBuffer>, override val pixelStride: Int, override val rowStride: Int) : ImagePlane {

        /**
         * Get buffer.
         */
        override val buffer: ByteBuffer
            get() = this.bufferHolder.buffer


        /**
         * Get byte count.
         */
        override val byteCount: Int = this.buffer.capacity()


        /**
         * Check whether this plane is internal capture plane or not.
         */
        override val isNative: Boolean = true
    }
}
