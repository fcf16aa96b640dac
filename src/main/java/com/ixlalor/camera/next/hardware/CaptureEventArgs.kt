package com.ixlalor.camera.next.hardware

import com.ixlalor.base.EventArgs

/**
 * Base class of capture event arguments.
 * @param frameIndex Frame index.
 * @param rawCaptureResult Raw capture result.
 * @param summary Capture summary.
 */
open class CaptureEventArgs(
	val frameIndex: Int = 0,
	val rawCaptureResult: Any? = null,
	val summary: CaptureSummary? = null
) : EventArgs()
