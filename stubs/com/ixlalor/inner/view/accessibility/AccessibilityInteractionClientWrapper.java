// Stand-in for the phone maker's inner wrapper of the hidden AccessibilityInteractionClient
// (com.ixlalor.inner.view.accessibility.AccessibilityInteractionClientWrapper), which does not ship
// with the app.
package com.ixlalor.inner.view.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Calls of the hidden AccessibilityInteractionClient.
 */
public class AccessibilityInteractionClientWrapper {

    private AccessibilityInteractionClientWrapper() {
    }

    /**
     * Find a node by its accessibility id.
     */
    public static AccessibilityNodeInfo findAccessibilityNodeInfoByAccessibilityId(int connectionId, int accessibilityWindowId,
            long accessibilityNodeId, boolean bypassCache, int flags, Bundle arguments) {
        return AccessibilityInteractionClient.getInstance().findAccessibilityNodeInfoByAccessibilityId(connectionId,
                accessibilityWindowId, accessibilityNodeId, bypassCache, flags, arguments);
    }
}
