/*
 * Checks that ContentResolverOutputStream, given a relative path and name the media provider
 * already holds, writes to that existing row's file. A Robolectric content provider registered
 * under the MediaStore authority keeps pending flags by row id and serves one temp file for every
 * row.
 */
package com.ixlalor.io

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * Writing a file of a relative path and name through [ContentResolverOutputStream].
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContentResolverOutputStreamTest {

    /**
     * Media provider whose files all have the path and name asked for; a query answers pending files as the
     * device's media provider does (QUERY_ARG_MATCH_PENDING, else none of them).
     */
    class Media : ContentProvider() {
        /**
         * Row ids mapped to their pending flag; id 7 starts as a non-pending row, and every
         * default query finds it.
         */
        val pending = mutableMapOf(7L to false)
        val file: File = File.createTempFile("media", ".txt")
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            query(uri, projection, null, null)
        override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor {
            // Without query args the match is MATCH_DEFAULT, so the selection-based query above
            // sees only non-pending rows.
            val match = queryArgs?.getInt(MediaStore.QUERY_ARG_MATCH_PENDING) ?: MediaStore.MATCH_DEFAULT
            return MatrixCursor(arrayOf(MediaStore.Files.FileColumns._ID)).apply {
                for ((id, isPending) in pending)
                    // MATCH_INCLUDE keeps every row, MATCH_ONLY keeps only pending ones, and any
                    // other match keeps only non-pending ones; with the initial map, a default
                    // query returns id 7.
                    if (match == MediaStore.MATCH_INCLUDE || isPending == (match == MediaStore.MATCH_ONLY))
                        addRow(arrayOf(id))
            }
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Each insert adds the next id as pending: from one row, the new key is 1 + 7 = 8, and
            // the returned Uri ends in 2 + 6 = 8.
            pending[pending.size + 7L] = true
            return Uri.withAppendedPath(uri, "${pending.size + 6}")
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
            // The Uri's last segment is the row id; IS_PENDING 1 marks the row pending, and any
            // other value or an absent one clears it.
            pending[uri.lastPathSegment!!.toLong()] = values!!.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1
            return 1
        }
        /**
         * Every Uri opens the same temp file, so the test reads the written bytes back from
         * media.file.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }


    @Test
    fun existingFileIsWrittenInPlace() {
        // Registering under MediaStore.AUTHORITY makes the application's content resolver reach
        // this provider.
        val media = Robolectric.buildContentProvider(Media::class.java).create(MediaStore.AUTHORITY).get()
        val stream = ContentResolverOutputStream(RuntimeEnvironment.getApplication().contentResolver, "Documents/Test/", "a.txt")
        stream.use { it.write("new".toByteArray()) }
        assertEquals(MediaStore.Files.getContentUri("external", 7), stream.contentUri)
        // An insert would have added key 8, so an unchanged map shows the existing row was reused
        // and left non-pending.
        assertEquals(mapOf(7L to false), media.pending)
        assertEquals("new", media.file.readText())
    }
}
