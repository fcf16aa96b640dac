package com.ixlalor.camera.ui

import com.ixlalor.base.component.ComponentSearchCallback

/**
 * Callback for searching Viewfinder component.
 */
internal class ViewfinderSearchCallback(val impl: Touch3AControlImpl)
	: ComponentSearchCallback<Any>
{
	// Called when Viewfinder component found.
	override fun onComponentFound(component: Any) {
		// prepare
		val viewfinder = component as Viewfinder
		// The viewfinder is stored before the listener is added and before the first update, so
		// updateValid3ABoundsOnViewfinder can read it on both paths.
		impl.viewfinder = viewfinder

		// monitor property changed event
		viewfinder.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, { _, _, _ ->
			impl.updateValid3ABoundsOnViewfinder()
		})

		// update UI
		impl.updateValid3ABoundsOnViewfinder()
	}
}
