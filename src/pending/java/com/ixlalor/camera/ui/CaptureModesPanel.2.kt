package com.ixlalor.camera.ui

import com.ixlalor.base.ThreadSafe

/**
 * Capture modes panel.
 */
@ThreadSafe
interface CaptureModesPanel : Handle {

    /**
     * Panel expanding/collapsing state.
     */
    enum class State {
        /**
         * Dragging
         */
        DRAGGING,
        /**
         * Expanded
         */
        EXPANDED,
        /**
         * Collapsed
         */
        COLLAPSED,
        /**
         * Expanding
         */
        EXPANDING,
        /**
         * Collapsing
         */
        COLLAPSING,
    }


    /**
     * Each key carries a default that is returned until the panel sets a value, so a new panel
     * reads as collapsed with zero progress and zero translation. Callers should treat these as
     * read-only and observe changes through the property callbacks.
     */
    companion object {

        /**
         * Read-only property for collapse of expanding progress in percentage (0.0 to 1.0).
         */
        @JvmStatic
        val PROP_EXPANDING_PROGRESS = Handle.createPropertyKey<Float>("ExpandingProgress", 0.0f);

        /**
         * Read-only property for state of expanding/collapsing.
         */
        @JvmStatic
        val PROP_STATE = Handle.createPropertyKey<State>("State", State.COLLAPSED);

        /**
         * Read-only property for Y-axis translation of collapsed panel in pixels.
         */
        @JvmStatic
        val PROP_TRANSLATION = Handle.createPropertyKey<Float>("Translation", 0.0f);
    }
}




// Get current progress of expanding.
@ThreadSafe
val CaptureModesPanel.expandingProgress
    get() = get(CaptureModesPanel.PROP_EXPANDING_PROGRESS);


// Get whether panel is collapsed or not.
@ThreadSafe
val CaptureModesPanel.isCollapsed
    get() = (get(CaptureModesPanel.PROP_STATE) == CaptureModesPanel.State.COLLAPSED)


// Get whether panel is collapsing or collapsed.
@ThreadSafe
val CaptureModesPanel.isCollapsingOrCollapsed
    get() = (get(CaptureModesPanel.PROP_STATE) == CaptureModesPanel.State.COLLAPSING
            || get(CaptureModesPanel.PROP_STATE) == CaptureModesPanel.State.COLLAPSED)


// Get whether panel is dragging or not.
@ThreadSafe
val CaptureModesPanel.isDragging
    get() = (get(CaptureModesPanel.PROP_STATE) == CaptureModesPanel.State.DRAGGING)


// Get whether panel is expanded or not.
@ThreadSafe
val CaptureModesPanel.isExpanded
    get() = (get(CaptureModesPanel.PROP_STATE) == CaptureModesPanel.State.EXPANDED)


// Get whether panel is expanding or expanded.
@ThreadSafe
val CaptureModesPanel.isExpandingOrExpanded
    get() = (get(CaptureModesPanel.PROP_STATE) == CaptureModesPanel.State.EXPANDING
            || get(CaptureModesPanel.PROP_STATE) == CaptureModesPanel.State.EXPANDED)


// Get current state of expanding/collapsing.
@ThreadSafe
val CaptureModesPanel.state
    get() = get(CaptureModesPanel.PROP_STATE)


// Get current Y-axis translation in pixels.
// Only valid when panel is collapsed.
@ThreadSafe
val CaptureModesPanel.translation
    get() = get(CaptureModesPanel.PROP_TRANSLATION);
