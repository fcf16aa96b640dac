package com.ixlalor.util;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.ixlalor.base.Log;

/**
 * Utility routines related to content provider.
 */
public class ContentProviderUtils {

    /**
     * Callback for {@link #accessContentProvider(Context, Uri, int, AccessContentProviderCallback)}.
     */
    public interface AccessContentProviderCallback {
        /**
         * Callback for accessing content provider client.
         *
         * @param contentProviderClient Content provider client.
         * @param authority             Authority of content provider.
         * @throws RemoteException Throw by {@link ContentProviderClient}.
         */
        void onAccessContentProvider(ContentProviderClient contentProviderClient, Uri authority) throws RemoteException;
    }

    /** Log tag. */
    private static final String TAG = ContentProviderUtils.class.getSimpleName();

    /**
     * Acquire content provider client and invoke callback.
     *
     * @param context  Context.
     * @param uri      Authority of content provider.
     * @param callback Callback for accessing content provider client.
     * @return True - the operation is successful, False otherwise.
     */
    public static boolean accessContentProvider(Context context, Uri uri, int timeoutMs, final AccessContentProviderCallback callback) {
        // A null argument returns false without logging.
        if (context == null || uri == null || callback == null) {
            return false;
        }

        // try-with-resources closes the client even when the callback throws. The unstable client
        // lets a crash of the provider process surface as an exception instead of killing this
        // process. timeoutMs is not used.
        try (ContentProviderClient providerClient = context.getContentResolver().acquireUnstableContentProviderClient(uri)) {
            callback.onAccessContentProvider(providerClient, uri);

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "accessContentProvider() - Fail to access content provider client, uri : " + uri, e);

            return false;
        }
    }
}
