/*
 * Exposes the layers of an Android HardwareBuffer as image planes and lets the image travel
 * through a Parcel. Planes are created from the layer count alone, and they get a back reference
 * to the image only in init. The layers are locked lazily, the first time any plane reads its
 * stride, buffer or byte count. onRelease empties the planes and unlocks the layers, and it closes
 * the buffer only when the image owns it. Parcelling writes the buffer, format and timestamp, and
 * CREATOR reads them back in the same order.
 */
package com.ixlalor.camera.next.media

import android.hardware.HardwareBuffer
import android.os.Parcel
import android.os.Parcelable
import com.ixlalor.util.emptyByteBuffer
import java.nio.ByteBuffer

/**
 * Image contains data in [HardwareBuffer].
 */
class HardwareBufferImage(
    /**
     * [HardwareBuffer] which contains image data.
     */
    override val hardwareBuffer : HardwareBuffer,
    format: Int, timestamp: Long,
    private val ownsHardwareBuffer: Boolean = true): AbstractImage(format, hardwareBuffer.width, hardwareBuffer.height, timestamp, buildImagePlanes(hardwareBuffer)), IPCImage
{
    // Plane.
    private class ImagePlane(private val layerIndex: Int) : com.ixlalor.camera.next.media.ImagePlane
    {
        // Private fields.
        @Volatile private var _buffer: ByteBuffer? = null

        // Override properties.
        override val pixelStride: Int by lazy {
            // Reads through the image's lazily locked layers, so the first plane property accessed
            // triggers the lock; with no image or no layers, lazy caches and reports 0.
            val layers = image?.hardwareBufferLayers
            if (layers == null || layers.isEmpty())
                0
            else
                layers[this.layerIndex].pixelStride
        }
        override val rowStride: Int by lazy {
            val layers = image?.hardwareBufferLayers
            if (layers == null || layers.isEmpty())
                0
            else
                layers[this.layerIndex].rowStride
        }
        override val buffer: ByteBuffer
            get()
            {
                // The resolved buffer is cached, including the empty buffer when no layers exist,
                // so later reads never consult the layers again; release replaces the cached value
                // with an empty buffer.
                var buffer = this._buffer
                if(buffer == null)
                {
                    val layers = image?.hardwareBufferLayers
                    if (layers == null || layers.isEmpty())
                        buffer = emptyByteBuffer()
                    else
                        buffer = layers[layerIndex].buffer
                    this._buffer = buffer
                }
                return buffer
            }
        // Uses the layer buffer's capacity rather than its remaining bytes, so the count does not
        // depend on the buffer's position.
        override val byteCount: Int by lazy {
            val layers = image?.hardwareBufferLayers
            if (layers == null || layers.isEmpty())
                0
            else
                layers[this.layerIndex].buffer.capacity()
        }
        override val isNative = true

        // Fields.
        @Volatile var image : HardwareBufferImage? = null

        // Release.
        fun release()
        {
            this._buffer = emptyByteBuffer()
        }
    }


    // Constants.
    companion object
    {
        // Fields.
        @JvmField val CREATOR = object : Parcelable.Creator<HardwareBufferImage>
        {
            override fun newArray(size: Int): Array<HardwareBufferImage?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel?): HardwareBufferImage
            {
                if (source != null)
                {
                    // The read order, buffer then format then timestamp, must match writeToParcel;
                    // the rebuilt image owns its buffer by default and closes it on release.
                    val hardwareBuffer = source.readParcelable<HardwareBuffer?>(HardwareBuffer::class.java.classLoader)
                    if (hardwareBuffer != null)
                    {
                        val format = source.readInt()
                        val timestamp = source.readLong()
                        return HardwareBufferImage(hardwareBuffer, format, timestamp)
                    }
                }
                throw RuntimeException("Failed to read HardwareBuffer from Parcel")
            }
        }


        // Build planes of Image.
        private fun buildImagePlanes(hardwareBuffer: HardwareBuffer): List<ImagePlane>
        {
            val planeList = ArrayList<ImagePlane>()
            // Only the layer count is needed here, so construction takes no lock.
            val layerCount = hardwareBuffer.layers
            for (i in 0 until layerCount)
                planeList.add(ImagePlane(i))
            return planeList
        }
    }


    // Private fields.
    private val hardwareBufferLayers: Array<HardwareBufferLayer> by lazy {
        this.hardwareBuffer.lockLayers()
    }

    // Override properties.
    override val isIncludedInJavaHeap = false
    override val isNative = true

    // Initializer.
    init
    {
        // Runs after the base constructor has stored the plane list, which is why planes get their
        // image reference here rather than when they are created.
        for (plane in planes)
            (plane as ImagePlane).image = this
    }


    // Describe contents.
    override fun describeContents() = this.hardwareBuffer.describeContents()


    // Release object.
    override fun onRelease(finalizing: Boolean)
    {
        // release planes
        for (plane in planes)
            (plane as ImagePlane).release()

        // close HW buffer
        this.hardwareBuffer.unlockLayers()
        // A buffer passed in without ownership stays open for its owner to close.
        if (this.ownsHardwareBuffer)
            this.hardwareBuffer.close()
    }


    // Write object as parcelable.
    override fun writeToParcel(dest: Parcel?, flags: Int)
    {
        // A null destination writes nothing and raises no error.
        if (dest == null)
            return
        dest.writeParcelable(this.hardwareBuffer, 0)
        dest.writeInt(this.format)
        dest.writeLong(this.timestamp)
    }
}
