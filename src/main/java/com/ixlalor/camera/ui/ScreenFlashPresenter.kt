package com.ixlalor.camera.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.isRunning
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import kotlin.math.max

/**
 * Presenter for screen flash view.
 */
class ScreenFlashPresenter private constructor(cameraActivity: CameraActivity)
	: CameraActivityComponent("Screen flash presenter", cameraActivity) {

	// Companion objects.
	companion object {
		// Features.
		private val FEATURE_CLOSING_DELAY = Feature.create("ScreenFlashPresenter.ClosingDelay")
		/**
		 * A negative value is clamped to zero by max() when the duration is applied, so the view
		 * fades out instantly.
		 */
		private val FEATURE_CLOSING_DURATION = Feature.create("ScreenFlashPresenter.ClosingDuration")
		private val FEATURE_CUTOUT_AREA = Feature.create("ScreenFlashPresenter.CutoutArea")
		/**
		 * Like the closing duration, a negative value is clamped to zero, so the view appears at
		 * full alpha at once.
		 */
		private val FEATURE_OPENING_DURATION = Feature.create("ScreenFlashPresenter.OpeningDuration")

		// Update UI flags.
		private const val UI_UPDATE_FLAG_SCREEN_FLASH_VISIBILITY = 0x100L
	}


	// Private variables.
	private var baseView: View? = null
	/**
	 * Closing goes through one unique operation so that repeated schedule calls collapse into a
	 * single pending close, and a later presentation can cancel it.
	 */
	private val closeScreenFlashViewOperation: UniqueDispatcherOperation
	private var cutoutView: View? = null
	private var iconView: View? = null
	private var isPresented: Boolean = false
	private var screenFlashCamera: ScreenFlashCamera? = null
	private val screenFlashRequiredCB: PropertyChangedCallback<Boolean>
	private val shutterStateChangedCB: PropertyChangedCallback<Camera.ShutterState>


	/**
	 * Initialize new ScreenFlashPresenter instance.
	 * @param cameraActivity CameraActivity instance.
	 */
	init {
		// Create operation.
		this.closeScreenFlashViewOperation = UniqueDispatcherOperation(this.dispatcher, {
			// The operation runs on the component's dispatcher, so the close always happens on the
			// dependency thread.
			this.closeScreenFlashView()
		})

		// create callbacks
		this.screenFlashRequiredCB = object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) =
				this@ScreenFlashPresenter.scheduleUpdateUI(UI_UPDATE_FLAG_SCREEN_FLASH_VISIBILITY)
		}
		// Closing is triggered by the shutter leaving CAPTURING, not by the capture state, so the
		// flash stays lit for the whole exposure.
		this.shutterStateChangedCB = object: PropertyChangedCallback<Camera.ShutterState>{
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.ShutterState>, e: PropertyChangeEventArgs<Camera.ShutterState>) {
				// close screen flash after shutter is closed
				if (e.oldValue == Camera.ShutterState.CAPTURING) {
					// close screen flash with delay
					this@ScreenFlashPresenter.closeScreenFlashViewOperation.schedule(FEATURE_CLOSING_DELAY.getLong())
				}
			}
		}
	}


	/**
	 * Called when activity state changed.
	 * @param prevState Previous state.
	 * @param newState Current state.
	 */
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		// close directly
		if (newState == BaseActivity.State.STOPPED) {
			// Invoking the operation runs the close at once instead of waiting for the delay, so
			// brightness is restored before the activity is stopped.
			this.closeScreenFlashViewOperation.invoke()
		}

		// call super
		super.onActivityStateChanged(prevState, newState)
	}


	// Attach to camera.
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean {
		// call super
		super.onAttachToCamera(camera)

		// setup callbacks
		val screenFlashCamera = camera.asInterface<ScreenFlashCamera>()
		// Cameras that do not expose ScreenFlashCamera get no callbacks, and the null kept in
		// screenFlashCamera makes updateScreenFlashVisibility never present the flash.
		if(screenFlashCamera != null){
			screenFlashCamera.addCallback(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, this.screenFlashRequiredCB)
			screenFlashCamera.addCallback(Camera.PROP_SHUTTER_STATE, this.shutterStateChangedCB)
		}

		// set camera
		this.screenFlashCamera = screenFlashCamera

		// complete
		return true
	}


	// Called when capture UI layout is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// add callback
		this.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE
			, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
				override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, e: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) =
					this@ScreenFlashPresenter.scheduleUpdateUI(UI_UPDATE_FLAG_SCREEN_FLASH_VISIBILITY)
			})
	}


	// Detach from camera.
	@AccessOnDependencyThread
	override fun onDetachFromCamera(camera: Camera) {
		// clear callbacks
		this.screenFlashCamera?.also {
			// The callbacks are removed from the stored interface rather than from the passed
			// camera, because they were only registered on that interface.
			it.removeCallback(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, this.screenFlashRequiredCB)
			it.removeCallback(Camera.PROP_SHUTTER_STATE, this.shutterStateChangedCB)
		}

		// clear reference
		this.screenFlashCamera = null

		// call super
		super.onDetachFromCamera(camera)
	}


	// close screen flash view
	@AccessOnDependencyThread
	private fun closeScreenFlashView(){
		// check state
		if (!this.isPresented)
			// Without this guard a close with nothing shown would still reset the window
			// brightness override.
			return

		// finish any opening animation, close the view
		this.baseView?.also { baseView ->
			baseView.animate().alpha(0f).setDuration(max(0L, FEATURE_CLOSING_DURATION.getLong()))
				.withEndAction {
					// GONE is set only after the fade ends, so the fade-out stays visible and an
					// interrupted fade leaves the view in place.
					baseView.visibility = View.GONE
				}.start()
			val layoutParams = this.cameraActivity.window.attributes
			// BRIGHTNESS_OVERRIDE_NONE returns control of brightness to the user setting, undoing
			// the 1.0f set when presenting.
			layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
			// Window attributes are only applied when assigned back, so editing the fetched object
			// alone has no effect.
			this.cameraActivity.window.attributes = layoutParams
			this.isPresented = false
		}
	}


	// Called to perform UI update.
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long) {
		// update screen flash visibility, then call super
		if (updateFlags and UI_UPDATE_FLAG_SCREEN_FLASH_VISIBILITY != 0L)
			this.updateScreenFlashVisibility()
		super.onUpdateUI(updateFlags)
	}


	// Prepare rotation changed callback.
	@AccessOnDependencyThread
	override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null


	// Update screen flash visibility.
	@AccessOnDependencyThread
	private fun updateScreenFlashVisibility() {
		// The flash needs all of these: a running activity, no active countdown, a single-shot
		// capture, a camera that reports screen flash as required, and a capture that is starting
		// or in progress.
		val presentScreenFlash = this.cameraActivity.isRunning
				&& !this.photoCaptureController.isCountDownStarted
				// check part of conditions for if we do want to have flash present at all
				&& this.photoCaptureController.get(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT) == 1
				&& this.screenFlashCamera?.get(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED) ?: false
				&& this.photoCaptureController.captureState.let {
					// check capture state to determine if we are going to start/stop flash
					(it == PhotoCaptureController.CaptureState.STARTING)
							|| (it == PhotoCaptureController.CaptureState.CAPTURING)
				}

		// Presenting cancels a pending close only when the view is not already shown; an already
		// shown flash with a close scheduled is left to finish closing.
		if (presentScreenFlash) {
			// keep current state if already presented and closing is pending
			if (this.isPresented && this.closeScreenFlashViewOperation.isScheduled) {
				return
			} else {
				// cancel pending operation to hide screen flash
				this.closeScreenFlashViewOperation.cancel()
			}
			// inflate view if needed
			var baseView = this.baseView
			// The stub is inflated only once; later calls reuse the cached view, and if the stub
			// is missing nothing is shown.
			if (baseView == null) {
				// inflate view
				baseView = (this.cameraActivity.findViewById<View>(R.id.screen_flash) as? ViewStub)?.inflate()
				if (baseView != null) {
					// get views
					this.baseView = baseView
					this.iconView = baseView.findViewById(R.id.screen_flash_icon)
				}
			}

			// show screen flash animation if valid
			baseView?.also { baseView ->
				// update cutout area rect
				val cutoutView = this.cutoutView ?: baseView.findViewById<View>(R.id.cutout_area)
				// The cutout view is looked up again on each presentation because the cutoutView
				// field is never assigned.
				if (cutoutView != null) {
					// get cutout rect from feature value
					val cutoutRect = cutoutView.let {
						// The feature string is parsed by Rect.unflattenFromString; a blank or
						// malformed value gives null, which hides the cutout.
						Rect.unflattenFromString(FEATURE_CUTOUT_AREA.getString(""))
					}
					if (cutoutRect != null) {
						// An empty rect, for example zero width or height, also hides the cutout
						// instead of laying out a zero-size view.
						if (cutoutRect.isEmpty) {
							// hide cutout if it is empty
							cutoutView.visibility = View.GONE
						} else {
							// set cutout layout
							(cutoutView.layoutParams as? ViewGroup.MarginLayoutParams)?.also {
								// The margins place the cutout at the rect's top-left corner; for
								// "10 20 110 70" the view is 100x50 at (10, 20).
								it.leftMargin = cutoutRect.left
								it.topMargin = cutoutRect.top
								it.width = cutoutRect.width()
								it.height = cutoutRect.height()

								// requestLayout is needed so the changed margins and size take
								// effect.
								cutoutView.requestLayout()
							}
							// Visibility is set even when the layout params are not
							// MarginLayoutParams, in which case the cutout shows at its old
							// position.
							cutoutView.visibility = View.VISIBLE
						}
					} else {
						cutoutView.visibility = View.GONE
					}
				}
				// rotate screen flash icon
				rotate(this.iconView, this.rotation, 0)
				// show screen flash view
				baseView.visibility = View.VISIBLE
				// make view visible
				baseView.alpha = 0f
				// Alpha is reset to 0 first so every presentation fades in from fully transparent.
				baseView.animate().alpha(1f).setDuration(max(0L, FEATURE_OPENING_DURATION.getLong())).start()
				// set screen brightness to max
				val layoutParams = this.cameraActivity.window.attributes
				// 1.0f is the maximum window brightness, which lights the subject as a flash.
				layoutParams.screenBrightness = 1.0f
				this.cameraActivity.window.attributes = layoutParams
				// isPresented is set only when a view exists, so without an inflated stub the
				// close path stays a no-op.
				this.isPresented = true
			}
		} else {
			// When the conditions fail, the close is scheduled at layout priority instead of
			// running at once; a close already scheduled with the feature delay is not shortened.
			this.closeScreenFlashViewOperation.schedule(DispatcherPriority.LAYOUT)
		}
	}


	/**
	 * Builder of [ScreenFlashPresenter].
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, ScreenFlashPresenter::class) {
		/**
		 * Create component instance.
		 * @param cameraActivity CameraActivity instance.
		 * @return Component instance.
		 */
		override fun create(cameraActivity: CameraActivity) = ScreenFlashPresenter(cameraActivity)
	}
}
