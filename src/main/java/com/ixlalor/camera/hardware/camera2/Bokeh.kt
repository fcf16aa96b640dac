package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera

/**
 * Standard camera interfaces of bokeh capture, which OPCamera2CoreImpl replaces by its own interfaces.
 */
interface Bokeh
{
	/**
	 * Standard camera interface of refocusable bokeh capture.
	 */
	interface RefocusableCamera : Camera
}
