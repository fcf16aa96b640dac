package com.ixlalor.camera.next.media

import com.ixlalor.base.BitFlag

/**
 * Type of media
 */
enum class MediaType(override val flag: Int) : BitFlag<MediaType> {

    /**
     * Undefined
     */
    UNDEFINED(0x0),

    /**
     * Photo
     */
    PHOTO(0x1),

    /**
     * Video
     */
    VIDEO(0x2);

}
