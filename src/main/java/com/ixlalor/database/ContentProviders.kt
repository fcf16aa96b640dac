/*
 * Acquires an unstable client for a content URI, passes it to a callback and closes it afterwards,
 * returning whether that worked. The Context overloads forward to the ContentResolver ones, and
 * the handler overloads post the same call when a handler is given. Failures to acquire a client,
 * and anything the callback throws, are logged and become false. The query helpers copy each
 * result row into a ContentValues.
 */
package com.ixlalor.database

import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import com.ixlalor.base.Log

private const val TAG = "ContentProviders"

// Access connten provider via context.
fun Context.accessContentProvider(contentUri: Uri, callback: ContentProviderAccessCallback): Boolean =
    contentResolver.access(contentUri, callback)

// Access content provider.
fun Context.accessContentProvider(contentUri: Uri, callback: ContentProviderAccessCallback, arg: Any?) : Boolean =
    contentResolver.access(contentUri, callback, arg)

// Access content provider via context.
fun Context.accessContentProvider(contentUri: Uri, callback: ContentProviderAccessCallback, handler: Handler?) : Boolean =
    contentResolver.access(contentUri, callback, handler)

// Access content provider via context.
fun Context.accessContentProvider(contentUri: Uri, callback: ContentProviderAccessCallback, arg: Any?, handler: Handler?) : Boolean =
    contentResolver.access(contentUri, callback, arg, handler)

// Access content provider.
fun ContentResolver.access(contentUri: Uri, callback: ContentProviderAccessCallback, handler: Handler?): Boolean =
    access(contentUri, callback, null, handler)

// Access content provider.
fun ContentResolver.access(contentUri: Uri, callback: ContentProviderAccessCallback, arg: Any?, handler: Handler?): Boolean {
    // Without a handler the access runs on the calling thread, and its own result is returned.
    if (handler == null)
        return access(contentUri, callback, arg)
    // Here true only means the runnable was queued; the result of the later access is dropped.
    return handler.post {
        access(contentUri, callback, arg)
    }
}

// Access connten provider.
fun ContentResolver.access(contentUri: Uri, callback: ContentProviderAccessCallback): Boolean {
    try {
        // Null is returned when no provider matches the URI.
        val client = acquireUnstableContentProviderClient(contentUri)
        if (client == null) {
            Log.e(TAG, "access() - Failed to acquire client for $contentUri")
            return false
        }
        // use closes the client even if the callback throws, so callbacks must not keep the client
        // past onAccess.
        client.use {
            callback.onAccess(it, contentUri, null)
        }
        return true
    } catch (ex: Throwable) {
        Log.e(TAG, "access() - Error occurred while accessing $contentUri", ex)
        return false
    }
}

// Access connten provider.
fun ContentResolver.access(contentUri: Uri, callback: ContentProviderAccessCallback, arg: Any?): Boolean {
    try {
        val client = acquireUnstableContentProviderClient(contentUri)
        if (client == null) {
            Log.e(TAG, "access() - Failed to acquire client for $contentUri")
            return false
        }
        client.use {
            // arg is forwarded here instead of the null that the two-argument overload passes.
            callback.onAccess(it, contentUri, arg)
        }
        return true
    } catch (ex: Throwable) {
        Log.e(TAG, "access() - Error occurred while accessing $contentUri", ex)
        return false
    }
}

// Query content provider as list of content values.
fun ContentProviderClient.queryAsContentValues(contentUri: Uri, columns: Array<String>?, selection: String?, selectionArgs: Array<Any?>?): List<ContentValues> =
    queryAsContentValues(contentUri, columns, selection, selectionArgs, null)

// Query content provider as list of content values.
fun ContentProviderClient.queryAsContentValues(contentUri: Uri, columns: Array<String>?, selection: String?, selectionArgs: Array<Any?>?, sortOrder: String?): List<ContentValues> {
    // Before the query runs, strings pass through unchanged, other values use toString, nulls stay
    // null and an empty array becomes null; for example, arrayOf(5, "a", null) becomes ["5", "a",
    // null]. A query exception yields an empty list, the same result as a query with no rows.
    val cursor = try {
        // Empty selection arguments are passed as null
        this.query(contentUri, columns, selection, selectionArgs?.let { if (it.isNotEmpty()) Array(it.size) { index -> (it[index] as? String) ?: it[index]?.toString() } else null }, sortOrder)
    } catch (ex: Throwable) {
        Log.e(TAG, "queryAsContentValues() - Failed to query $contentUri", ex)
        return emptyList()
    }
    // A null cursor is logged and also yields an empty list.
    return cursor?.use {
        // The list is sized from the row count; moveToNext starts before the first row, so each
        // row is read once.
        val result = ArrayList<ContentValues>(it.count)
        while (it.moveToNext()) {
            result.add(it.readAsContentValues())
        }
        result
    } ?: run {
        Log.e(TAG, "queryAsContentValues() - Failed to query $contentUri")
        emptyList()
    }
}
