package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.EnablingState

/**
 * Action item to handle mode change of specific camera.
 */
abstract class SimpleCameraModeActionItem <TCamera : Camera, TMode : Any> : CameraModeActionItem<TCamera, TMode> {

	// Private members.
	private val enablingStateChangedCB = PropertyChangedCallback<EnablingState> { _, _, _ -> notifyEnablingStateChanged() }
	/**
	 * Any change of the camera's current mode, enabling state or supported modes is forwarded to
	 * the matching notify call, and the old and new values are ignored.
	 */
	private val currentModeChangedCB = PropertyChangedCallback<TMode> { _, _, _ -> notifyModeChanged() }
	private val supportedFlashModesChangedCB = PropertyChangedCallback<Set<TMode>> { _, _, _ -> notifySupportedModesChanged() }

	/**
	 * View ID of this item.
	 */
	override val viewId: Int?

	// Constructor.
	constructor(onePlusCamera: OnePlusCamera, camera: TCamera, viewId: Int?) : super(onePlusCamera, camera, viewId) {
		this.viewId = viewId
		// These callbacks are registered on the camera passed in, and this item holds them until
		// onRelease removes them.
		camera.addCallback(currentModePropertyKey, currentModeChangedCB)
		camera.addCallback(enablingStatePropertyKey, enablingStateChangedCB)
		camera.addCallback(supportedModesPropertyKey, supportedFlashModesChangedCB)
	}

	// Called to release.
	@AccessOnDependencyThread
	override fun onRelease() {
		// The callbacks are removed before super.onRelease() runs, so no notification reaches this
		// item while its release is in progress.
		camera.removeCallback(currentModePropertyKey, currentModeChangedCB)
		camera.removeCallback(enablingStatePropertyKey, enablingStateChangedCB)
		camera.removeCallback(supportedModesPropertyKey, supportedFlashModesChangedCB)
		super.onRelease()
	}

	/**
	 * Get current mode.
	 */
	@AccessOnDependencyThread
	protected final override val currentMode: TMode
		get() = camera[currentModePropertyKey]

	/**
	 * Get property key of enabling state.
	 */
	@ThreadSafe
	protected abstract val enablingStatePropertyKey: PropertyKey<EnablingState>

	/**
	 * Get current enabling state of camera.
	 */
	@AccessOnDependencyThread
	protected final override val enablingState: EnablingState get() = camera[enablingStatePropertyKey]

	/**
	 * Get property key of supported modes.
	 */
	@ThreadSafe
	protected abstract val supportedModesPropertyKey: PropertyKey<Set<TMode>>

	/**
	 * Get supported modes.
	 */
	@AccessOnDependencyThread
	protected final override val supportedModes: Set<TMode> get() = camera[supportedModesPropertyKey]

	/**
	 * Get property key of mode.
	 */
	@ThreadSafe
	protected abstract val currentModePropertyKey: PropertyKey<TMode>
}
