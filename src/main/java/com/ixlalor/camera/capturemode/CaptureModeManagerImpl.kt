/*
 * Coordinates a camera activity's capture modes: creates them from a fixed builder list, tracks
 * which are enabled, publishes the current, target, enabled and preferred modes as properties, and
 * switches between them. A switch is a state machine on the switch-state property: NONE, PREPARING
 * while preview is suspended, EXITING_FROM_CURRENT, ENTERING_NEXT, then NONE once the target
 * reports ENTERED. Mode callbacks are re-posted on the dispatcher before being handled. If
 * entering fails, it re-enters the mode it left, then a default chosen from the start mode, and
 * finishes the activity if neither works. The preferred list is read from shared preferences as
 * comma-separated, URL-encoded IDs.
 */
package com.ixlalor.camera.capturemode

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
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
import com.ixlalor.base.resources
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.EventTracker
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.isLaunchingByNewStartMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Capture mode manager implementation.
 */
class CaptureModeManagerImpl private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Capture mode manager", cameraActivity), CaptureModeManager {

	// Private members
	private var cameraOpeningSuspendingHandle = Handle.INVALID
	/**
	 * Held from the moment a switch enters PREPARING until the target mode reports ENTERED;
	 * onReadyToSwitchCaptureMode also releases it if the switch left PREPARING first. The
	 * isInvalid check in switchToCaptureMode avoids taking a second suspension while one is held.
	 */
	private var cameraPreviewSuspendingHandle = Handle.INVALID
	/**
	 * Every capture mode created in onInitialize, enabled or not; both property callbacks are
	 * registered on each of these.
	 */
	private val captureModes = HashSet<CaptureMode>()
	/**
	 * Set asynchronously once the capture UI layout is ready; while it is null,
	 * trackSwitchModeEvent logs nothing.
	 */
	private var eventTracker: EventTracker? = null
	/**
	 * Subset of captureModes whose isEnabled is true; findCaptureMode and switchToCaptureMode only
	 * accept modes from here, and PROP_CAPTURE_MODES is published as a list copy of it.
	 */
	private val enabledCaptureModes = HashSet<CaptureMode>()
	/**
	 * Captured when a switch is requested; enter and exit get flags 0 when the activity was
	 * running, otherwise CaptureMode.FLAG_NO_ANIMATION.
	 */
	private var isSwitchingCaptureModeWhenActivityRunning = false
	/**
	 * Mode that was current when enterCaptureMode last ran; it is told about the new mode once
	 * that mode has entered.
	 */
	private var previousCaptureMode: CaptureMode? = null
	private var sharedPreferences: SharedPreferences? = null
	/**
	 * Preference key of the comma-separated, URL-encoded list of preferred capture mode IDs.
	 */
	private val settingsKeyPreferredCaptureModeList = onePlusCamera.resources.getString(R.string.settings_key_preferred_capture_mode_list)
	/**
	 * Wraps updatePreferredCaptureModes; schedule() is used for preference, resume and enable
	 * events, and invoke() where the list is rechecked in place.
	 */
	private val updatePrefCaptureModesOperation = UniqueDispatcherOperation(this as DispatcherObject, this::updatePreferredCaptureModes)

	// Constructor.
	init {

		// enable logs
		enablePropertyLogs(CaptureModeManager.PROP_CAPTURE_MODE, 1)
		enablePropertyLogs(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, 1)
		enablePropertyLogs(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, 1)
		enablePropertyLogs(CaptureModeManager.PROP_CAPTURE_MODES, 1)
		enablePropertyLogs(CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES, 1)
	}


	// Method for starting/preparing capture mode.
	@AccessOnDependencyThread
	private fun enterCaptureMode(captureMode: CaptureMode): Boolean {
		// check state
		if (switchingState != CaptureModeManager.CaptureModeSwitchState.ENTERING_NEXT && switchingState != CaptureModeManager.CaptureModeSwitchState.BACKING_TO_CURRENT) {
			// Only ENTERING_NEXT (normal switch) or BACKING_TO_CURRENT (fallback) may enter a
			// mode; any other state means the switch was interrupted or reset, and the caller gets
			// false.
			Log.w(TAG, "enterCaptureMode() - Current switching state is ", switchingState)
			return false
		}

		// enter
		previousCaptureMode = this.captureMode
		// The current-mode property changes before the mode has actually entered, so during
		// ENTERING_NEXT observers already see the target as current.
		setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE, captureMode)
		val result: Boolean
		when (captureMode.state) {
			// Its later ENTERED change reaches onCaptureModeEntered through the state callback, so
			// nothing more is needed here.
			CaptureMode.State.ENTERING -> {
				Log.v(TAG, "enterCaptureMode() - Already entering")
				result = true
			}
			// An already entered mode will fire no further state change, so onCaptureModeEntered
			// is posted directly; a 0 return from post is treated as failure.
			CaptureMode.State.ENTERED -> {
				Log.v(TAG, "enterCaptureMode() - Already entered")
				result = this.dispatcher.post(captureMode, {
					onCaptureModeEntered(captureMode)
				}) != 0L
			}
			else -> result = captureMode.enter(previousCaptureMode, if (isSwitchingCaptureModeWhenActivityRunning) 0 else CaptureMode.FLAG_NO_ANIMATION)
		}
		// Camera opening suspended by onNewIntent is released once an enter has been attempted,
		// whatever the result.
		cameraOpeningSuspendingHandle = cameraOpeningSuspendingHandle.close()
		return result
	}


	// Method for exiting current capture mode.
	@AccessOnDependencyThread
	private fun exitCurrentCaptureMode() {
		// check state
		if (switchingState != CaptureModeManager.CaptureModeSwitchState.EXITING_FROM_CURRENT) {
			// Exiting is only valid right after the state moved to EXITING_FROM_CURRENT, from
			// onReadyToSwitchCaptureMode or onCaptureModeEntered.
			Log.w(TAG, "exitCurrentCaptureMode() - Current switching state is ", switchingState)
			return
		}

		// exit
		val currentCaptureMode = this.captureMode
		// With no current mode, as on the first switch after the camera list is ready, an exit of
		// null is posted; onCaptureModeExited(null) matches the null current mode and goes on to
		// enter the target.
		if (currentCaptureMode == null) {
			Log.w(TAG, "exitCurrentCaptureMode() - No capture mode to exit")
			this.dispatcher.post(DispatcherPriority.SEND, null) { _: CaptureMode? -> onCaptureModeExited(null) }
			return
		}
		// EXITING waits for the EXITED callback; EXITED will fire no further change, so the exit
		// handler is posted directly; in any other state exit is started and given the target
		// mode.
		when (currentCaptureMode.state) {
			CaptureMode.State.EXITING -> Log.v(TAG, "exitCurrentCaptureMode() - Already exiting")
			CaptureMode.State.EXITED -> {
				Log.v(TAG, "exitCurrentCaptureMode() - Already exited")
				this.dispatcher.post(DispatcherPriority.SEND, currentCaptureMode, this::onCaptureModeExited)
			}
			else -> currentCaptureMode.exit(captureModeToSwitch, if (isSwitchingCaptureModeWhenActivityRunning) 0 else CaptureMode.FLAG_NO_ANIMATION)
		}
	}


	// Find enabled capture mode by ID.
	@AccessOnDependencyThread
	private fun findCaptureMode(id: String): CaptureMode? {
		// Searches enabled modes only, so the ID of a disabled mode resolves to null.
		for (captureMode in this.enabledCaptureModes) {
			if (captureMode.id == id)
				return captureMode
		}
		return null
	}


	// Called when activity state changed.
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		// NEW_INTENT may reset to the default mode; RESUMING re-reads the preferred list from
		// preferences.
		when (newState) {
			BaseActivity.State.NEW_INTENT -> onNewIntent()
			BaseActivity.State.RESUMING -> updatePrefCaptureModesOperation.schedule()
			else -> {
			}
		}
		super.onActivityStateChanged(prevState, newState)
	}


	// Called to prepare property 'OnePlusCamera.Camera' changed callback.
	@AccessOnDependencyThread
	override fun onPrepareCameraChangedCallback(): PropertyChangedCallback<Camera>? {
		return null
	}


	// Called to prepare property 'OnePlusCamera.Rotation' changed callback.
	@AccessOnDependencyThread
	override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? {
		return null
	}


	// Called when capture mode enabling state changed.
	@AccessOnDependencyThread
	private fun onCaptureModeEnablingStateChanged(captureMode: CaptureMode, isEnabled: Boolean) {
		// captureModesChanged is false for a repeated notification, which keeps PROP_CAPTURE_MODES
		// from being republished with the same content.
		val captureModesChanged = if (isEnabled) this.enabledCaptureModes.add(captureMode) else this.enabledCaptureModes.remove(captureMode)
		if (!isEnabled) {
			// Chosen after removal, so the disabled mode can never come back as the default.
			val defaultCaptureMode = selectDefaultCaptureMode()

			// switch to new capture mode if disabled mode is current one
			if (captureMode == this.captureMode) {
				// Disabling the current mode forces a switch to the default; with no default, or a
				// refused switch, the activity finishes.
				Log.w(TAG, "onCaptureModeEnablingStateChanged() - Current capture mode ", captureMode.id, " has been disabled")
				if (defaultCaptureMode == null) {
					Log.e(TAG, "onCaptureModeEnablingStateChanged() - No default capture mode to switch, finish")
					cameraActivity.finish()
				} else if (!switchToCaptureMode(defaultCaptureMode)) {
					Log.e(TAG, "onCaptureModeEnablingStateChanged() - Failed to switch to default capture mode, finish")
					cameraActivity.finish()
				}
			} else if (this.captureModeToSwitch == captureMode) {
				// A pending switch to the disabled mode is redirected to the default, which may be
				// null; the running switch reads this property when the current exit completes.
				Log.w(TAG, "onCaptureModeEnablingStateChanged() - Change target capture mode from ", captureMode.id, " to ", defaultCaptureMode?.id)
				setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, defaultCaptureMode)
			}

			// re-check preferred capture modes list if disabled one is in list
			if (this[CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES].contains(captureMode))
				// Invoked rather than scheduled, so the published preferred list drops the
				// disabled mode within this call.
				this.updatePrefCaptureModesOperation.invoke()
		} else {
			// re-check preferred capture modes list
			this.updatePrefCaptureModesOperation.schedule()
		}

		// update captuer mode list property
		if (captureModesChanged)
			// Published as a new list so observers never hold the mutable set.
			setReadOnly(CaptureModeManager.PROP_CAPTURE_MODES, this.enabledCaptureModes.toList())
	}


	// Called when capture mode entered.
	@AccessOnDependencyThread
	private fun onCaptureModeEntered(captureMode: CaptureMode) {
		// check whether entered mode is target mode or not
		val targetCaptureMode = this.captureModeToSwitch
		// The target changed while this mode was entering, since switchToCaptureMode only updates
		// the target during a switch. The freshly entered mode is exited again toward the new
		// target. Example: Photo to Video, then Night requested before Video enters; Video's
		// ENTERED leads here and the switch continues to Night.
		if (targetCaptureMode != captureMode) {
			Log.w(TAG, "onCaptureModeEntered() - Target capture mode is ", this.captureModeToSwitch?.id, ", not ", captureMode.id)
			// A stale callback from a mode that is no longer current is dropped.
			if (this.captureMode != captureMode) {
				Log.w(TAG, "onCaptureModeEntered() - Not current capture mode, ignore")
				return
			}
			// A false result is treated as the state having been overridden by another change, and
			// this step stops.
			if (!setReadOnlyAndCheckFinalValue(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.EXITING_FROM_CURRENT)) {
				Log.w(TAG, "onCaptureModeEntered() - Interrupted")
				return
			}
			exitCurrentCaptureMode()
			return
		}
		// The switch is complete; the preview suspension taken in switchToCaptureMode is released
		// only here, after the target has fully entered.
		this.cameraPreviewSuspendingHandle = this.cameraPreviewSuspendingHandle.close()

		// notify previous capture mode
		this.previousCaptureMode?.notifyNextCaptureModeEntered(captureMode)

		// reset switching state
		if (setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.NONE))
			// The target is cleared only when the change to NONE was applied.
			setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, null)
	}


	// Called when capture mode exited.
	@AccessOnDependencyThread
	private fun onCaptureModeExited(captureMode: CaptureMode?) {
		// check whether exited mode is current mode or not
		if (this.captureMode != captureMode)
			// Exits of modes other than the current one are ignored; null matches only while no
			// mode is current.
			return

		// check current switching state
		if (switchingState == CaptureModeManager.CaptureModeSwitchState.EXITING_FROM_CURRENT) {
			// enter target capture mode
			val targetCaptureMode = captureModeToSwitch
			if (targetCaptureMode != null) {
				Log.v(TAG, "onCaptureModeExited() - Exited from ", captureMode?.id, ", enter ", targetCaptureMode.id)
				// Normal path: move to ENTERING_NEXT and enter the target; on success completion
				// arrives later through onCaptureModeEntered.
				if (!setReadOnlyAndCheckFinalValue(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.ENTERING_NEXT)) {
					Log.w(TAG, "onCaptureModeExited() - Interrupted")
					return
				}
				if (enterCaptureMode(targetCaptureMode))
					return
				Log.e(TAG, "onCaptureModeExited() - Failed to enter ", targetCaptureMode.id)
			} else {
				Log.w(TAG, "onCaptureModeExited() - No target capture mode")
			}
		} else {
			// An exit outside EXITING_FROM_CURRENT was not requested by this manager, so it falls
			// through to the recovery steps below.
			Log.w(TAG, "onCaptureModeExited() - Current capture mode ", captureMode?.id, " exited unexpectedly")
		}

		// switch back to current capture mode
		if (captureMode != null) {
			// First fallback: re-enter the mode just exited, making it the target under
			// BACKING_TO_CURRENT so that onCaptureModeEntered treats its entry as completing the
			// switch.
			Log.w(TAG, "onCaptureModeExited() - Switch back to current capture mode ", captureMode.id)
			if (!setReadOnlyAndCheckFinalValue(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.BACKING_TO_CURRENT)) {
				Log.w(TAG, "onCaptureModeExited() - Interrupted")
				return
			}
			setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, captureMode)
			if (enterCaptureMode(captureMode)) {
				return
			}
			Log.e(TAG, "onCaptureModeExited() - Failed to switch back to current capture mode ", captureMode.id)
		}

		// switch to default capture mode
		val defaultCaptureMode = selectDefaultCaptureMode()
		if (defaultCaptureMode != null) {
			// Second fallback: the default from selectDefaultCaptureMode, which can be the same
			// mode that just failed if that mode is the default.
			Log.w(TAG, "onCaptureModeExited() - Switch to default capture mode ", defaultCaptureMode.id)
			if (!setReadOnlyAndCheckFinalValue(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.BACKING_TO_CURRENT)) {
				Log.w(TAG, "onCaptureModeExited() - Interrupted")
				return
			}
			setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, defaultCaptureMode)
			if (enterCaptureMode(defaultCaptureMode)) {
				return
			}
			Log.e(TAG, "onCaptureModeExited() - Failed to switch to default capture mode ", defaultCaptureMode.id)
		}

		// finish activity
		Log.e(TAG, "onCaptureModeExited() - No capture to switch, finish")
		// Last resort: no mode could be entered, so the target is cleared and the activity closes.
		setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, null)
		cameraActivity.finish()
	}


	// Called when capture mode state changed.
	@AccessOnDependencyThread
	private fun onCaptureModeStateChanged(captureMode: CaptureMode, state: CaptureMode.State) {
		when (state) {
			// Handling is posted with SEND priority and the state is checked again when it runs,
			// because the mode may have changed state between the callback and the dispatch.
			CaptureMode.State.ENTERED -> this.dispatcher.post(DispatcherPriority.SEND) {
				if (captureMode.isEntered)
					onCaptureModeEntered(captureMode)
			}
			CaptureMode.State.EXITED -> this.dispatcher.post(DispatcherPriority.SEND) {
				if (captureMode.state == CaptureMode.State.EXITED)
					onCaptureModeExited(captureMode)
			}
			else -> {
			}
		}
	}


	// Called when camera list is ready.
	@AccessOnDependencyThread
	override fun onCameraListReady() {
		super.onCameraListReady()

		// upate capture mode
		val defaultCaptureMode = selectDefaultCaptureMode()
		if (defaultCaptureMode != null) {
			Log.w(TAG, "onCameraListReady() - Switch to default capture mode ", defaultCaptureMode.id)
			if (!switchToCaptureMode(defaultCaptureMode)) {
				Log.e(TAG, "onCameraListReady() - Failed to switch to default capture mode, finish")
				cameraActivity.finish()
			}
		} else {
			Log.e(TAG, "onCameraListReady() - No default capture mode, finish")
			cameraActivity.finish()
		}
	}


	// Called after layout of capture UI been created.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		super.onCaptureUILayoutReady()
		// The event tracker is looked up asynchronously; switches made before it arrives are not
		// tracked.
		application.findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java, { component ->
				this.eventTracker = component
		})
	}


	// Called on initialize.
	@AccessOnDependencyThread
	override fun onInitialize() {
		super.onInitialize()

		// set shared preferences
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cameraActivity).also {
			// Any change to the preferred-list key schedules a re-read of the list.
			it.registerOnSharedPreferenceChangeListener { _, key ->
				if (key == this.settingsKeyPreferredCaptureModeList)
					this.updatePrefCaptureModesOperation.schedule()
			}
		}

		// create capture modes
		cameraActivity.addComponentBuilders(CAPTURE_MODE_BUILDERS)
		// The activity creates the capture mode components from CAPTURE_MODE_BUILDERS; a null
		// result counts as none.
		val captureModes = cameraActivity.findComponents(CaptureMode::class.java) ?: emptyArray()
		this.captureModes.addAll(captureModes)
		if (this.captureModes.isNotEmpty()) {
			Log.v(TAG, "onInitialize() - Capture modes:")
			for (captureMode in this.captureModes) {
				Log.v(TAG, "onInitialize() - * ", captureMode.id)
				// Callbacks go on every mode, enabled or not, so a mode enabled later is still
				// noticed.
				captureMode.addCallback(CaptureMode.PROP_IS_ENABLED, this.captureModeEnablingStateChangedCB)
				captureMode.addCallback(CaptureMode.PROP_STATE, this.captureModeStateChangedCB)
				if (captureMode.isEnabled)
					this.enabledCaptureModes.add(captureMode)
			}
			setReadOnly(CaptureModeManager.PROP_CAPTURE_MODES, this.enabledCaptureModes.toList())
			// Run directly after the enabled list is published, so the preferred IDs resolve
			// against it.
			this.updatePrefCaptureModesOperation.invoke()
		} else {
			Log.e(TAG, "onInitialize() - No capture mode created")
		}

		// handle event
		cameraActivity.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY) { _, _, args ->
			// add built-in capture mode ID list
			args.intent.putExtra("builtInCaptureModeIdList", this.enabledCaptureModes.sortedWith(CaptureModeComparators.DEFAULT_ASC).filter {
				// The settings screen gets the IDs of enabled built-in modes, sorted by
				// CaptureModeComparators.DEFAULT_ASC, under the extra builtInCaptureModeIdList.
				it.isBuiltInCaptureMode
			}.map { it.id }.toTypedArray())
		}
	}


	// Called when new intent.
	@AccessOnDependencyThread
	private fun onNewIntent() {
		// Only a relaunch with the new start mode resets the capture mode.
		if (!onePlusCamera.isLaunchingByNewStartMode)
			return
		Log.w(TAG, "onNewIntent() - Launching with new start mode, switching to default capture mode")
		// Camera opening stays suspended while the switch is set up; a handle already held is kept
		// rather than taking a second one.
		if (this.cameraOpeningSuspendingHandle.isInvalid) {
			this.cameraOpeningSuspendingHandle = onePlusCamera.suspendCameraOpening()
		}
		if (this.switchToDefaultCaptureMode()) {
			// In PREPARING the handle stays held and enterCaptureMode releases it; if the call
			// succeeded without reaching PREPARING, for example because the default mode is
			// already current, it is released now.
			if (this.switchingState != CaptureModeManager.CaptureModeSwitchState.PREPARING)
				this.cameraOpeningSuspendingHandle = this.cameraOpeningSuspendingHandle.close()
		} else {
			// A refused switch releases the suspension immediately.
			this.cameraOpeningSuspendingHandle = this.cameraOpeningSuspendingHandle.close()
		}
	}


	// Called when ready to switch capture mode.
	@AccessOnDependencyThread
	private fun onReadyToSwitchCaptureMode() {
		// check state
		if (switchingState != CaptureModeManager.CaptureModeSwitchState.PREPARING) {
			// Reached through cameraPreviewSuspendingAction once preview is suspended; if the
			// switch left PREPARING in the meantime, the preview suspension is released and
			// nothing exits.
			Log.w(TAG, "onReadyToSwitchCaptureMode() - Current switching state is ", switchingState)
			this.cameraPreviewSuspendingHandle = this.cameraPreviewSuspendingHandle.close()
			return
		}

		// exit current capture mode
		if (!setReadOnlyAndCheckFinalValue(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.EXITING_FROM_CURRENT)) {
			Log.w(TAG, "onReadyToSwitchCaptureMode() - Interrupted")
			return
		}
		// Preview is suspended at this point, so the current mode may now be exited.
		exitCurrentCaptureMode()
	}


	// Called when resetting capture settings, all settings should be at default state.
	@AccessOnDependencyThread
	override fun onResetCaptureSettings() {
		super.onResetCaptureSettings()

		// switch to default capture mode
		this.switchToDefaultCaptureMode()
	}


	// Select default capture mode.
	@AccessOnDependencyThread
	private fun selectDefaultCaptureMode(): CaptureMode? {
		var result: CaptureMode? = null
		// Maps the start mode to a mode ID: NORMAL_FRONT_TIMELAPSE looks up "Time-lapse", and any
		// start mode not listed looks up "Photo".
		when (startMode) {
			OnePlusCamera.StartMode.NORMAL_VIDEO, OnePlusCamera.StartMode.NORMAL_FRONT_VIDEO, OnePlusCamera.StartMode.SERVICE_VIDEO, OnePlusCamera.StartMode.SECURE_VIDEO ->
				result = findCaptureMode("Video")
			OnePlusCamera.StartMode.NORMAL_BOKEH, OnePlusCamera.StartMode.NORMAL_FRONT_BOKEH ->
				result = findCaptureMode("Bokeh")
			OnePlusCamera.StartMode.NORMAL_MANUAL ->
				result = findCaptureMode("Manual")
			OnePlusCamera.StartMode.NORMAL_NIGHT ->
				result = findCaptureMode("Night")
			OnePlusCamera.StartMode.NORMAL_PANORAMA ->
				result = findCaptureMode("Panorama")
			OnePlusCamera.StartMode.NORMAL_TIMELAPSE, OnePlusCamera.StartMode.NORMAL_FRONT_TIMELAPSE ->
				result = findCaptureMode("Time-lapse")
			OnePlusCamera.StartMode.NORMAL_SLOW_MOTION -> result = findCaptureMode("Slow-motion")
			else -> result = findCaptureMode("Photo")
		}
		// If the mapped mode is missing or disabled, the first enabled mode is used; HashSet
		// iteration order decides which one, and null comes back only when no mode is enabled.
		if (result == null || !enabledCaptureModes.contains(result))
			result = enabledCaptureModes.firstOrNull()
		return result
	}


	// Switch capture mode.
	@AccessOnDependencyThread
	override fun switchToCaptureMode(captureMode: CaptureMode, source: CaptureModeManager.SwitchSource): Boolean {
		verifyAccess()

		// check current capture mode
		if (this.captureMode == captureMode) {
			// Asking for the current mode counts as success without touching the switch state.
			Log.v(TAG, "switchToCaptureMode() - Same capture mode")
			return true
		}

		// check enabling state
		if (!this.enabledCaptureModes.contains(captureMode)) {
			// Modes outside the enabled set are refused.
			Log.e(TAG, "switchToCaptureMode() - Unknown capture mode ", captureMode.id)
			return false
		}

		// check capturing state
		if (isCapturing) {
			// No switching is started while isCapturing is true.
			Log.e(TAG, "switchToCaptureMode() - Capturing, skip switching to ", captureMode.id)
			return false
		}
		Log.v(TAG, "switchToCaptureMode() - Start switching to ", captureMode.id)
		// The target is set first so that a switch already running picks it up, since
		// onCaptureModeEntered and onCaptureModeExited both read it.
		this.setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, captureMode)
		this.isSwitchingCaptureModeWhenActivityRunning = this.isActivityRunning
		// Event tracking reads the target just set, so this call must follow setReadOnly.
		trackSwitchModeEvent(source)

		// start switching if no switching is in progress
		when (switchingState) {
			// From NONE a new switch starts: PREPARING, then a preview suspension whose action
			// calls onReadyToSwitchCaptureMode and returns IN_PROGRESS. In any other state only
			// the target changes, and the running switch carries on to it.
			CaptureModeManager.CaptureModeSwitchState.NONE -> {
				// start to switch
				if (!setReadOnlyAndCheckFinalValue(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.PREPARING)) {
					Log.w(TAG, "switchToCaptureMode() - Interrupted")
					return false
				}
				// suspend camera preview
				if (this.cameraPreviewSuspendingHandle.isInvalid) {
					Log.w(TAG, "switchToCaptureMode() - Suspend camera preview to switch")
					this.cameraPreviewSuspendingHandle = cameraActivity.suspendCameraPreview(this.cameraPreviewSuspendingAction)
					// If preview cannot be suspended, the state returns to NONE and false is
					// returned.
					if (!this.cameraPreviewSuspendingHandle.isValid) {
						Log.e(TAG, "switchToCaptureMode() - Failed to suspend camera preview")
						setReadOnly(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, CaptureModeManager.CaptureModeSwitchState.NONE)
						return false
					}
				}
			}
			else -> Log.w(TAG, "switchToCaptureMode() - Switch when switching state is ", switchingState)
		}

		// complete
		return true
	}


	// Switch to default capture mode.
	@AccessOnDependencyThread
	override fun switchToDefaultCaptureMode(): Boolean {
		verifyAccess()

		// check camera lisrt
		if (!isCameraListReady) {
			// Before the camera list is ready no default is chosen; onCameraListReady makes the
			// first switch then.
			Log.e(TAG, "switchToDefaultCaptureMode() - Camera list is not ready")
			return false
		}

		// switch to default capture mode
		val defaultCaptureMode = selectDefaultCaptureMode()
		return if (defaultCaptureMode != null)
			switchToCaptureMode(defaultCaptureMode)
		else {
			Log.e(TAG, "switchToDefaultCaptureMode() - No default capture mode")
			false
		}
	}


	//Track Switch mode event
	@AccessOnDependencyThread
	fun trackSwitchModeEvent(source: CaptureModeManager.SwitchSource){
		// SwitchSource.NONE logs nothing; the three listed sources add Mode_Source, and any other
		// source logs the event with an empty bundle.
		val args = Bundle();
		when(source){
			CaptureModeManager.SwitchSource.NONE ->{
				return;
			}
			CaptureModeManager.SwitchSource.SLIDE_ON_PREVIEW ->{
				args.putInt("Mode_Source", EventTracker.SwitchModeModeSource.SLIDE_ON_PREVIEW.value)
			}
			CaptureModeManager.SwitchSource.CLICK_CAPTURE_MODES_PANEL ->{
				args.putInt("Mode_Source", EventTracker.SwitchModeModeSource.CLICK_CAPTURE_MODES_PANEL.value)
			}
			CaptureModeManager.SwitchSource.CLICK_MODE_INDICATOR ->{
				args.putInt("Mode_Source", EventTracker.SwitchModeModeSource.CLICK_MODE_INDICATOR.value)
			}
			else -> {}
		}
		// The target ID, already set by switchToCaptureMode, is then reported as a capture_mode
		// trace; IDs not listed map to UNKNOWN.
		eventTracker?.logEvent("Switch.Mode", args)
		var captureModeToSwitch:CaptureMode? = this.captureModeToSwitch
		if (captureModeToSwitch != null) {
			if (eventTracker != null) {
				when (captureModeToSwitch.id) {
					"Bokeh" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.BOKEH.value)
					"Manual" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.MANUAL.value)
					"Night" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.NIGHT.value)
					"Panorama" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.PANORAMA.value)
					"Photo" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.PHOTO.value)
					"Time-lapse" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.TIMELAPSE.value)
					"Tilt-shift" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.TILTSHIFT.value)
					"Slow-motion" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.SLOWMOTION.value)
					"Video" -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.VIDEO.value)
					else -> eventTracker?.oneTrace("capture_mode", EventTracker.CaptureModeOneTrace.UNKNOWN.value)
				}
			}
		}

	}

	// Update preferred capture modes list.
	@AccessOnDependencyThread
	private fun updatePreferredCaptureModes() {
		// check state
		if (isServiceMode)
			// Nothing is loaded in service mode, so PROP_PREFERRED_CAPTURE_MODES keeps its value.
			return

		// load preference
		Log.v(TAG, "updatePreferredCaptureModes()")
		// A missing preference is read as a blank string.
		val prefContent = this.sharedPreferences?.getString(this.settingsKeyPreferredCaptureModeList, null) ?: ""
		val captureModeIds = prefContent.split(",")

		// resolve capture mode IDs
		val ids: List<String>
		// A missing or blank preference splits into one blank element; the defaults are then
		// stored, each URL-encoded and followed by a comma, as in
		// "Time-lapse,Panorama,...,Manual,", and used directly.
		if (captureModeIds.size == 1 && captureModeIds[0].isEmpty()) {
			val prefValue = StringBuilder()
			for (id in  DEFAULT_PREFERRED_CAPTURE_MODE_IDS) {
				prefValue.append(URLEncoder.encode(id, StandardCharsets.UTF_8.toString())).append(",")
			}
			this.sharedPreferences?.edit()
				?.putString(this.settingsKeyPreferredCaptureModeList, prefValue.toString())
				?.apply()
			ids = DEFAULT_PREFERRED_CAPTURE_MODE_IDS
		} else {
			ids = ArrayList()
			// Stored IDs are URL-decoded one by one; IDs that match no enabled mode are dropped in
			// the next loop.
			for (id in captureModeIds) {
				ids.add(URLDecoder.decode(id, StandardCharsets.UTF_8.toString()))
			}
		}

		// update
		val captureModes = ArrayList<CaptureMode>()
		val idSet = HashSet<CaptureMode>()
		// Order is kept and repeats removed: "Photo,Video,Photo" yields [Photo, Video]; disabled
		// or unknown IDs are left out.
		for (id in ids) {
			val captureMode = findCaptureMode(id)
			if (captureMode != null && idSet.add(captureMode))
				captureModes.add(captureMode)
		}
		// When setReadOnly reports true and cameras are ready, the capture mode is reset to the
		// default.
		if (setReadOnly(CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES, captureModes.toList()) && isCameraListReady)
			switchToDefaultCaptureMode()
	}


	// Capture mode enabling state changed callback.
	private val captureModeEnablingStateChangedCB = object : PropertyChangedCallback<Boolean> {
		// The cast holds because onInitialize registers this callback on capture modes only.
		override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
			onCaptureModeEnablingStateChanged(source as CaptureMode, args.newValue)
		}
	}


	// Capture mode state changed callback.
	private val captureModeStateChangedCB = object : PropertyChangedCallback<CaptureMode.State> {
		// Forwards state changes; the re-posting and the state recheck happen in
		// onCaptureModeStateChanged.
		override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<CaptureMode.State>, args: PropertyChangeEventArgs<CaptureMode.State>) {
			onCaptureModeStateChanged(source as CaptureMode, args.newValue)
		}
	}


	// Callback for suspending camera preview
	private val cameraPreviewSuspendingAction = { this.onReadyToSwitchCaptureMode(); OperationResult.IN_PROGRESS }


	// Builder of capture mode manager.
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LAUNCH, CaptureModeManagerImpl::class) {
		/**
		 * Created at LAUNCH priority; the constructor is private, so this builder is the only way
		 * to create the manager.
		 */
		override fun create(cameraActivity: CameraActivity): Component {
			return CaptureModeManagerImpl(cameraActivity)
		}
	}


	// Constants
	companion object {

		// Static Members
		private val CAPTURE_MODE_BUILDERS: Array<ComponentBuilder> = arrayOf(
			BokehCaptureMode.Builder(),
			DocumentScanningCaptureMode.Builder(),
			ManualCaptureMode.Builder(),
			MicroscopeCaptureMode.Builder(),
			NightCaptureMode.Builder(),
			PanoramaCaptureMode.Builder(),
			PhotoCaptureMode.Builder(),
			SlowMotionCaptureMode.Builder(),
			TimeLapseCaptureMode.Builder(),
			VideoCaptureMode.Builder()
		)

		/**
		 * Preferred order used, and written back to preferences, when no list is stored.
		 */
		private val DEFAULT_PREFERRED_CAPTURE_MODE_IDS = listOf("Time-lapse", "Panorama", "Slow-motion", "Video", "Photo", "Bokeh", "Night", "Manual")
	}
}
