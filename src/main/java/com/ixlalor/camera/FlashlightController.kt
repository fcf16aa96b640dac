package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.component.Component

/**
 * Interface to control flashlight.
 */
interface FlashlightController: Component {

	/**
	 * Turn on flashlight.
	 *
	 * @return Handle to turn off flashlight.
	 */
	@AccessOnDependencyThread
	fun turnOn(flags: Int = 0): Handle
}
