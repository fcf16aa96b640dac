/*
 * Read-only extension properties over ActionPanel that expose visibility, the main and sub-panel
 * states, and Boolean checks that compare those states with COLLAPSED or EXPANDED.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.ThreadSafe

@ThreadSafe
inline val ActionPanel.isVisible: Boolean get() = this[ActionPanel.PROP_IS_VISIBLE]


/**
 * Exact match, so isCollapsed and isExpanded are both false in EXPANDING, COLLAPSING and the
 * default UNAVAILABLE.
 */
@ThreadSafe
inline val ActionPanel.isCollapsed: Boolean
    get() = (get(ActionPanel.PROP_PANEL_STATE) == ActionPanel.PanelState.COLLAPSED)


@ThreadSafe
inline val ActionPanel.isExpanded: Boolean
    get() = (get(ActionPanel.PROP_PANEL_STATE) == ActionPanel.PanelState.EXPANDED)


/**
 * Same comparison against PROP_SUB_PANEL_STATE, whose default UNAVAILABLE also makes both
 * sub-panel checks false.
 */
@ThreadSafe
inline val ActionPanel.isSubPanelCollapsed: Boolean
    get() = (get(ActionPanel.PROP_SUB_PANEL_STATE) == ActionPanel.PanelState.COLLAPSED)


@ThreadSafe
inline val ActionPanel.isSubPanelExpanded: Boolean
    get() = (get(ActionPanel.PROP_SUB_PANEL_STATE) == ActionPanel.PanelState.EXPANDED)


@ThreadSafe
inline val ActionPanel.panelState: ActionPanel.PanelState
    get() = this[ActionPanel.PROP_PANEL_STATE]


@ThreadSafe
inline val ActionPanel.subPanelState: ActionPanel.PanelState
    get() = this[ActionPanel.PROP_SUB_PANEL_STATE]
