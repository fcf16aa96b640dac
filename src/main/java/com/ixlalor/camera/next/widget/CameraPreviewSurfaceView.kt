/*
 * Shows a camera preview surface and reports when it is ready, meaning created and sized exactly
 * to the requested preview size. SurfaceHolder events and setPreviewSize update the created flag
 * and the two sizes, which checkSurfaceReadyState compares. Losing readiness is applied and
 * reported at once, while gaining it is deferred through an operation scheduled on the dispatcher
 * captured at construction. Registered SurfaceCallback objects hear of creation, destruction and
 * each ready-state change.
 */
package com.ixlalor.camera.next.widget

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.MutableSize

open class CameraPreviewSurfaceView : SurfaceView {

	// Constants
	companion object {
		/**
		 * Log tag
		 */
		const val TAG = "CameraPreviewSurfaceView"
	}


	/**
	 * Surface callback
	 */
	abstract class SurfaceCallback {

		/**
		 * Called after surface created
		 */
		open fun onSurfaceCreated(view: CameraPreviewSurfaceView, surfaceHolder: SurfaceHolder) { }

		/**
		 * Called before surface destroyed
		 */
		open fun onSurfaceDestroyed(view: CameraPreviewSurfaceView, surfaceHolder: SurfaceHolder) { }

		/**
		 * Called when surface ready state changed
		 */
		open fun onSurfaceReadyStateChanged(view: CameraPreviewSurfaceView, surfaceHolder: SurfaceHolder, isReady: Boolean) { }
	}


	// Private fields
	private val dispatcher = Dispatcher.current
	/**
	 * Last format from surfaceChanged, kept so setPreviewSize can replay that change.
	 */
	private var surfaceFormat = 0
	private val previewSize = MutableSize()
	private val surfaceCallbacks = ArrayList<SurfaceCallback>()
	private val surfaceSize = MutableSize()
	/**
	 * Runs checkSurfaceReadyState(false) later, the only call that switches the state to ready.
	 */
	private val checkSurfaceReadyStateOperation = UniqueDispatcherOperation(this.dispatcher, { checkSurfaceReadyState(false) })
	private val surfaceHolder: SurfaceHolder = holder


	/**
	 * Whether surface is already created or not
	 */
	var isSurfaceCreated: Boolean = false
		private set


	/**
	 * Check whether surface is ready or not
	 */
	var isSurfaceReady: Boolean = false
		private set


	// Constructor
	constructor(context: Context) : super(context) {
		// Forwards holder events to the overridable methods below; the second constructor does the
		// same.
		this.surfaceHolder.addCallback(object : SurfaceHolder.Callback {
			override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
				this@CameraPreviewSurfaceView.onSurfaceChanged(width, height, format)
			}
			override fun surfaceCreated(holder: SurfaceHolder) {
				this@CameraPreviewSurfaceView.onSurfaceCreated()
			}
			override fun surfaceDestroyed(holder: SurfaceHolder) {
				this@CameraPreviewSurfaceView.onSurfaceDestroyed()
			}
		})
	}
	constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
		this.surfaceHolder.addCallback(object : SurfaceHolder.Callback {
			override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
				this@CameraPreviewSurfaceView.onSurfaceChanged(width, height, format)
			}
			override fun surfaceCreated(holder: SurfaceHolder) {
				this@CameraPreviewSurfaceView.onSurfaceCreated()
			}
			override fun surfaceDestroyed(holder: SurfaceHolder) {
				this@CameraPreviewSurfaceView.onSurfaceDestroyed()
			}
		})
	}


	/**
	 * Add surface callback.
	 */
	fun addSurfaceCallback(callback: SurfaceCallback) = this.surfaceCallbacks.add(callback)


	/**
	 * Check surface ready state.
	 */
	internal fun checkSurfaceReadyState(notReadyOnly: Boolean = true): Boolean {
		// Ready needs a created surface and a positive preview size equal to the reported surface
		// size, e.g. preview 1920x1080 with surface 1920x1080.
		val isReady = this.isSurfaceCreated
		&& this.isPreviewSizeSet()
		&& this.previewSize == this.surfaceSize
		if (this.isSurfaceReady != isReady) {
			if (isReady) {
				// With the default notReadyOnly, a switch to ready is only signalled by returning
				// true, leaving state and callbacks to the scheduled call; a switch to not ready
				// takes effect here.
				if (notReadyOnly)
					return isReady
				Log.v(TAG, "checkSurfaceReadyState() - Surface is ready")
			}
			else
				Log.v(TAG, "checkSurfaceReadyState() - Surface is not ready")
			this.isSurfaceReady = isReady
			for (callback in this.surfaceCallbacks)
				callback.onSurfaceReadyStateChanged(this, this.surfaceHolder, this.isSurfaceReady)
		}
		// Also true when already ready, so callers may schedule a check that changes nothing.
		return isReady
	}


	/**
	 * Check whether preview size has been set or not.
	 */
	fun isPreviewSizeSet() = (this.previewSize.width > 0 && this.previewSize.height > 0)


	// Called when detached from window
	override fun onDetachedFromWindow() {
		// Destruction is posted rather than run here; if the holder already reported it, the guard
		// in onSurfaceDestroyed makes the posted call do nothing.
		if (this.isSurfaceCreated) {
			this.dispatcher.post {
				this.onSurfaceDestroyed()
			}
		}
		super.onDetachedFromWindow()
	}


	// Called when surface changed
	protected open fun onSurfaceChanged(width: Int, height: Int, format: Int) {
		// Sizes other than the requested preview size are ignored and leave surfaceSize unchanged,
		// so readiness waits for a matching size.
		if (width != this.previewSize.width || height != this.previewSize.height) {
			Log.d(TAG, "onSurfaceChanged() - Failed")
			return
		}
		Log.d(TAG, "onSurfaceChanged() - ${width}x$height")
		this.surfaceSize.set(width, height)
		this.surfaceFormat = format
		// True means ready now or about to be, so the deferred check is scheduled.
		if (this.checkSurfaceReadyState())
			this.checkSurfaceReadyStateOperation.schedule()
	}


	// Called after surface created
	protected open fun onSurfaceCreated() {
		if (this.isSurfaceCreated)
			return
		Log.d(TAG, "onSurfaceCreated()")
		this.isSurfaceCreated = true
		for (callback in this.surfaceCallbacks)
			callback.onSurfaceCreated(this, this.surfaceHolder)
	}


	// Called before surface destroyed
	protected open fun onSurfaceDestroyed() {
		if (!this.isSurfaceCreated)
			return
		Log.d(TAG, "onSurfaceDestroyed()")
		this.isSurfaceCreated = false
		// Cancelling stops a pending switch to ready; the check then reports not ready before the
		// destroyed callbacks run.
		this.checkSurfaceReadyStateOperation.cancel()
		this.checkSurfaceReadyState()
		for (callback in this.surfaceCallbacks)
			callback.onSurfaceDestroyed(this, this.surfaceHolder)
	}


	/**
	 * Remove surface callback.
	 */
	fun removeSurfaceCallback(callback: SurfaceCallback) = this.surfaceCallbacks.remove(callback)


	/**
	 * Set preview size.
	 * @param width Preview width.
	 * @param height Preview height.
	 */
	fun setPreviewSize(width: Int, height: Int): OperationResult {
		if (this.previewSize.width == width && this.previewSize.height == height)
			return OperationResult.NONE
		Log.d(TAG, "setPreviewSize() - ${width}x$height")
		this.previewSize.set(width, height)
		// Drops any pending ready switch made for the old size; the check applies not ready at
		// once when the sizes no longer match.
		this.checkSurfaceReadyStateOperation.cancel()
		this.checkSurfaceReadyState()
		if (this.isPreviewSizeSet()) {
			this.surfaceHolder.setFixedSize(width, height)
			// With a surface still at 1920x1080, setting 1280x720 and then 1920x1080 again replays
			// the change through onSurfaceChanged, so readiness is scheduled again.
			if (this.surfaceSize.width == width && this.surfaceSize.height == height)
				this.dispatcher.post(this.surfaceSize.width, this.surfaceSize.height, this.surfaceFormat, this::onSurfaceChanged)
		}
		else
			this.surfaceHolder.setSizeFromLayout()
		return OperationResult.SUCCEEDED
	}
}
