/*
 * Turns pinch gestures into zoom changes for the camera activity. Once the capture UI layout is
 * ready, it finds the GestureDetector and CaptureModeManager and registers a handler that routes
 * scale start, scale and stop events here. A pinch start decides whether zoom is allowed and, if
 * so, records the adapter's current zoom; each scale step multiplies that value and writes it,
 * snapped and clamped, to the adapter; stop clears the state. The adapter is the one given to
 * setZoomAdapter while its handle is open, otherwise a default built from the attached camera's
 * ZoomCamera interface. Open disable handles and some camera states refuse the pinch, often with
 * an explanatory toast.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.capturemode.VideoCaptureMode
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.ui.GestureDetector.GestureResult
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeComparator
import kotlin.math.roundToInt

/**
 * Zoom gesture control.
 */
internal class ZoomGestureControlImpl(val activity:CameraActivity) : CameraActivityComponent("ZoomGestureControlImpl", activity), ZoomGestureControl {

	/**
	 * Handle for disabling control.
	 */
	inner class DisableControlHandle : Handle("Disable control handle") {

		/**
		 * Closing a handle from disable removes it from the list, so pinch zoom is allowed again
		 * only once every open disable handle is closed.
		 */
		override fun onClose(flags: Int) {
			enable(this)
		}
	}

	/**
	 * Handle for zoom adapter.
	 */
	inner class ZoomAdapterHandle(val zoomAdapter: ZoomAdapter) : Handle("Zoom adapter handle") {

		/**
		 * Clears the custom adapter so activeZoomAdapter falls back to the default adapter.
		 */
		override fun onClose(flags: Int) {
			removeZoomAdapter()
		}
	}

	/**
	 * Builder for creating [ZoomGestureControl] instance.
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, ZoomGestureControlImpl::class.java) {

		override fun create(activity:CameraActivity): Component {
			return ZoomGestureControlImpl(activity)
		}
	}


	// Private constants
	companion object {
		/**
		 * Scales how strongly a pinch changes zoom; read on every scale step, with 1.0 as the
		 * default.
		 */
		private val FEATURE_PINCH_SCALE_FACTOR_RATIO = Feature.create("ZoomGestureControl.PinchScaleFactorRatio")
	}


	// Private fields
	private var captureModeManager : CaptureModeManager? = null
	/**
	 * Zoom accumulated during the current pinch, without snapping; seeded from the adapter's zoom
	 * when a pinch starts.
	 */
	private var currentGestureZoom = 1.0f
	/**
	 * Any open handle here makes onGestureScaleStarted refuse the pinch; the list is checked only
	 * at pinch start, so a pinch already under way goes on.
	 */
	private val disableHandles = ArrayList<DisableControlHandle>()
	private var defaultZoomAdapter : ZoomAdapter? = null
	/**
	 * Toast for a refused pinch; closed when the activity stops or the preview leaves the started
	 * state.
	 */
	private var fullSizePictureToastHandle = Handle.INVALID
	private var gestureDetector : GestureDetector? = null
	/**
	 * True between an accepted pinch start and its stop; scale events outside that window are
	 * ignored.
	 */
	private var isGestureScaleHandled = false
	/**
	 * Holds the custom adapter while its handle is open; when set, activeZoomAdapter prefers it
	 * over the default one.
	 */
	private var zoomAdapterHandle : ZoomAdapterHandle? = null


	/**
	 * Get active [ZoomAdapter].
	 */
	private val activeZoomAdapter : ZoomAdapter?
		get() = zoomAdapterHandle?.zoomAdapter ?: defaultZoomAdapter


	// Disable control
	@AccessOnDependencyThread
	override fun disable(flags: Int): Handle {
		verifyAccess()
		val handle = DisableControlHandle()
		disableHandles.add(handle)
		return handle
	}


	// Enable control when handle closed
	@AccessOnDependencyThread
	private fun enable(handle: DisableControlHandle) {
		verifyAccess()
		disableHandles.remove(handle)
	}


	// Called when activity state changed.
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		super.onActivityStateChanged(prevState, newState)
		if (newState == BaseActivity.State.STOPPED)
			fullSizePictureToastHandle = fullSizePictureToastHandle.close()
	}


	// Called when attach to Camera.
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean {
		super.onAttachToCamera(camera)
		// Cameras without the ZoomCamera interface get no default adapter, so pinches are ignored
		// unless a custom adapter is set.
		camera.asInterface(ZoomCamera::class.java)?.let {
			defaultZoomAdapter = DefaultZoomAdapter(it)
		}
		return true
	}


	// Called when capture UI layout ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		super.onCaptureUILayoutReady()
		// Both lookups are asynchronous: until each callback runs, no gesture handler is
		// registered and captureModeManager stays null, so only the lens-based toast cases can
		// match.
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java, object : ComponentSearchCallback<Any> {
			override fun onComponentFound(component: Any) {
				val gestureDetector = component as GestureDetector
				this@ZoomGestureControlImpl.gestureDetector = gestureDetector
				gestureDetector.registerGestureHandler(object : GestureHandler {
					override fun isDependencyThread(): Boolean = this@ZoomGestureControlImpl.isDependencyThread
					override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) = this@ZoomGestureControlImpl.onGestureScale(focusX, focusY, scaleFactor)
					override fun onScaleStarted() = this@ZoomGestureControlImpl.onGestureScaleStarted()
					override fun onScaleStopped() = this@ZoomGestureControlImpl.onGestureScaleStopped()
				})
			}
		})
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object : ComponentSearchCallback<Any> {
			override fun onComponentFound(component: Any) {
				val captureModeManager = component as CaptureModeManager
				this@ZoomGestureControlImpl.captureModeManager = captureModeManager
			}
		})
		// Close the toast once the preview leaves the started state
		cameraActivity.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, object : PropertyChangedCallback<OperationState> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, args: PropertyChangeEventArgs<OperationState>) {
				// Checks the old value, so the toast closes on any transition out of STARTED.
				if (args.oldValue == OperationState.STARTED) {
					fullSizePictureToastHandle = fullSizePictureToastHandle.close()
				}
			}
		});
	}


	// Called when detach from current Camera instance.
	@AccessOnDependencyThread
	override fun onDetachFromCamera(camera: Camera) {
		// Dropped so a later pinch cannot drive a detached camera; a custom adapter set through
		// setZoomAdapter is not cleared here.
		defaultZoomAdapter = null
		super.onDetachFromCamera(camera)
	}


	// Called when gesture scaling.
	@AccessOnDependencyThread
	internal fun onGestureScale(focusX: Float, focusY: Float, scaleFactor: Float) : GestureResult {
		// check state
		if (!isGestureScaleHandled)
			return GestureResult.IGNORE

		// get zoom adapter
		val zoomAdapter = this.activeZoomAdapter ?: return GestureResult.IGNORE
		if (!zoomAdapter.isEnabled)
			return GestureResult.IGNORE

		// adjust factor
		val ratio = FEATURE_PINCH_SCALE_FACTOR_RATIO.getFloat(1.0f)
		// Example: with ratio 0.5, a scale factor of 1.2 becomes 1.1 and 0.8 becomes 0.9, so each
		// step moves half as far from 1 in both directions.
		val sf = if (scaleFactor >= 1.0f)
			1.0f + (scaleFactor - 1.0f) * ratio
		else
			1.0f - (1.0f - scaleFactor) * ratio

		// apply zoom, snapping to 1x, 2x and the optical zoom limit
		val zoomRange = zoomAdapter.zoomRange
		// Accumulating the raw product rather than the snapped value lets the user pull past a
		// snap point: 1.97 is sent as 2.0, but the next step continues from 1.97.
		currentGestureZoom *= sf
		// Snap targets are tried in order 1x, 2x, then the optical upper bound, each with a 0.05
		// tolerance; the result is then clamped to the full zoom range.
		val zoom = if (currentGestureZoom.isCloseTo(1.0f, 0.05f)) {
			1.0f
		}
		else if (currentGestureZoom.isCloseTo(2.0f, 0.05f)) {
			2.0f
		}
		else if (currentGestureZoom.isCloseTo(zoomAdapter.opticalZoomRange.upper, 0.05f)) {
			zoomAdapter.opticalZoomRange.upper
		}
		else {
			currentGestureZoom
		}
		zoomAdapter.zoom = zoomRange.clamp(zoom)
		return GestureResult.HANDLED
	}


	// Called when starting gesture scaling.
	@AccessOnDependencyThread
	internal fun onGestureScaleStarted() : GestureResult {
		// get start zoom
		val zoomAdapter = this.activeZoomAdapter
		if (zoomAdapter == null) {
			Log.w(TAG, "onGestureScaleStarted() - Cannot find zoom camera")
			return GestureResult.IGNORE
		}
		// A pinch during capture is refused without a toast.
		if (photoCaptureController.isCapturing)
			return GestureResult.IGNORE
		// Refusal path: pick a hint for the first matching cause, show it as a toast and ignore
		// the pinch; causes with no hint are ignored silently.
		if (!zoomAdapter.isEnabled || !disableHandles.isEmpty()) {
			val fullSizePictureCamera: FullPictureSizeCamera? = camera?.asInterface (FullPictureSizeCamera::class.java)
			val captureMode  = captureModeManager?.captureMode

			// Get the resource Id for show toast
			var resId = when {
				// The first matching branch wins, so for example the front-camera hint is shown
				// even when a video stabilization mode is also enabled.
				camera?.lensFacing === CameraInfo.LensFacing.FRONT && captureMode != null && !captureMode.isFrontCameraZoomSupported ->
					R.string.screen_hint_pinch_zoom_not_available_under_front_camera
				camera?.asInterface(HyperImageStabilizationCamera::class.java)?.isEnabled == true && captureMode is VideoCaptureMode  ->
					R.string.hyper_image_stabilization_hint_zoom_disabled
				camera?.asInterface(HdrCamcorder::class.java)?.isEnabled == true && captureMode is VideoCaptureMode ->
					R.string.video_message_hdr_zoom_disabled
				camera?.asInterface(NightCamcorder::class.java)?.isEnabled == true && captureMode is VideoCaptureMode ->
					R.string.video_message_nightscape_zoom_disabled
				camera?.lensFacing === CameraInfo.LensFacing.BACK && camera?.lensType === CameraInfo.LensType.WIDE ->
					R.string.screen_hint_pinch_zoom_is_disabled_in_ultra_wide
				captureMode is ManualCaptureMode -> {
					// The hint depends on the largest supported picture size in millions of
					// pixels, rounded: 9248 x 6936 gives about 64.1, rounds to 64 and selects the
					// 64mp hint; any other count, or a null size list, selects the generic hint.
					if(fullSizePictureCamera != null && fullSizePictureCamera.isEnabled){
						if (fullSizePictureCamera.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let {size->
							(size.width * size.height / 1e6f).roundToInt() }?.let { it != 64 } != false) {
							R.string.manual_mode_full_size_lock_zoom_hint
						} else {
							R.string.manual_mode_full_size_lock_zoom_hint_64mp
						}
					}else{
						return GestureResult.IGNORE
					}
				}
				captureMode is PhotoCaptureMode -> {
					if (fullSizePictureCamera == null || !fullSizePictureCamera.isEnabled) {
						return GestureResult.IGNORE
					}
					// When more than one camera in cameraList faces the same way as this one and
					// offers FullPictureSizeCamera, the pinch is ignored without a toast.
					if (cameraList.map { camera -> fullSizePictureCamera.lensFacing == camera.lensFacing
						&& camera.asInterface (FullPictureSizeCamera::class.java) != null }
							.count { it == true } > 1) {
						return GestureResult.IGNORE
					}
					if (fullSizePictureCamera.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let {size->
							(size.width * size.height / 1e6f).roundToInt() }?.let { it != 64 } != false) {
						R.string.manual_mode_full_size_lock_zoom_hint
					} else {
						R.string.manual_mode_full_size_lock_zoom_hint_64mp
					}
				}
				else ->
					return GestureResult.IGNORE
			}

			// Show the Toast
			fullSizePictureToastHandle = onePlusCamera.showToast(
					getString(resId)
			)
			return GestureResult.IGNORE
		}
		// zoomAdapter is non-null here, so the pinch always starts from the adapter's current zoom
		// rather than the 1.0 fallback.
		currentGestureZoom = zoomAdapter?.let { it.zoom } ?: 1.0f
		isGestureScaleHandled = true
		// Publishes that a pinch zoom is in progress; cleared in onGestureScaleStopped.
		setReadOnly(ZoomGestureControl.PROP_IS_ZOOMING, true)
		return GestureResult.HANDLED
	}


	// Called when scaling stopped.
	@AccessOnDependencyThread
	internal fun onGestureScaleStopped() {
		// Runs for every stop, even when the start was refused, so PROP_IS_ZOOMING may be set to
		// false while already false.
		isGestureScaleHandled = false
		setReadOnly(ZoomGestureControl.PROP_IS_ZOOMING, false)
	}


	// Remove zoom adapter.
	@AccessOnDependencyThread
	private fun removeZoomAdapter() {
		verifyAccess()
		zoomAdapterHandle = null
	}


	// Set zoom adapter
	@AccessOnDependencyThread
	override fun setZoomAdapter(zoomAdapter: ZoomAdapter, flags: Int): Handle {
		this.verifyAccess()
		// An invalid handle is returned when the component is neither running nor initializing, or
		// when a custom adapter is already installed; only one custom adapter can be active at a
		// time.
		if (!isRunningOrInitializing)
			return Handle.INVALID
		if (zoomAdapterHandle.isValid) {
			Log.w(TAG, "setZoomAdapter() - Handle exists already")
			return Handle.INVALID
		}
		// The returned handle owns the adapter; closing it restores the default adapter.
		val handle = ZoomAdapterHandle(zoomAdapter)
		this.zoomAdapterHandle = handle
		return handle
	}
}
