package com.ixlalor.camera.ui

import android.view.View

/**
 * Listener for clicking on toggle of AE lock.
 */
private class AELockToggleClickListener(val base: View, val impl: Touch3AControlImpl) : View.OnClickListener {
	// Called when clicked.
	override fun onClick(v: View) {
		// The base view and the clicked view are ignored; all handling is delegated to the
		// control.
		impl.onAELockToggleClicked()
	}
}
