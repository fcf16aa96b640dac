package com.ixlalor.camera.media

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.ixlalor.camera.next.media.MediaType

/**
 * [MediaInfo] read from the current row of a [Cursor] queried from MediaStore with the columns in
 * [COLUMNS_ALL].
 */
class MediaStoreMediaInfo(
        /** Type of media. */
        override val type: MediaType,
        cursor: Cursor,
        /** Content URI of cover for burst media. */
        override val burstCoverContentUri: Uri?,
        /** ID of burst photo group. */
        override val burstId: String?) : AbstractMediaInfo() {


    /**
     * COLUMNS_MIN has only _ID. A cursor queried with it still builds an instance, with every
     * optional field null and isPending false.
     */
    companion object {
        /**
         * Columns to query for creating [MediaStoreMediaInfo].
         */
        val COLUMNS_ALL = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.IS_PENDING)

        /**
         * Least columns to query, for counting media only.
         */
        val COLUMNS_MIN = arrayOf(MediaStore.MediaColumns._ID)
    }


    /** Content URI. */
    override val contentUri: Uri
    /** Name of media. */
    override val displayName: String?
    /** Size of media. */
    override val fileSize: Long?
    /** Whether media is pending or not. */
    override val isPending: Boolean
    /** Last modified time in milliseconds. */
    override val lastModifiedTime: Long?
    /** MIME type of media. */
    override val mimeType: String?
    /** Taken time in milliseconds. */
    override val takenTime: Long?


    init {
        // Every type other than VIDEO is addressed under the images collection.
        val baseUri = when (type) {
            MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // _ID is the one required column. getColumnIndexOrThrow throws if it was not queried.
        this.contentUri = ContentUris.withAppendedId(baseUri, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
        // The other columns are optional: a column that is absent from the projection, or null in
        // the row, gives null.
        this.displayName = cursor.getStringOrNull(MediaStore.MediaColumns.DISPLAY_NAME)
        this.fileSize = cursor.getLongOrNull(MediaStore.MediaColumns.SIZE)
        // A missing IS_PENDING column counts as not pending.
        this.isPending = (cursor.getLongOrNull(MediaStore.MediaColumns.IS_PENDING) ?: 0L) != 0L
        // DATE_MODIFIED is in seconds, DATE_TAKEN in milliseconds
        this.lastModifiedTime = cursor.getLongOrNull(MediaStore.MediaColumns.DATE_MODIFIED)?.let { it * 1000 }
        // MIME type is read as stored. It is not checked against type.
        this.mimeType = cursor.getStringOrNull(MediaStore.MediaColumns.MIME_TYPE)
        // DATE_TAKEN is already in milliseconds, so it is not scaled like DATE_MODIFIED. For
        // example, DATE_MODIFIED 1000 becomes 1,000,000 ms.
        this.takenTime = cursor.getLongOrNull(MediaStore.MediaColumns.DATE_TAKEN)
    }


    // Get long value of column, null if column is absent or null.
    private fun Cursor.getLongOrNull(column: String): Long? =
            this.getColumnIndex(column).takeIf { it >= 0 && !this.isNull(it) }?.let { this.getLong(it) }


    // Get string value of column, null if column is absent or null.
    private fun Cursor.getStringOrNull(column: String): String? =
            this.getColumnIndex(column).takeIf { it >= 0 && !this.isNull(it) }?.let { this.getString(it) }
}
