/*
 * Holds image pixel planes in android.os.SharedMemory regions so that an image can be passed to
 * another process through a Parcel. Planes are filled in one of four ways: copied from another
 * image's plane buffers, copied from native addresses, allocated empty with sizes derived from
 * width and height, or rebuilt from SharedMemory handles read from a Parcel. Each Plane maps its
 * region when it is constructed and keeps that mapping in a volatile buffer, and onRelease closes
 * each region and swaps in an empty buffer. writeToParcel and CREATOR must keep the same field
 * order: width, height, format, timestamp, plane count, then each plane's SharedMemory, writable
 * flag, pixel stride and row stride.
 */
package com.ixlalor.camera.next.media

import android.annotation.SuppressLint
import android.graphics.ImageFormat
import android.os.Parcel
import android.os.Parcelable
import android.os.SharedMemory
import com.ixlalor.interop.NativeMemory
import com.ixlalor.util.emptyByteBuffer
import com.ixlalor.util.nativeAccess
import java.nio.ByteBuffer

/**
 * Image which contains pixel data in SharedMemory.
 */
internal class SharedMemoryImage : AbstractImage, IPCImage
{
    // Private plane class.
    private class Plane : ImagePlane
    {
        // Public properties.
        override val buffer: ByteBuffer
            get() = this._buffer
        // Size of the whole SharedMemory region, read once at construction, not the buffer's
        // remaining bytes.
        override val byteCount: Int
        override val isNative = true
        override val pixelStride: Int
        override val rowStride: Int

        // Shared memory and access mode.
        val isWritable: Boolean
        // Kept so that onRelease can close the region and writeToParcel can send its handle.
        val sharedMemory: SharedMemory
        // Volatile so that a thread reading buffer after release() sees the empty buffer instead
        // of the old mapping.
        @Volatile
        private var _buffer: ByteBuffer

        // Constructor.
        @SuppressLint("NewApi")
        constructor(sharedMemory: SharedMemory, isWritable: Boolean, pixelStride: Int, rowStride: Int)
        {
            this.sharedMemory = sharedMemory
            this.isWritable = isWritable
            this.pixelStride = pixelStride
            this.rowStride = rowStride
            // The whole region is mapped at once, read-write or read-only depending on the flag,
            // so a plane received as read-only yields a buffer that rejects writes.
            this._buffer = when (isWritable)
            {
                true -> this.sharedMemory.mapReadWrite()
                else -> this.sharedMemory.mapReadOnly()
            }
            this.byteCount = sharedMemory.size
        }

        // Release.
        fun release()
        {
            // Called from onRelease after the SharedMemory has been closed, so later reads of
            // buffer find no data.
            this._buffer = emptyByteBuffer()
        }
    }


    companion object
    {
        /**
         * Copy planes of given image into shared memory.
         */
        private fun copyPlanes(planes: List<ImagePlane>): List<ImagePlane> = planes.map { plane ->
            // copy plane data
            val buffer = plane.buffer.duplicate()
            // duplicate() gives an independent position, so rewinding here leaves the source
            // plane's position untouched, and everything from index 0 up to the source limit is
            // copied.
            buffer.rewind()
            val data = ByteArray(buffer.remaining())
            buffer.get(data)

            // create shared memory plane
            val sharedMemory = SharedMemory.create(null, data.size)
            // The region is sized to exactly the copied bytes, and the strides come from the
            // source plane unchanged.
            val sharedMemoryPlane = Plane(sharedMemory, true, plane.pixelStride, plane.rowStride)
            sharedMemoryPlane.buffer.put(data)
            // put() advanced the position to the end, so this rewind lets readers start at byte 0.
            sharedMemoryPlane.buffer.rewind()
            sharedMemoryPlane
        }.toList()

        /**
         * Create planes from given data.
         */
        private fun createPlanes(format: Int, bufferAddresses: LongArray, bufferSizes: IntArray, pixelStrides: IntArray, rowStrides: IntArray): List<ImagePlane>
        {
            // check plane count
            if (bufferAddresses.size != bufferSizes.size)
                // The four arrays are parallel: index i describes plane i in each of them.
                throw IllegalArgumentException("Different count of buffer and sizes: ${bufferAddresses.size}, ${bufferSizes.size}")
            if (bufferAddresses.size != pixelStrides.size)
                throw IllegalArgumentException("Different count of buffer and pixel strides: ${bufferAddresses.size}, ${pixelStrides.size}")
            if (bufferAddresses.size != rowStrides.size)
                throw IllegalArgumentException("Different count of buffer and row strides: ${bufferAddresses.size}, ${rowStrides.size}")
            when (format)
            {
                // Plane counts required per format are one for NV21, RAW_SENSOR and JPEG, three
                // for YUV_420_888 and FLEX_RGB_888, and four for FLEX_RGBA_8888; any other format
                // is rejected before any memory is allocated.
                ImageFormat.NV21, ImageFormat.RAW_SENSOR, ImageFormat.JPEG ->
                {
                    if (bufferAddresses.size != 1)
                        throw IllegalArgumentException("Invalid count of buffer: ${bufferAddresses.size}")
                }
                ImageFormat.YUV_420_888, ImageFormat.FLEX_RGB_888 ->
                {
                    if (bufferAddresses.size != 3)
                        throw IllegalArgumentException("Invalid count of buffer: ${bufferAddresses.size}")
                }
                ImageFormat.FLEX_RGBA_8888 ->
                {
                    if (bufferAddresses.size != 4)
                        throw IllegalArgumentException("Invalid count of buffer: ${bufferAddresses.size}")
                }
                else -> throw IllegalArgumentException("Unsupported format: $format")
            }

            // create planes
            return bufferAddresses.indices.map { index ->
                val sharedMemory = SharedMemory.create(null, bufferSizes[index])
                val buffer = sharedMemory.mapReadWrite()
                // NativeMemory.copy receives the caller's address for this plane, the address
                // nativeAccess yields for the mapped buffer, and the plane size as the length.
                buffer.nativeAccess { bufferAddress ->
                    NativeMemory.copy(bufferAddresses[index], bufferAddress, bufferSizes[index])
                }
                // Plane maps the region again in its own constructor, so the mapping made above is
                // only used for the copy.
                Plane(sharedMemory, true, pixelStrides[index], rowStrides[index]) as ImagePlane
            }.toList()
        }

        /**
         * Create empty planes.
         */
        private fun createEmptyPlanes(format: Int, width: Int, height: Int): List<ImagePlane>
        {
            val planeList = ArrayList<ImagePlane>()
            when (format)
            {
                ImageFormat.NV21 ->
                {
                    // One plane holding Y followed by interleaved chroma, 1.5 bytes per pixel:
                    // 640x480 gives 460800 bytes, with a row stride of width.
                    val sharedMemory = SharedMemory.create(null, width * height * 3 / 2)
                    planeList.add(Plane(sharedMemory, true, 1, width))
                }
                ImageFormat.YUV_420_888 ->
                {
                    // Y
                    var sharedMemory = SharedMemory.create(null, width * height)
                    planeList.add(Plane(sharedMemory, true, 1, width))

                    // U
                    sharedMemory = SharedMemory.create(null, width * height / 2)
                    // U and V each get width*height/2 bytes with a pixel stride of 2; for 640x480
                    // that is 307200 bytes for Y and 153600 bytes each for U and V.
                    planeList.add(Plane(sharedMemory, true, 2, width))

                    // V
                    sharedMemory = SharedMemory.create(null, width * height / 2)
                    planeList.add(Plane(sharedMemory, true, 2, width))
                }
                ImageFormat.RAW_SENSOR ->
                {
                    // Two bytes per pixel, so the row stride is width*2; for 4000x3000 that gives
                    // 24000000 bytes.
                    val sharedMemory = SharedMemory.create(null, width * height * 2)
                    planeList.add(Plane(sharedMemory, true, 2, width * 2))
                }
                else -> throw RuntimeException("Unsupported format: $format")
            }
            return planeList.toList()
        }

        /**
         * Creator of shared memory image.
         */
        @JvmField
        @Suppress("unused")
        val CREATOR = object : Parcelable.Creator<SharedMemoryImage>
        {
            override fun createFromParcel(source: Parcel?): SharedMemoryImage
            {
                // read data from parcel
                if(source == null)
                    // Fields are read in exactly the order writeToParcel writes them, and any
                    // change must be made on both sides.
                    throw RuntimeException("No source Parcel")
                val width = source.readInt()
                val height = source.readInt()
                val format = source.readInt()
                val timestamp = source.readLong()

                // read planes
                val classLoader = SharedMemoryImage.javaClass.classLoader
                return SharedMemoryImage(format, width, height, timestamp, ArrayList<ImagePlane>().also { planeList ->
                    // read plane data from parcel
                    val planeCount = source.readInt()
                    repeat(planeCount) { planeIndex ->
                        val sharedMemory = source.readParcelable<SharedMemory>(classLoader) ?: throw RuntimeException("No data of plane [$planeIndex]")
                        val isWritable = source.readByte() != 0.toByte()
                        val pixelStride = source.readInt()
                        val rowStride = source.readInt()

                        // create shared memory plane
                        planeList.add(Plane(sharedMemory, isWritable, pixelStride, rowStride))
                    } }.toList())
            }

            override fun newArray(size: Int): Array<SharedMemoryImage?> = arrayOfNulls(size)
        }
    }


    // Public properties.
    override val isIncludedInJavaHeap = true
    override val isNative = true


    // Constructor.
    constructor(source: Image) : this(
            source.format,
            source.width,
            source.height,
            source.timestamp,
            copyPlanes(source.planes))
    // Copies caller-owned native buffers into new regions after createPlanes checks the array
    // lengths against the format.
    constructor(format: Int, width: Int, height: Int, timestamp: Long, bufferAddresses: LongArray, bufferSizes: IntArray, pixelStrides: IntArray, rowStrides: IntArray)
        : this(
            format,
            width,
            height,
            timestamp,
            createPlanes(format, bufferAddresses, bufferSizes, pixelStrides, rowStrides))
    // Every constructor reaches this one, and each of them passes a list made only of Plane
    // instances.
    private constructor(format: Int, width: Int, height: Int, timestamp: Long, planes: List<ImagePlane>) : super(format, width, height, timestamp, planes)
    {
        if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
            this.printNativeMemoryAllocationTraceLog()
    }
    // Allocates blank planes sized from width and height; only NV21, YUV_420_888 and RAW_SENSOR
    // are accepted.
    constructor(format: Int, width: Int, height: Int, timestamp: Long) : this(format, width, height, timestamp, createEmptyPlanes(format, width, height))


    // Describe contents.
    override fun describeContents(): Int = 1


    // Called when releasing.
    @SuppressLint("NewApi")
    override fun onRelease(finalizing: Boolean)
    {
        if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
            this.printNativeMemoryReleasingTraceLog()
        // Each region is closed before its Plane drops the mapping; the cast relies on every
        // constructor having built Plane instances.
        for(plane in this.planes)
        {
            val sharedMemoryPlane = plane as Plane
            sharedMemoryPlane.sharedMemory.close()
            sharedMemoryPlane.release()
        }
    }


    // Write to parcel.
    @SuppressLint("NewApi")
    override fun writeToParcel(dest: Parcel?, flags: Int)
    {
        // validate
        dest ?: return

        // write size and format
        dest.writeInt(this.width)
        // This order must match the reads in CREATOR.createFromParcel.
        dest.writeInt(this.height)
        dest.writeInt(this.format)

        // write timestamp
        dest.writeLong(this.timestamp)

        // write plane data
        dest.writeInt(this.planes.size)
        for (plane in this.planes)
        {
            val sharedMemoryPlane = plane as Plane
            // Only the handle is written, not the pixel bytes; the receiver maps the same region.
            dest.writeParcelable(sharedMemoryPlane.sharedMemory, 0)
            // Written as one byte and read back as true for any value other than zero.
            dest.writeByte(if (sharedMemoryPlane.isWritable) 1 else 0)
            dest.writeInt(sharedMemoryPlane.pixelStride)
            dest.writeInt(sharedMemoryPlane.rowStride)
        }
    }
}
