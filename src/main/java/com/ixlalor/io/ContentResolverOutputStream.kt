package com.ixlalor.io

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files
import com.ixlalor.base.Log
import com.ixlalor.util.Feature
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * [OutputStream] for file creation using [ContentResolver], it will update file pending state by itself.
 */
class ContentResolverOutputStream : OutputStream {

    companion object {
        private const val TAG = "ContentResolverOutputStream"

        /**
         * Feature to enable trace log.
         */
        private val FEATURE_TRACE_LOG = Feature.create("Tracing.ContentResolverOutputStream")

        /** 'external' [Uri] for media files. */
        private val EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external")
    }

    /** [ContentResolver] instance for operation. */
    private val contentResolver: ContentResolver

    /** [Uri] of [MediaStore] content file. */
    val contentUri: Uri

    /** [FileOutputStream] for writing data to underlying file. */
    private val fileOutputStream: FileOutputStream

    /** True for stream has been closed. */
    private var isClosed: Boolean = false

    /**
     * Initialize new [ContentResolverOutputStream] instance.
     * @param contentResolver [ContentResolver] instance for file operation.
     * @param relativePath Relative path for output file.
     * @param displayName Display name for output file.
     */
    constructor(contentResolver: ContentResolver,
                relativePath: String,
                displayName: String) : super() {
        this.contentResolver = contentResolver
        // query [MediaStore] file with same relative path and display name
        val argsBundle = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                "${Files.FileColumns.RELATIVE_PATH}=? " +
                    "AND ${Files.FileColumns.DISPLAY_NAME}=?")
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                arrayOf(relativePath, displayName))
            // Below R there is no match-pending argument, so only R and later pass this option to
            // the query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
            }
        }
        // A null cursor means the query itself failed, and that becomes the IOException below.
        contentUri = contentResolver.query(EXTERNAL_CONTENT_URI, arrayOf(Files.FileColumns._ID), argsBundle, null)?.use {
            when {
                // file found
                it.moveToNext() -> {
                    // The _ID column is appended to the external content URI to address the found
                    // row.
                    val uri = EXTERNAL_CONTENT_URI.buildUpon()
                        .appendPath(it.getString(0))
                        .build()
                    val updateArgsBundle = ContentValues().apply {
                        // The row is set pending before writing, and exactly one row must change
                        // or the constructor fails.
                        put(Files.FileColumns.IS_PENDING, 1)
                    }
                    if (contentResolver.update(uri, updateArgsBundle, null, null) != 1) {
                        throw IOException("Fail to update pending column: $uri")
                    }
                    if (FEATURE_TRACE_LOG.isTrue)
                        Log.d(TAG, "File is updated: $uri")
                    uri
                }
                // create new file
                else -> {
                    // A new row is inserted already pending; close() clears the flag once writing
                    // is done.
                    val insertArgsBundle = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                        put(Files.FileColumns.IS_PENDING, 1)
                    }
                    val uri = contentResolver.insert(EXTERNAL_CONTENT_URI, insertArgsBundle)
                        ?: throw IOException("Fail to insert, uri: $EXTERNAL_CONTENT_URI, relative path: $relativePath, display name: $displayName")
                    if (FEATURE_TRACE_LOG.isTrue)
                        Log.d(TAG, "File is inserted: $uri")
                    uri
                }
            }
        } ?: throw IOException("Fail to query, uri: $EXTERNAL_CONTENT_URI, relative path: $relativePath, display name: $displayName")
        // open created file
        fileOutputStream = contentResolver.openFileDescriptor(contentUri, "wt")?.let {
            // The file is opened in "wt" mode, and a null descriptor becomes an IOException.
            ParcelFileDescriptor.AutoCloseOutputStream(it)
        } ?: throw IOException("Fail to open file, uri: $contentUri, relative path: $relativePath, display name: $displayName")
    }

    /**
     * Initialize new [ContentResolverOutputStream] instance to update exist [MediaStore] file.
     * @param contentResolver [ContentResolver] instance for file operation.
     * @param contentUri [Uri] of exist [MediaStore] file.
     */
    constructor(contentResolver: ContentResolver, contentUri: Uri) : super() {
        // The caller's URI must match exactly one row, otherwise no stream is opened.
        val updateArgsBundle = ContentValues().apply {
            put(Files.FileColumns.IS_PENDING, 1)
        }
        if (contentResolver.update(contentUri, updateArgsBundle, null, null) != 1) {
            throw IOException("Fail to update pending column: $contentUri")
        }
        if (FEATURE_TRACE_LOG.isTrue)
            Log.d(TAG, "File is updated: $contentUri")
        this.contentResolver = contentResolver
        this.contentUri = contentUri
        fileOutputStream = contentResolver.openFileDescriptor(contentUri, "wt")?.let {
            ParcelFileDescriptor.AutoCloseOutputStream(it)
        } ?: throw IOException("Fail to open file, uri: $contentUri")
    }

    /**
     * Close stream.
     */
    override fun close() {
        // Repeated close() calls return early once the pending flag has been cleared.
        if (isClosed)
            return
        fileOutputStream.close()
        val updateArgsBundle = ContentValues().apply {
            put(Files.FileColumns.IS_PENDING, 0)
        }
        // If this update fails, isClosed stays false, so a later close() tries the update again.
        if (contentResolver.update(contentUri, updateArgsBundle, null, null) != 1) {
            throw IOException("close() - Fail to update pending column to 0: $contentUri")
        }
        isClosed = true
        if (FEATURE_TRACE_LOG.isTrue)
            Log.d(TAG, "Stream is closed: $contentUri")
        super.close()
    }

    /**
     * Flush buffered data into file.
     */
    override fun flush() {
        // Each flush also syncs the descriptor to storage, not just the stream.
        fileOutputStream.flushAndSync()
    }

    override fun write(b: Int) {
        fileOutputStream.write(b)
    }

    /**
     * Forwarded directly so arrays are not written byte by byte.
     */
    override fun write(b: ByteArray) {
        fileOutputStream.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        fileOutputStream.write(b, off, len)
    }
}
