package com.ixlalor.camera.ui

import android.graphics.Bitmap
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.camera.media.MediaInfo

/**
 * Thumbnail icon which shows last captured image.
 */
interface ThumbnailIcon : Component {

    // Methods.
    /**
     * Disable handling of touch event.
     * @param flags Additional control flags.
     * @return Token to disable handling of touch event.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle

    /**
     * Hide icon.
     * @param flags Additional control flags.
     * @return Token to cancel hiding icon.
     */
    @AccessOnDependencyThread
    fun hide(flags: Int = 0): Handle


    /**
     * Both keys pass 1 and null after the owner class; their meaning comes from PropertyKey, not
     * this interface.
     */
    companion object {


        // Properties.
        /**
         * Property for [MediaInfo].
         */
        val PROP_MEDIA_INFO: PropertyKey<MediaInfo> = PropertyKey("MediaInfo", MediaInfo::class.java, ThumbnailIcon::class.java, 1, null)

        /**
         * Property for thumbnail image.
         */
        val PROP_THUMBNAIL_IMAGE: PropertyKey<Bitmap> = PropertyKey("ThumbnailImage", Bitmap::class.java, ThumbnailIcon::class.java, 1, null)
    }
}
