// Stand-in for the phone maker's inner wrapper of hidden RemoteViews members
// (com.ixlalor.inner.widget.RemoteViewsWrapper), which does not ship with the app.
package com.ixlalor.inner.widget;

import android.graphics.PorterDuff;
import android.widget.RemoteViews;

/**
 * Hidden members of RemoteViews.
 */
public class RemoteViewsWrapper {

    private RemoteViewsWrapper() {
    }

    /**
     * Estimate the memory the remote views use.
     */
    public static int estimateMemoryUsage(RemoteViews remoteViews) {
        return remoteViews.estimateMemoryUsage();
    }

    /**
     * Tint the drawable (or background) of a view of the remote views.
     */
    public static void setDrawableTint(RemoteViews remoteViews, int viewId, boolean targetBackground, int colorFilter, PorterDuff.Mode mode) {
        remoteViews.setDrawableTint(viewId, targetBackground, colorFilter, mode);
    }
}
