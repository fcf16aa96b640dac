package com.ixlalor.camera.ui

import android.view.KeyEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadDependentObject

/**
 * Interface to handle key event.
 */
interface KeyEventHandler : ThreadDependentObject {
	/**
	 * Called when key was pressed.
	 *
	 * @param keyCode KeyEvent code.
	 * @param event KeyEvent.
	 * @return Result of event handling.
	 */
	@AccessOnDependencyThread
	fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult = KeyEventResult.IGNORE


	/**
	 * Called when key was released.
	 *
	 * @param keyCode KeyEvent code.
	 * @param event KeyEvent.
	 * @return Result of event handling.
	 */
	@AccessOnDependencyThread
	fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult = KeyEventResult.IGNORE
}
