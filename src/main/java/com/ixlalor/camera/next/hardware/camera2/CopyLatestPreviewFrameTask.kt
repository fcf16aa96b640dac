/*
 * Renders the latest GL preview frame into a RenderScript RGBA_8888 allocation on the GL thread.
 * The invoke body reuses the RenderScript and the preview-frame allocation stored on
 * Camera2CoreImpl, and rebuilds the allocation and its EGL surface whenever the requested frame
 * size changes. Threads waiting on lock are woken with notifyAll on every early exit and on any
 * exception. On success nothing is notified here; the frame instead arrives through the
 * PreviewBufferAvailableListener registered on the allocation.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.Type
import android.util.Size

import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image
import com.ixlalor.gl.GLThread

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Also acts as the PreviewFrameSource given to that listener, exposing the core and forwarding
 * each received allocation to the supplied callback.
 */
class CopyLatestPreviewFrameTask(
	val onPreviewFrameReceivedFromGlContext: OnPreviewFrameReceivedFromGlContext,
	val lock: Any,
	val cancelled: BooleanRef,
    override val glThread: GLThread,
    val camera2Core: Camera2CoreImpl,
    val frame: ObjectRef<Image?>,
    val frameSize: Size,
    val params: Camera.PreviewParams
) : () -> Unit, PreviewFrameSource {
	/**
	 * The camera core.
	 */
	override val core: Camera2CoreImpl
		get() = this.camera2Core

	/**
	 * Forward preview frame received from GL context.
	 */
	override fun onPreviewFrameReceivedFromGLContext(allocation: Allocation) = this.onPreviewFrameReceivedFromGlContext(allocation)

	override fun invoke() {
		// whether copy operation completed, otherwise lock is notified on failure
		var completed = false
		try {
			// check GL context ready
			if (camera2Core.eglSurfaceHandle.isInvalid) {
				// Without a valid preview EGL surface nothing can be rendered, so waiters are
				// released at once.
				synchronized(lock, { (lock as Object).notifyAll() })
				completed = true
				return
			}

			// check properties after GL context ready
			Log.d(camera2Core.TAG, "copyLatestPreviewFrame() - Target size of frame from GL preview: $frameSize")
			val width = frameSize.width
			val height = frameSize.height

			// Prepare RenderScript
			var renderScript = Camera2CoreImpl.glRenderScript
			// The RenderScript is held in a class-level field of Camera2CoreImpl, so it is created
			// on first use and shared by later tasks.
			if (renderScript == null) {
				Log.d(camera2Core.TAG, "copyLatestPreviewFrame() - Create RenderScript on GL thread")
				renderScript = RenderScript.create(camera2Core.context.applicationContext)
				Camera2CoreImpl.glRenderScript = renderScript
			}

			// re-create frame allocation if size of frame changed
            var frameAllocation = camera2Core.glPreviewFrameAllocation
			if (frameAllocation != null) {
				val frameAllocationType = frameAllocation.type
				// Example: an existing 1280x720 allocation with a 1920x1080 frameSize fails this
				// check and is replaced, while an equal size keeps both the allocation and its EGL
				// surface.
				if (frameAllocationType.getX() != width || frameAllocationType.y != height) {
                    Log.d(camera2Core.TAG, "copyLatestPreviewFrame() - Resize allocation on GL thread")
                    val oldFrameAllocation = frameAllocation

                    // The EGL surface was built on the old allocation's Surface, so it is closed
                    // before the allocation is destroyed. The handle returned by close is stored
                    // so the check below can build a surface for the new allocation.
                    camera2Core.glPreviewFrameAllocationEglSurfaceHandle = camera2Core.glPreviewFrameAllocationEglSurfaceHandle.close()
                    oldFrameAllocation.destroy()

                    // USAGE_IO_INPUT makes the allocation a Surface consumer that GL can render
                    // into.
                    frameAllocation = Allocation.createTyped(renderScript, Type.createXY(renderScript,
                            Element.RGBA_8888(renderScript), width, height),
                            Allocation.USAGE_SCRIPT or Allocation.USAGE_IO_INPUT)
                    camera2Core.glPreviewFrameAllocation = frameAllocation
				}
			}

			// allocate frame allocation
			if (frameAllocation == null) {
				Log.d(camera2Core.TAG, "copyLatestPreviewFrame() - Create allocation on GL thread")
                // Any surface handle still stored cannot belong to the allocation created here, so
                // it is closed first.
                camera2Core.glPreviewFrameAllocationEglSurfaceHandle = camera2Core.glPreviewFrameAllocationEglSurfaceHandle.close()
                frameAllocation = Allocation.createTyped(renderScript, Type.createXY(renderScript,
                        Element.RGBA_8888(renderScript), width, height),
                        Allocation.USAGE_SCRIPT or Allocation.USAGE_IO_INPUT)
                camera2Core.glPreviewFrameAllocation = frameAllocation
			}

			// create output EGL surface
            if (camera2Core.glPreviewFrameAllocationEglSurfaceHandle.isInvalid) {
                Log.d(camera2Core.TAG, "copyLatestPreviewFrame() - Create EGL surface of allocation")
                val handle = glThread.createEglSurface(frameAllocation!!.surface, width, height)
                if (handle.isInvalid) {
                    Log.e(camera2Core.TAG, "copyLatestPreviewFrame() - Failed to create EGL surface of allocation")
                    synchronized(lock, { (lock as Object).notifyAll() })
                    completed = true
                    return
                } else
                    camera2Core.glPreviewFrameAllocationEglSurfaceHandle = handle
            }

            // set listener on allocation
            frameAllocation!!.setOnBufferAvailableListener(PreviewBufferAvailableListener(this@CopyLatestPreviewFrameTask,frameAllocation))

			// render preview frame to EGL surface of allocation
			Log.w(camera2Core.TAG, "copyLatestPreviewFrame() - Copy frame from preview context [start]")
			// A false result means no buffer will reach the allocation, so waiters must be
			// released here.
			val outputResult = camera2Core.outputGLPreview(params, camera2Core.glPreviewFrameAllocationEglSurfaceHandle)
			if (!outputResult) {
				Log.e(camera2Core.TAG, "copyLatestPreviewFrame() - Failed to output preview")
				synchronized(lock, { (lock as Object).notifyAll() })
				completed = true
				return
			}
			Log.w(camera2Core.TAG, "copyLatestPreviewFrame() - Copy frame from preview context [end]")

			// mark copy operation completed
			completed = true

			Log.w(camera2Core.TAG, "copyLatestPreviewFrame() - Start receiving preview frame")
		} finally {
			// completed is still false only when an exception escaped the try, so this notify
			// keeps waiters from blocking forever.
			if (!completed)
				synchronized(lock, { (lock as Object).notifyAll() })
		}
	}
}
