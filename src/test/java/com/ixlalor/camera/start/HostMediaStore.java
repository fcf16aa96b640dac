package com.ixlalor.camera.start;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the device's media provider (authority {@code media}), over Robolectric's
 * {@code FakeMediaProvider}, which keeps every item in one table: it answers a query of the images
 * collection or the video collection with the items of any kind, while a device's media provider
 * answers each collection with its own kind only; and it writes each new item's file under a name
 * with a random suffix, while a device keeps the display name asked for when no file has it. This one
 * passes everything to Robolectric's provider, adds the kind to the selection of a collection query
 * (by MIME type, as Robolectric's provider keeps no media type), and moves a new item's file to the
 * name asked for.
 */
public class HostMediaStore extends ContentProvider {

    /** Robolectric's media provider that holds the items. */
    private final ContentProvider store;

    // Create over Robolectric's media provider.
    private HostMediaStore(ContentProvider store) {
        this.store = store;
    }

    /**
     * Put this stand-in in place of Robolectric's media provider, keeping its items.
     */
    public static void install() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (ContentProviderClient client = resolver.acquireContentProviderClient(MediaStore.AUTHORITY)) {
            if (client == null || client.getLocalContentProvider() instanceof HostMediaStore)
                return;
            HostMediaStore host = new HostMediaStore(client.getLocalContentProvider());
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            info.exported = true;
            // attachInfo takes the authority from the info and calls onCreate, which touches
            // nothing in the wrapped store.
            host.attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, host);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The old form goes through the bundle form, so the kind condition applies to both.
        return this.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        String kind = kindOfCollection(uri);
        if (kind != null) {
            // Works on a copy, so the caller's bundle is never changed.
            queryArgs = queryArgs == null ? new Bundle() : new Bundle(queryArgs);
            String selection = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
            // The caller's selection is put in parentheses so an OR in it stays inside the kind
            // condition: "a OR b" on the images collection becomes "mime_type LIKE 'image/%' AND
            // (a OR b)".
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.MediaColumns.MIME_TYPE + " LIKE '" + kind + "/%'"
                    + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")"));
        }
        return this.store.query(uri, projection, queryArgs, signal);
    }

    @Override
    public String getType(Uri uri) {
        return this.store.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri item = this.store.insert(uri, values);
        if (item == null)
            return null;
        // keep the display name asked for as the file's name, unless a file has it
        try (Cursor c = this.store.query(item, new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                File file = new File(c.getString(0));
                File asked = new File(file.getParentFile(), c.getString(1));
                // The recorded path changes only while no file exists under either name. Content
                // already written under the first name is not left behind, and a file already
                // under the asked name is not taken over.
                if (!asked.exists() && !file.exists()) {
                    ContentValues data = new ContentValues();
                    data.put(MediaStore.MediaColumns.DATA, asked.getPath());
                    this.store.update(item, data, null, null);
                }
            }
        }
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return this.store.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return this.store.delete(uri, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return this.store.openFile(uri, mode);
    }

    // "image" or "video" for the URI of the images or video collection, else null.
    private static String kindOfCollection(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !"media".equals(path.get(2)))
            return null;
        switch (path.get(1)) {
            case "images":
                return "image";
            case "video":
                return "video";
            default:
                return null;
        }
    }
}
