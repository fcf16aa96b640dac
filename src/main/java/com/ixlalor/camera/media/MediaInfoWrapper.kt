/*
 * Wraps another MediaInfo and forwards every property to it except isTemporary, which is fixed at
 * construction; asTemporary and asNonTemporary use this to change the flag without rebuilding the
 * data. Because AbstractMediaInfo's equals also compares isTemporary, the wrapper and the media it
 * wraps are unequal, though both hash by contentUri.
 */
package com.ixlalor.camera.media

import android.net.Uri

import com.ixlalor.camera.next.media.MediaType

/**
 * Wrapped media information.
 */
class MediaInfoWrapper(private val mediaInfo: MediaInfo, override val isTemporary: Boolean) : AbstractMediaInfo()  {

    // Properties
    override val burstCoverContentUri: Uri?
        get() = this.mediaInfo.burstCoverContentUri
    override val burstId: String?
        get() = this.mediaInfo.burstId
    override val contentUri: Uri
        get() = this.mediaInfo.contentUri
    override val displayName: String?
        get() = this.mediaInfo.displayName
    override val fileSize: Long?
        get() = this.mediaInfo.fileSize
    /**
     * Forwarding is needed because AbstractMediaInfo would otherwise report false.
     */
    override val isPending: Boolean
        get() = this.mediaInfo.isPending
    override val lastModifiedTime: Long?
        get() = this.mediaInfo.lastModifiedTime
    override val mimeType: String?
        get() = this.mediaInfo.mimeType
    override val takenTime: Long?
        get() = this.mediaInfo.takenTime
    override val type: MediaType
        get() = this.mediaInfo.type
}
