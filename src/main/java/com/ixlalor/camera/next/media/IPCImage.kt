package com.ixlalor.camera.next.media

import android.os.Parcelable

/**
 * Interface of image which can be passed to other process as [ParcelObject].
 */
interface IPCImage : Image, Parcelable {

}
