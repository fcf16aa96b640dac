/*
 * Shows a temporary, high-priority hint when the camera is shaking as a photo capture starts.
 * updateGyroscope turns a gyroscope subscription on only in photo media type and outside panorama
 * and quick-snapshot modes, and the subscription feeds readings into a small circular queue. It is
 * re-run whenever the capture mode or media type changes. When the capture state becomes
 * CAPTURING, checkHandshake averages the queued readings, compares the average with a feature
 * threshold, opens the hint and schedules it to close. Every close path goes through
 * closeHintOperation: activity stop, preview stop, media type change, a new capture, and the
 * gyroscope being disabled.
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
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.PanoramaCaptureMode
import com.ixlalor.camera.capturemode.QuickSnapshotCaptureMode
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.hint.DefaultHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature
import kotlin.math.hypot

/**
 * UI component to detect handshake.
 */
class HandshakeDetectionUI private constructor(cameraActivity: CameraActivity): CameraActivityComponent("Handshake detection UI", cameraActivity) {

	// Static members
	companion object {
		private val FEATURE_HANDSHAKE_THRESHOLD = Feature.create("HandshakeDetectionUI.HandshakeThreshold")
		private val FEATURE_HINT_DURATION = Feature.create("HandshakeDetectionUI.HintDuration")
		/**
		 * When true, this shows the hint even if the average stays below the threshold.
		 */
		private val FEATURE_SIMULATE_HANDSHAKE = Feature.create("Simulation.HandshakeDetectionUI.Handshake")
	}


	// Builder class
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, HandshakeDetectionUI::class) {
		override fun create(cameraActivity: CameraActivity): Component = HandshakeDetectionUI(cameraActivity)
	}

	// Private members
	internal var captureModeManager: CaptureModeManager? = null
	private var hint: DefaultHint? = null
	private var hintPanel: HintPanel? = null
	/**
	 * Created with size 7; checkHandshake averages whatever this queue holds at the time of
	 * capture.
	 */
	private val gyroscopeDataQueue = CircularQueue<FloatArray>(7)
	/**
	 * INVALID means no subscription is active; updateGyroscope uses this to avoid enabling twice
	 * or closing twice.
	 */
	private var gyroscopeHandle: Handle = Handle.INVALID
	/**
	 * The shared close path, so that every trigger hides the same single hint instance.
	 */
	private val closeHintOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(this) {
		hint?.close()
	}
	/**
	 * The timestamp argument is ignored; only the axis values are stored.
	 */
	private val gyroscopeDataCallback = { values: FloatArray, _: Long ->
		gyroscopeDataQueue.add(values)
		Unit
	}


	// Check hand-shake.
	@AccessOnDependencyThread
	private fun checkHandshake() {
		// check count
		val dataCount = gyroscopeDataQueue.size
		// No readings means there is no evidence of shaking, and it also avoids dividing by zero.
		if (dataCount == 0)
			return

		// calculate average value
		var totalAxisValue = 0.0
		for (values in gyroscopeDataQueue)
			// Only the first two axes count, through their Euclidean magnitude; for example,
			// readings (0.3, 0.4) give 0.5.
			totalAxisValue += hypot(values[0], values[1])
		val avgAxisValue = totalAxisValue / dataCount
		Log.v(TAG, "checkHandshake() - Average value: $avgAxisValue")
		// Written as a negated >= so that a NaN average or threshold counts as "no shake". For
		// example, magnitudes 0.5 and 0.1 average 0.3, which shows the hint for a threshold of
		// 0.25 but not for 0.35.
		if (!(avgAxisValue >= FEATURE_HANDSHAKE_THRESHOLD.getDouble())) {
			if (!FEATURE_SIMULATE_HANDSHAKE.isTrue)
				return
			Log.w(TAG, "checkHandshake() - Simulate hand-shake")
		}

		// show hint
		var hint = this.hint
		// The hint is built once on the first detection and reused afterwards, so it is added to
		// the panel at most once.
		if (hint == null) {
			hint = DefaultHint(this.onePlusCamera, Hint.Role.TEMPORARY, Hint.Priority.HIGH).apply {
				setIconResId(R.drawable.icon_hint_tips)
				setTextResId(R.string.handshake_detected)
			}
			this.hint = hint
			this.hintPanel?.addHint(hint)
		}
		// Opened on every detection, even if it is already showing.
		hint.open()

		// close hint later
		this.closeHintOperation.reschedule(FEATURE_HINT_DURATION.getLong())
	}


	// Called when state of associated activity changes.
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		// call super
		super.onActivityStateChanged(prevState, newState)

		// close hint
		if (newState === BaseActivity.State.STOPPED)
			// Hides any visible hint once the activity stops.
			this.closeHintOperation.invoke()
	}


	// Called when layout of capture UI has been finished.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// close hint when preview stops
		cameraActivity.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, object : PropertyChangedCallback<OperationState> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, args: PropertyChangeEventArgs<OperationState>) {
				// Fires when the preview leaves the STARTED state, whatever the new state is.
				if (args.oldValue == OperationState.STARTED)
					closeHintOperation.invoke()
			}
		})
	}


	// Called to initialize the component.
	@AccessOnDependencyThread
	override fun onInitialize() {
		// call super
		super.onInitialize()

		// find hint panel
		(this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java, object: ComponentSearchCallback<TopHintPanel> {
			override fun onComponentFound(component: TopHintPanel) {
				val topPanel = component
				hintPanel = topPanel
			}
		})

		// find capture mode manager
		(get(Component.PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object: ComponentSearchCallback<CaptureModeManager> {
			override fun onComponentFound(component: CaptureModeManager) {
				// Capture mode changes can enable or disable the gyroscope, so the choice is
				// re-evaluated on each change.
				component.addCallback(CaptureModeManager.PROP_CAPTURE_MODE, object : PropertyChangedCallback<CaptureMode> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureMode>, args: PropertyChangeEventArgs<CaptureMode>) {
						updateGyroscope()
					}
				})
				captureModeManager = component
				// The manager must be assigned first, because updateGyroscope reads its capture
				// mode.
				updateGyroscope()
			}
		})

		// check media type
		cameraActivity.addCallback(OnePlusCamera.PROP_MEDIA_TYPE, object: PropertyChangedCallback<MediaType> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<MediaType>, args: PropertyChangeEventArgs<MediaType>) {
				// A hint from the previous media type is closed before the gyroscope choice is
				// re-evaluated.
				closeHintOperation.invoke()
				updateGyroscope()
			}
		})

		// detect handshake
		this.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
				// Only entering CAPTURING triggers a check; the old hint is closed first, so each
				// capture is judged on its own.
				if (args.newValue == PhotoCaptureController.CaptureState.CAPTURING) {
					closeHintOperation.invoke()
					checkHandshake()
				}
			}
		})

		// This first evaluation may run before the manager is found. With a null manager, both
		// "!is" checks pass, so photo media type alone enables the gyroscope.
		this.updateGyroscope()
	}


	// Start or stop detecing hand-shake according to media type and capture mode
	@AccessOnDependencyThread
	internal fun updateGyroscope() {
		// check capture mode
		val useGyroscope: Boolean = this.mediaType == MediaType.PHOTO
				&& this.captureModeManager?.captureMode !is PanoramaCaptureMode
				&& this.captureModeManager?.captureMode !is QuickSnapshotCaptureMode

		// enable gyroscope
		if (useGyroscope) {
			if (this.gyroscopeHandle.isInvalid)
				// The activity invokes gyroscopeDataCallback with each reading until the handle is
				// closed.
				this.gyroscopeHandle = this.cameraActivity.enableGyroscope(this.gyroscopeDataCallback)
		} else {
			if (this.gyroscopeHandle.isValid) {
				// The handle returned by close replaces the stored one.
				this.gyroscopeHandle = this.gyroscopeHandle.close()
				// Readings from the earlier session are dropped so they are never averaged into a
				// later check.
				this.gyroscopeDataQueue.clear()
				// Hides any hint left over once detection stops.
				this.closeHintOperation.invoke()
			}
		}
	}


	// Prepare callback for camera changes.
	@AccessOnDependencyThread
	override fun onPrepareCameraChangedCallback(): PropertyChangedCallback<Camera>? = null


	// Prepare callback for rotation changes.
	@AccessOnDependencyThread
	override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null
}
