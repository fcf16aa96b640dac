package com.ixlalor.camera.ui.actionpanel

/**
 * Primary action panel.
 */
interface PrimaryActionPanel : ActionPanel
