package com.ixlalor.camera.next.media

import com.ixlalor.base.BitFlag

/**
 * Type of media
 */
enum class MediaType(private val flag: Int) : BitFlag<MediaType> {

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

    /**
     * Get flag value
     */
    override fun getFlag() = this.flag
}
