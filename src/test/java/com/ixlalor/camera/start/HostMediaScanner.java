package com.ixlalor.camera.start;

import android.content.Context;
import android.media.MediaScannerConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Stand-in for the device's media scanner service: Robolectric's MediaScannerConnection records the
 * files asked to be scanned but never reports a scan completed, while a device's scanner reports each
 * file on its own thread. This one reports each file scanned, from a thread of its own, with no
 * content URI (the media store row of a picture is the one the app inserted before writing it).
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner extends ShadowMediaScannerConnection {

    /**
     * Scan files and report each scan completed.
     * @param context Context.
     * @param paths Paths of the files.
     * @param mimeTypes MIME types of the files, may be null.
     * @param callback Callback, may be null.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
        // Robolectric still records the scanned files.
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        // With no callback or no paths there is nothing to report.
        if (callback == null || paths == null)
            return;
        // Completions are reported in the order of paths, with a null URI.
        Thread scanner = new Thread(() -> {
            for (String path : paths)
                callback.onScanCompleted(path, null);
        }, "Host media scanner");
        // As a daemon, the thread does not keep the JVM from exiting.
        scanner.setDaemon(true);
        scanner.start();
    }
}
