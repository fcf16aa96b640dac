// Stand-in for the phone maker's inner wrapper of hidden AccessibilityNodeInfo members
// (com.ixlalor.inner.view.accessibility.AccessibilityNodeInfoWrapper), which does not ship with the
// app.
package com.ixlalor.inner.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Hidden members of AccessibilityNodeInfo.
 */
public class AccessibilityNodeInfoWrapper {

    /**
     * Id of the root node.
     */
    public static final long ROOT_NODE_ID = AccessibilityNodeInfo.ROOT_NODE_ID;

    private AccessibilityNodeInfoWrapper() {
    }

    /**
     * Get the connection id of the node.
     */
    public static int getConnectionId(AccessibilityNodeInfo node) {
        return node.getConnectionId();
    }

    /**
     * Get the child node id at the index of the node's child id array.
     */
    public static long getValueFromLongArray(AccessibilityNodeInfo node, int index) {
        return node.getChildNodeIds().get(index);
    }
}
