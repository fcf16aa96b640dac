package com.ixlalor.camera.ui

import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.capturemode.CaptureModeManager

/**
 * Callback for searching CaptureModeManager component.
 */
internal class CaptureModeManagerSearchCallback(val impl: Touch3AControlImpl)
	: ComponentSearchCallback<Any>
{
	// Called when CaptureModeManager component found.
	override fun onComponentFound(component: Any) {
		// save
		val captureModeManager = component as CaptureModeManager
		// The manager is stored first; every capture mode change then only schedules a UI update
		// with flag 2048 rather than updating immediately.
		impl.captureModeManager = captureModeManager

		// monitor properties
		captureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODE, { _, _, _ ->
			impl.scheduleUpdateUI(2048L)
		})
	}
}
