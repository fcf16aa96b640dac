package com.ixlalor.camera.ui

import android.view.ViewGroup

/**
 * Class for action when tutorial is dismissed.
 */
internal class TutorialUiClearAction(private val group: ViewGroup) : () -> Unit {
	/**
	 * This removes every child of the group, not only the tutorial views.
	 */
	override fun invoke() { this.group.removeAllViews() }
}
