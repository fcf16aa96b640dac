package com.ixlalor.camera.next.media

import android.os.Parcel

/**
 * Abstract image wrapper implementation for IPC image.
 *
 * @param image Image to wrap.
 */
abstract class AbstractIPCImageWrapper(image: IPCImage, planeBuildingAction: (Image)->List<ImagePlane> = DEFAULT_PLANE_BUILDING_ACTION)
    : AbstractImageWrapper(image, planeBuildingAction), IPCImage {

    /**
     * Describe contents.
     */
    override fun describeContents() = (rootImage as IPCImage).describeContents()

    /**
     * Write to parcel.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // Only the root image is written, so any wrapping layers are dropped and the receiver
        // rebuilds from the root alone.
        dest?.writeParcelable(rootImage as IPCImage, 0)
    }
}
