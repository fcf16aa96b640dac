/*
 * Declares a component for shutter feedback: callers get a Handle that suppresses the default
 * shutter animation, or play it themselves, possibly getting null.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.component.Component

interface ShutterEffect: Component {
	/**
	 * Disable default shutter animation.
	 */
	fun disableDefaultShutterAnimation(): Handle

	/**
	 * Play shutter animation.
	 */
	@AccessOnDependencyThread
	fun playShutterAnimation(): Handle?
}
