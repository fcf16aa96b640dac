package com.ixlalor.camera.next.hardware.camera2

import android.renderscript.Allocation
import com.ixlalor.gl.GLThread

/**
 * Source of preview frames copied from GL preview context into an [Allocation].
 */
interface PreviewFrameSource
{
	/**
	 * The camera core.
	 */
	val core: Camera2CoreImpl

	/**
	 * GL thread which outputs preview.
	 */
	val glThread: GLThread

	/**
	 * Called on GL thread when a preview frame is available in [allocation].
	 */
	fun onPreviewFrameReceivedFromGLContext(allocation: Allocation)
}

/**
 * Receiver of preview frame copied from GL context (see [PreviewFrameReceiver]).
 */
typealias OnPreviewFrameReceivedFromGlContext = (Allocation) -> Unit

/**
 * Listener of buffers available in preview frame allocation (see [PreviewBufferListener]).
 */
internal typealias PreviewBufferAvailableListener = PreviewBufferListener
