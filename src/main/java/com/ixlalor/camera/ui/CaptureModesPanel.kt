package com.ixlalor.camera.ui

import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component

/**
 * Capture modes panel.
 */
interface CaptureModesPanel : Component {
	// Companion objects.
	companion object {
		/**
		 * Flag for [expand] or [collapse] to skip animation.
		 */
		const val FLAG_NO_ANIMATION = 0x1

		/**
		 * Property of expanding progress.
		 */
		val PROP_EXPANDING_PROGRESS = PropertyKey("ExpandingProgress", Float::class.java, CaptureModesPanel::class.java, 0.0f)

		/**
		 * Property of linear expanding progress.
		 */
		val PROP_LINEAR_EXPANDING_PROGRESS = PropertyKey("LinearExpandingProgress", Float::class.java, CaptureModesPanel::class.java, 0.0f)

		/**
		 * Property of current state.
		 */
		val PROP_STATE = PropertyKey("State", CaptureModesPanel.State::class.java, CaptureModesPanel::class.java, CaptureModesPanel.State.COLLAPSED)

		/**
		 * Property of translation.
		 */
		val PROP_TRANSLATION = PropertyKey("Translation", Float::class.java, CaptureModesPanel::class.java, Float.NaN)
	}


	// State.
	enum class State {
		/**
		 * Only COLLAPSED counts as collapsed; the switchers treat any other state, including a
		 * drag, as a reason to ignore input.
		 */
		COLLAPSED,
		COLLAPSING,
		EXPANDING,
		EXPANDED,
		/**
		 * The panel is being moved by the user rather than animating toward either end state.
		 */
		DRAGGING
	}


	// Collapse panel.
	fun collapse(flags: Int = 0)


	// Disable collapsing/expanding.
	fun disable(flags: Int = 0): Handle


	// Expand panel.
	fun expand(flags: Int = 0)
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
