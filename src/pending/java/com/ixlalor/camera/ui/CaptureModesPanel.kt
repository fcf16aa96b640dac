package com.ixlalor.camera.ui

import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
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
