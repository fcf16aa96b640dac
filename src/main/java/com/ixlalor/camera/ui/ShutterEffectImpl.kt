package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera

class ShutterEffectImpl private constructor(cameraActivity: CameraActivity)
	: CameraActivityComponent("Shutter effect", cameraActivity), ShutterEffect {

	// Companion objects.
	companion object {
		// Constants.
		private const val DURATION_SHUTTER_ANIMATION = 200L
	}


	// Private variables.
	private var currentShutterAnimationHandle: ShutterAnimationHandle? = null
	/**
	 * The default animation is suppressed as long as any of these handles stays open; closing one
	 * removes only that handle.
	 */
	private val disableDefaultShutterAnimationHandles = ArrayList<DisableShutterAnimationHandle>()
	private var shutterAnimationView: View? = null
	/**
	 * One Runnable instance is kept and reused as the end action for every animation.
	 */
	private val shutterAnimationCompleteAction = Runnable {
		this.onShutterAnimationCompleted()
	}


	// Cancel shutter animation.
	@AccessOnDependencyThread
	private fun cancelShutterAnimation(handle: ShutterAnimationHandle) {
		// verify access
		this.verifyAccess()

		// check handle
		if (this.currentShutterAnimationHandle != handle)
			// A stale handle must not cancel a newer animation that has replaced it.
			return
		this.currentShutterAnimationHandle = null

		// clear view
		this.shutterAnimationView?.also {
			// Cancelling the animator and then forcing alpha to 0 hides the view at once, whatever
			// point the fade had reached.
			it.animate().cancel()
			it.alpha = 0f
		}
	}


	/**
	 * Each call returns a new handle, so several components can suppress the default animation
	 * independently.
	 */
	@AccessOnDependencyThread
	override fun disableDefaultShutterAnimation(): Handle =
		DisableShutterAnimationHandle().also { this.disableDefaultShutterAnimationHandles.add(it) }


	// Called when capture UI layout is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// get shutter animation view
		this.shutterAnimationView = this.cameraActivity.findViewById(R.id.shutter_animation)
	}


	// Initialize
	@AccessOnDependencyThread
	override fun onInitialize() {
		// call super
		super.onInitialize()

		// add callback
		this.photoCaptureController.addCallback(
			PhotoCaptureController.PROP_SHUTTER_STATE,
			object: PropertyChangedCallback<Camera.ShutterState> {
				// oldValue and newValue are passed through so the reaction can depend on the
				// transition, not just the new state.
				override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.ShutterState>, e: PropertyChangeEventArgs<Camera.ShutterState>) {
					this@ShutterEffectImpl.onShutterStateChanged(e.oldValue, e.newValue)
				}
			})
	}


	// Called when shutter animation completed.
	@AccessOnDependencyThread
	private fun onShutterAnimationCompleted() {
		// complete() closes the handle, which calls cancelShutterAnimation with the current
		// handle, so the field is already cleared there; setting it to null here is a repeat of
		// that.
		this.currentShutterAnimationHandle?.complete()
		this.currentShutterAnimationHandle = null
	}


	// Called when shutter state changed.
	@AccessOnDependencyThread
	private fun onShutterStateChanged(prevState: Camera.ShutterState, newState: Camera.ShutterState) {
		// check disable handle
		if (this.disableDefaultShutterAnimationHandles.isNotEmpty())
			// An explicit playShutterAnimation call still works while suppressed; only the
			// automatic trigger is skipped.
			return
		// check state
		if (prevState == Camera.ShutterState.CAPTURING) {
			// only play default shutter animation when taking single capture
			if (this.photoCaptureController.get(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT) == 1) {
				// The animation plays when the shutter leaves CAPTURING, after the exposure has
				// finished.
				this.playShutterAnimation()
			}
		}
	}

	@AccessOnDependencyThread
	override fun onPrepareCameraChangedCallback(): PropertyChangedCallback<Camera>? = null

	@AccessOnDependencyThread
	override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null


	// Play shutter animation.
	@AccessOnDependencyThread
	override fun playShutterAnimation(): Handle? {
		// verify access
		this.verifyAccess()
		// Returns null when the component is not running or initializing, or when the view has not
		// been found yet, so callers must handle a missing handle.
		if (!this.isRunningOrInitializing)
			return null

		// check state
		val shutterAnimationView = this.shutterAnimationView?:return null

		// complete current and setup view
		this.currentShutterAnimationHandle?.also{ it.complete() }
		// Completing the previous handle sets alpha to 0 through cancelShutterAnimation, so alpha
		// is set to 1 after that to restart the fade from fully opaque.
		shutterAnimationView.alpha = 1f

		// start animation
		shutterAnimationView.animate().alpha(0f).setDuration(DURATION_SHUTTER_ANIMATION)
			.withEndAction(this.shutterAnimationCompleteAction).start()

		// create handle
		return ShutterAnimationHandle().also { this.currentShutterAnimationHandle = it }
	}

	@AccessOnDependencyThread
	override fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>? = null

	/**
	 * Builder of [ShutterEffectImpl] component.
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, ShutterEffectImpl::class) {
		/**
		 * Create component instance.
		 * @param cameraActivity CameraActivity instance.
		 * @return Component instance.
		 */
		override fun create(cameraActivity: CameraActivity) = ShutterEffectImpl(cameraActivity)
	}

	// Disable default shutter animation handle.
	private inner class DisableShutterAnimationHandle : Handle("DisableShutterAnimation") {
		// On close.
		override fun onClose(flags: Int) {
			this@ShutterEffectImpl.disableDefaultShutterAnimationHandles.remove(this)
		}
	}

	// Shutter animation handle.
	private inner class ShutterAnimationHandle : Handle("ShutterAnimation") {
		// Complete.
		fun complete() {
			// closeDirectly runs onClose, so completing a handle also stops and hides the
			// animation if it is still the current one.
			this.closeDirectly()
		}

		// On close.
		override fun onClose(flags: Int) {
			this@ShutterEffectImpl.cancelShutterAnimation(this)
		}
	}
}
