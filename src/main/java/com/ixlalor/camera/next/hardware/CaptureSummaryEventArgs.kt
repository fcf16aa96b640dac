package com.ixlalor.camera.next.hardware

import com.ixlalor.base.EventArgs

/**
 * Arguments of [CaptureSummary] event.
 */
class CaptureSummaryEventArgs(
	/** Capture summary. */
	val summary: CaptureSummary) : EventArgs()
