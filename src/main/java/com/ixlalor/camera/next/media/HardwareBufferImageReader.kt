/*
 * Turns system images from a reader configured with ImageFormat.PRIVATE into HardwareBufferImage
 * instances, wrapped so that they can be parcelled and released as one unit. onBuildImage wraps
 * the system image's HardwareBuffer without taking ownership and keeps the system image in the
 * wrapper. The wrapper's release frees the wrapped image first and then closes the system image.
 */
package com.ixlalor.camera.next.media

import android.graphics.ImageFormat
import android.os.Parcel
import android.os.Parcelable
import com.ixlalor.base.ThreadSafe

/**
 * [ImageReader] for [HardwareBufferImage].
 */
class HardwareBufferImageReader : ImageReader
{
    // Wrapper of HardwareBufferImage.
    private class HardwareBufferImageWrapper : AbstractIPCImageWrapper
    {
        // Constants.
        companion object
        {
            // Fields.
            @JvmField val CREATOR = object : Parcelable.Creator<HardwareBufferImageWrapper>
            {
                override fun newArray(size: Int): Array<HardwareBufferImageWrapper?> = arrayOfNulls(size)
                override fun createFromParcel(source: Parcel?): HardwareBufferImageWrapper
                {
                    if (source != null)
                    {
                        // A wrapper read from a Parcel has no system image, so its release only
                        // releases the wrapped image, which owns the buffer it was read with.
                        val wrappedImage = source.readParcelable<HardwareBufferImage?>(HardwareBufferImage::class.java.classLoader)
                        if (wrappedImage != null)
                            return HardwareBufferImageWrapper(null, wrappedImage)
                    }
                    throw RuntimeException("Failed to read HardwareBufferImage from Parcel")
                }
            }
        }


        // Private fields.
        private val systemImage: android.media.Image?


        // Constructor.
        constructor(systemImage: android.media.Image?, wrappedImage: HardwareBufferImage) : super(wrappedImage)
        {
            this.systemImage = systemImage
        }


        // Release.
        override fun onRelease(finalizing: Boolean)
        {
            // super call
            super.onRelease(finalizing)

            // close
            this.wrappedImage.release()
            // Closing comes after the wrapped image has unlocked the layers, because the system
            // image owns the hardware buffer.
            this.systemImage?.close()
        }
    }


    // Constructor.
    constructor(width: Int, height: Int, maxImageCount: Int) : super(width, height, ImageFormat.PRIVATE, maxImageCount)


    // Build CameraNext Image.
    @ThreadSafe
    override fun onBuildImage(systemImage: android.media.Image): Image
    {
        // get HardwareBuffer
        val hardwareBuffer = systemImage.hardwareBuffer
        if (hardwareBuffer == null)
            // A system image without a HardwareBuffer cannot be wrapped, so building fails here.
            throw RuntimeException("Ho HardwareBuffer in image")

        // build CameraNext Image
        val timestamp = systemImage.timestamp
        // Ownership stays with the system image, so releasing the wrapped image unlocks the buffer
        // but does not close it.
        val wrappedImage = HardwareBufferImage(hardwareBuffer, ImageFormat.NV21, timestamp, false)

        // build wrapper of HardwareBufferImage
        return HardwareBufferImageWrapper(systemImage, wrappedImage)
    }
}
