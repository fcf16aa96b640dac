/*
 * Lets a SharedOwnershipImage whose root image supports IPC be sent through a Parcel. Writing
 * parcels only the root image. Reading rebuilds the root image and wraps it in a new instance, so
 * both ends share the same underlying image data.
 */
package com.ixlalor.camera.next.media

import android.os.Parcel
import android.os.Parcelable

/**
 * Shared ownership  Image which supports IPC mechanism.
 */
internal class SharedOwnershipIPCImage : SharedOwnershipImage, IPCImage
{
    // Companion object.
    companion object
    {
        /**
         * Creator of shared ownership IPC image.
         */
        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<SharedOwnershipIPCImage>
        {
            // Create from parcel.
            override fun createFromParcel(source: Parcel?): SharedOwnershipIPCImage
            {
                if (source != null)
                {
                    // A null Parcel or a missing root image falls through to the exception instead
                    // of returning a partial wrapper.
                    val rootImage = source.readParcelable<IPCImage>(IPCImage::class.java.classLoader)
                    if (rootImage != null)
                        return SharedOwnershipIPCImage(rootImage)
                }
                throw RuntimeException("Failed to build instance")
            }

            // Create array.
            override fun newArray(size: Int): Array<SharedOwnershipIPCImage?> = arrayOfNulls(size)
        }
    }


    // Constructor.
    constructor(image: IPCImage) : super(image as Image)


    // Describe contents.
    override fun describeContents(): Int = (this.rootImage as IPCImage).describeContents()


    // Write to parcel.
    override fun writeToParcel(dest: Parcel?, flags: Int)
    {
        // Nothing about this wrapper other than its root image is written.
        dest?.writeParcelable(this.rootImage as IPCImage, 0)
    }
}
