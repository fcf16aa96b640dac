/*
 * Shows a temporary "lens stain detected" hint and runs stain detection at most once per lens
 * facing until the activity receives a new intent. When attached to a camera whose facing has no
 * recorded result, it registers stain and focus-state callbacks and enables detection. A delayed
 * stop operation then ends detection: after focus locks, after a fixed delay when the camera has
 * no focus control, or with a front-specific delay for front lenses. A stain result records true,
 * opens the hint, schedules the hint to close and stops detection at once. Stopping records false
 * if nothing was recorded, then detaches from the camera, and onDetachFromCamera releases the
 * handle and callbacks.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.Log
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.hardware.LensStainDetectionCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera.FocusState
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.focusState
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.hint.DefaultHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

//===================================================================
/**
 * Component to handle lens stain detection UI.
 */
class LensStainDetectionUI private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Stain detection UI", cameraActivity)
{
	/**
	 * Component builder
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, LensStainDetectionUI::class)
	{
		override fun create(cameraActivity: CameraActivity): Component = LensStainDetectionUI(cameraActivity)
	}


	// Companion objects
	companion object
	{
		/**
		 * Feature to define how much time need to detect stain after focus locked.
		 */
		private val FEATURE_DETECTION_DURATION = Feature.create("LensStainDetectionUI.DetectionDuration")
		/**
		 * Feature to define how much time need to detect stain for front case.
		 */
		private val FEATURE_DETECTION_DURATION_FRONT = Feature.create("LensStainDetectionUI.DetectionDurationFront")
		/**
		 * Feature to define how much time need to close stain hint.
		 */
		private val FEATURE_HINT_DURATION = Feature.create("LensStainDetectionUI.HintDuration")
	}


	// Private fields
	private var focusControlCamera: FocusControlCamera? = null
	/**
	 * Created on the first detected stain and reused for every later one, so the icon and text are
	 * set only once.
	 */
	private var hint: SimpleHint? = null
	private var hintPanel: HintPanel? = null
	private var lensStainDetectionCamera: LensStainDetectionCamera? = null
	/**
	 * Valid only between enable() in onAttachToCamera and close() in onDetachFromCamera; the
	 * preview checks use it to schedule a stop only while detection is running.
	 */
	private var lensStainDetectionHandle = Handle.INVALID
	private var hintHandle = Handle.INVALID
	/**
	 * Holds one entry per lens facing; any entry, true or false, means detection already ran for
	 * that facing, so onAttachToCamera skips it until NEW_INTENT clears the map.
	 */
	private val stainDetectionResult = CameraLensFacingMap<Boolean>()
	private val closeHintOperation = UniqueDispatcherOperation(this, ::closeHint)
	/**
	 * Only a transition to FOCUSED matters: each one schedules the stop after the detection
	 * duration, so detection runs for that long on a focused image.
	 */
	private val focusStateChangedCB = object: PropertyChangedCallback<FocusState>
	{
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FocusState>, args: PropertyChangeEventArgs<FocusState>)
		{
			// check state
			if(args.newValue == FocusState.FOCUSED)
			{
				// Close stain detection later
				stopStainDetectionOperation.schedule(FEATURE_DETECTION_DURATION.getLong())
			}
		}
	}
	/**
	 * Only a change to true is acted on; a change back to false is ignored.
	 */
	private val isStainDetectedChangedCB = object: PropertyChangedCallback<Boolean>
	{
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>)
		{
			if (args.newValue)
				this@LensStainDetectionUI.onStainDetected()
		}
	}
	private val stopStainDetectionOperation = UniqueDispatcherOperation(this, ::stopStainDetection)

	@AccessOnDependencyThread
	private fun closeHint()
	{
		this.hint?.close()
	}

	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State)
	{
		// call super
		super.onActivityStateChanged(prevState, newState)

		// NEW_INTENT forgets every facing's result and reattaches, so detection runs again;
		// STOPPED only closes the hint.
		when(newState)
		{
			BaseActivity.State.NEW_INTENT ->
			{
				this.stainDetectionResult.clear()
				this.attachToCamera()
			}
			BaseActivity.State.STOPPED ->
			{
				this.closeHintOperation()
			}
			else ->{}
		}
	}

	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean
	{
		val superResult = super.onAttachToCamera(camera)
		// When detection starts, true is returned whatever superResult was; otherwise super's
		// result is passed through.
		if(!this.stainDetectionResult.containsKey(camera.lensFacing))
		{
			this.lensStainDetectionCamera = camera.asInterface(LensStainDetectionCamera::class.java)?.apply {
				addCallback(LensStainDetectionCamera.PROP_IS_STAIN_DETECTED, this@LensStainDetectionUI.isStainDetectedChangedCB)
				this@LensStainDetectionUI.lensStainDetectionHandle = this.enable()
			}
			// Without FocusControlCamera there is no FOCUSED event to wait for, so the stop is
			// scheduled right away and the field stays null.
			this.focusControlCamera = camera.asInterface(FocusControlCamera::class.java)?.apply {
				addCallback(FocusControlCamera.PROP_FOCUS_STATE, this@LensStainDetectionUI.focusStateChangedCB)
			}
			?: run {
				// no focus control, stop stain detection later
				this.stopStainDetectionOperation.schedule(FEATURE_DETECTION_DURATION.getLong())
				null
			}
			// For front lenses a second schedule with the front duration follows the one made
			// above.
			if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
				this.stopStainDetectionOperation.schedule(FEATURE_DETECTION_DURATION_FRONT.getLong())
			return true
		}
		return superResult
	}

	/**
	 * Called when capture UI layout is ready.
	 */
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady()
	{
		super.onCaptureUILayoutReady()

		// get hint panel
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java, object : ComponentSearchCallback<TopHintPanel> {
			override fun onComponentFound(component: TopHintPanel) {
				this@LensStainDetectionUI.hintPanel = component
			}
		})

		// Preview restart with detection active and focus already locked schedules the stop,
		// because no new FOCUSED event may arrive.
		this.cameraActivity.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, object : PropertyChangedCallback<OperationState>{
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, args: PropertyChangeEventArgs<OperationState>)
			{
				// stop stain detection later if focus has locked
				if(args.newValue == OperationState.STARTED
					&& this@LensStainDetectionUI.lensStainDetectionHandle.isValid
					&& this@LensStainDetectionUI.focusControlCamera?.focusState == FocusState.FOCUSED)
				{
					this@LensStainDetectionUI.stopStainDetectionOperation.schedule(FEATURE_DETECTION_DURATION.getLong())
					return
				}
				// Leaving STARTED closes the hint and cancels any pending stop, so detection keeps
				// running until the next start.
				if(args.oldValue == OperationState.STARTED)
				{
					this@LensStainDetectionUI.closeHintOperation()
					this@LensStainDetectionUI.stopStainDetectionOperation.cancel()
				}
			}

		})

		// check current stain camera
		if(this.cameraPreviewState == OperationState.STARTED
			&& this.lensStainDetectionHandle.isValid
			&& this.focusControlCamera?.focusState == FocusState.FOCUSED)
			this@LensStainDetectionUI.stopStainDetectionOperation.schedule(FEATURE_DETECTION_DURATION.getLong())
	}

	@AccessOnDependencyThread
	override fun onDetachFromCamera(camera: Camera)
	{
		// close() returns the handle value to keep, which is stored back so isValid turns false.
		this.lensStainDetectionHandle = this.lensStainDetectionHandle.close()
		this.lensStainDetectionCamera?.removeCallback(LensStainDetectionCamera.PROP_IS_STAIN_DETECTED, this.isStainDetectedChangedCB)
		this.lensStainDetectionCamera = null
		this.focusControlCamera?.removeCallback(FocusControlCamera.PROP_FOCUS_STATE, this.focusStateChangedCB)
		this.focusControlCamera = null
		// Cancels a pending stop so it cannot fire after this camera is gone.
		this.stopStainDetectionOperation.cancel()
		super.onDetachFromCamera(camera)
	}

	@AccessOnDependencyThread
	private fun onStainDetected()
	{
		// With no current camera there is no lens facing to record, so the event is dropped.
		val camera = this.camera ?: return
		Log.w(TAG, "onStainDetected() - Stain detected on $camera")
		this.stainDetectionResult[camera.lensFacing] = true
		this.closeHintOperation()
		val hint = this.hint ?: DefaultHint(this.onePlusCamera, Hint.Role.TEMPORARY, Hint.Priority.HIGH).apply {
			this.setIconResId(R.drawable.icon_hint_tips)
			this.setTextResId(R.string.lens_stain_detected)
		}.also { this.hint = it }
		// The hint is added to the panel only once and the handle is kept; later stains just
		// reopen it.
		if(this.hintHandle.isInvalid)
			this.hintHandle = this.hintPanel?.addHint(hint) ?: Handle.INVALID
		hint.open()
		// Each new stain pushes the close back by the full hint duration.
		this.closeHintOperation.reschedule(FEATURE_HINT_DURATION.getLong())
		// The facing is already recorded as true, so stopStainDetection only logs and detaches.
		this.stopStainDetectionOperation()
	}

	@AccessOnDependencyThread
	private fun stopStainDetection()
	{
		// Example: the first rear attach sees no stain, so the timer fires, rear is recorded as
		// false and detection detaches; the next rear attach skips detection.
		this.camera?.let { camera ->
			if(!this.stainDetectionResult.containsKey(camera.lensFacing))
			{
				Log.v(TAG, "stopStainDetection() - No stain detected")
				this.stainDetectionResult[camera.lensFacing] = false
			}
			else
			Log.v(TAG, "stopStainDetection()")
			// Runs whether or not a result was just recorded.
			this.detachFromCamera()
		}
	}

	@AccessOnDependencyThread
	override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null
}
