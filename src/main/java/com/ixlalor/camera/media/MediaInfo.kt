package com.ixlalor.camera.media

import android.net.Uri

import com.ixlalor.camera.next.media.MediaType

/**
 * Media information.
 */
interface MediaInfo {

    /**
     * Get content URI of cover for burst media.
     */
    val burstCoverContentUri: Uri?

    /**
     * ID of burst photo group.
     */
    val burstId: String?

    /**
     * Get content URI.
     */
    val contentUri: Uri

    /**
     * Get name of media.
     */
    val displayName: String?

    /**
     * Get size of media.
     */
    val fileSize: Long?

    /**
     * Check whether media is pending or not.
     */
    val isPending: Boolean

    /**
     * Check whether media is temporary or not.
     */
    val isTemporary: Boolean

    /**
     * Get last modified time.
     */
    val lastModifiedTime: Long?

    /**
     * Get MIME type of media.
     */
    val mimeType: String?

    /**
     * Get taken time.
     */
    val takenTime: Long?

    /**
     * Get type of media.
     */
    val type: MediaType
}
