package com.ixlalor.camera.next.hardware.camera2

import android.graphics.ImageFormat
import android.util.Size
import android.view.Surface
import java.util.Locale

/**
 * Information of output stream.
 *
 * @property physicalCameraId Physical ID of camera, null for logical camera.
 * @property width Width in pixels.
 * @property height Height in pixels.
 * @property format Image format.
 * @property usage Stream usage.
 * @property surface Surface.
 */
data class OutputStreamInfo(val physicalCameraId:String?, val surface:Surface, val width:Int, val height:Int, val format:Int, val usage:OutputStreamUsage){

    // Constructor.
    constructor(surface:Surface, width:Int, height:Int, format:Int, usage:OutputStreamUsage) : this(null, surface, width, height, format, usage)
    /**
     * Width and height are copied from the Size at construction, so equality compares the numbers,
     * not the Size object.
     */
    constructor(physicalCameraId:String?, surface:Surface, size:Size, format:Int, usage:OutputStreamUsage) : this(physicalCameraId, surface, size.width, size.height, format, usage)
    /**
     * A null physical ID marks a stream on the logical camera.
     */
    constructor(surface:Surface, size:Size, format:Int, usage:OutputStreamUsage) : this(null, surface, size.width, size.height, format, usage)

    // Check whether contains NV21 postview or not.
    val isNv21Postview : Boolean
        get() = (usage == OutputStreamUsage.POSTVIEW && format == ImageFormat.NV21)

    // Check whether contains NV21 preview or not.
    val isNv21Preview : Boolean
        get() = (usage == OutputStreamUsage.PREVIEW && format == ImageFormat.NV21)

    // Check whether contains picture or not.
    val isPicture : Boolean
        get() = (usage == OutputStreamUsage.PICTURE)

    // Check whether contains postview or not.
    val isPostview : Boolean
        get() = (usage == OutputStreamUsage.POSTVIEW)

    // Check whether contains preview or not.
    val isPreview : Boolean
        get() = (usage == OutputStreamUsage.PREVIEW)

    // Check whether contains private format.
    val isPrivateFormat : Boolean
        get() = (format == ImageFormat.PRIVATE)

    // Check whether contains video or not.
    val isVideo : Boolean
        get() = (usage == OutputStreamUsage.VIDEO)

    // Check whether contains realtime or not.
    val isRealTime : Boolean
        get() = (usage == OutputStreamUsage.REALTIME)

    // Check whether contains YUV postview or not.
    val isYuvPostview : Boolean
        get() = (usage == OutputStreamUsage.POSTVIEW && format == ImageFormat.YUV_420_888)

    // Check whether contains YUV preview or not.
    val isYuvPreview : Boolean
        get() = (usage == OutputStreamUsage.REALTIME && format == ImageFormat.YUV_420_888)

    // Convert to string.
    override fun toString(): String {
        // The camera ID is printed only for physical streams, e.g. "OutputStreamInfo(1920x1080,
        // 35, PREVIEW, Camera:2, ...)".
        return (if (this.physicalCameraId == null)
            String.format(Locale.US, "OutputStreamInfo(%dx%d, %d, %s, %s)", this.width, this.height, this.format, this.usage, this.surface)
        else
            String.format(Locale.US, "OutputStreamInfo(%dx%d, %d, %s, Camera:%s, %s)", this.width, this.height, this.format, this.usage, this.physicalCameraId, this.surface))
    }
}
