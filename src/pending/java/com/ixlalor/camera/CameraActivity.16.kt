package com.ixlalor.camera

import android.os.Bundle
import android.util.SparseArray
import android.view.OrientationEventListener
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.isValid
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.ui.KeyEventHandler

/**
 * Activity for camera application.
 */
 open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {
	private var camcorderBindingHandle:CamcorderBindingHandle? = null
	// (Visual debug feature only) Handle for camera preview state debug item.
	private var cameraPreviewStateDebugItemHandle:Handle? = null
	// Event tracker.
	private var eventTracker:EventTracker? = null
	// Active key event handlers by key code.
	private val activeKeyEventHandlerHandles = SparseArray<KeyEventHandlerHandle>()
	// List of registered camera filter handles
	private val cameraFilterHandles = ArrayList<CameraFilterHandle>()
	// List of registered camera lock handles
	private val cameraLockHandles = ArrayList<CameraLockHandle>()
	// List of registered key event handlers
	private val keyEventHandlerHandles = ArrayList<KeyEventHandlerHandle>()
	// Current rotation
	private var rotation:Rotation? = null
	// List of rotation lock handles
	private val rotationLockHandles = HashSet<RotationLockHandle>()
	// Latest orientation received from orientation listener.
	@Volatile
	internal var orientationFromListener = OrientationEventListener.ORIENTATION_UNKNOWN
	// Callback for camcorder state changes.
	private val camcorderStateChangedCallback:PropertyChangedCallback<Camcorder.State>
	
	
	/**
	 * Compact binding handle which holds a binding object of Camcorder and routes the handle close event.
	 */
	private inner class CamcorderBindingHandle(val camcorder:Camcorder) : InternalHandle("BindCamcorder") {
		// Close handle.
		override fun onClose(flags:Int) {
			this@CameraActivity.unbindCamcorder(this)
		}
	}
	
	
	/**
	 * Compact handle for camera filter.
	 */
	private inner class CameraFilterHandle(val filter:(Camera, Int)->Boolean) : InternalHandle("CameraFilter") {
		// Close handle.
		override fun onClose(flags:Int) {
			this@CameraActivity.unregisterCameraFilter(this)
		}
	}
	
	
	/**
	 * Compact handle for camera locking.
	 */
	private inner class CameraLockHandle : InternalHandle("LockCamera") {
		// Close handle.
		override fun onClose(flags:Int) {
			this@CameraActivity.unlockCamera(this)
		}
	}
	
	
	/**
	 * Compact handle for key event handler.
	 */
	private inner class KeyEventHandlerHandle(val handler:KeyEventHandler) : InternalHandle("KeyEventHandler") {
		// List of ignored key events
		val ignoredKeyEvents = HashSet<Int>()
		// Close handle.
		override fun onClose(flags:Int) {
			this@CameraActivity.unregisterKeyEventHandler(this)
		}
	}
	
	
	/**
	 * Compact handle for locking rotation.
	 */
	private inner class RotationLockHandle(val rotation:Rotation) : InternalHandle("LockRotation") {
		// Close handle.
		override fun onClose(flags:Int) {
			this@CameraActivity.unlockRotation(this)
		}
	}
	
	
	@AccessOnDependencyThread
	final override fun switchToNextCamera(): Boolean {
		this.verifyAccess()
		// Switching is refused unless preview is fully stopped, and the state is logged so the
		// refusal can be traced.
		if (!this.isCameraPreviewStopped) {
			Log.e(TAG, "switchToNextCamera() - Camera preview state is ${this@CameraActivity[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE]}")
			return false
		}
		val cameraList = this[OnePlusCamera.PROP_CAMERA_LIST]
		val size = cameraList.size
		if (size <= 0) {
			Log.e(TAG, "switchToNextCamera() - Empty camera list")
			return false
		}
		val currentCamera = this.camera
		val currentCameraPos = if (currentCamera != null) cameraList.indexOf(currentCamera) else -1
		Log.d(TAG, "switchToNextCamera() - Current camera is $currentCamera at position $currentCameraPos")
		// get next LensFacing
		val lensFacing = currentCamera?.lensFacing?.nextLensFacing ?: CameraInfo.LensFacing.BACK
		// try to obtain first camera with the same LensFacing
		var nextCamera:Camera? = null
		// Factory mode skips the matching lens facing pass, so selection falls through to the
		// first camera that passes every filter.
		if (!this.isFactoryMode) {
			run {
				var tryCount = 0
				// Starts one past the current camera; with no current camera the position is -1,
				// so the scan begins at index 0.
				var nextCameraPos = (currentCameraPos + 1) % cameraList.size
				// Makes at most size - 1 tries, so the current camera's own slot is never reached
				// when the current camera is in the list; with a single camera the loop does not
				// run.
				while (tryCount < size - 1) {
					// The finally block advances the index and count even when the loop breaks or
					// the cast throws, and it wraps with modulo so the scan goes round the list
					// once.
					try {
						val camera = cameraList[nextCameraPos] as Camera
						if (camera.lensFacing == lensFacing) {
							// check filter
							var selected = true
							// Every registered filter must accept the camera; the first rejection
							// stops the check.
							for (handle in this.cameraFilterHandles) {
								if (!handle.filter(camera, OnePlusCamera.FLAG_SELECT_NEXT_CAMERA)) {
									selected = false
									break
								}
							}
							// camera is selected
							if (selected) {
								nextCamera = camera
								break
							}
						}
					} finally {
						// increase index
						++tryCount
						nextCameraPos = (nextCameraPos + 1) % cameraList.size
					}
				}
			}
		}
		// get first camera if we cannot find suitable camera with same LensFacing
		if (nextCamera == null) {
			// Fallback ignores lens facing but scans the same positions, 0..size-2 giving size - 1
			// tries.
			var nextCameraPos = (currentCameraPos + 1) % cameraList.size
			for (tryCount in 0..size - 2) {
				try {
					val camera = cameraList[nextCameraPos] as Camera
					var selected = true
					for (handle in this.cameraFilterHandles) {
						if (!handle.filter(camera, OnePlusCamera.FLAG_SELECT_NEXT_CAMERA)) {
							selected = false
							break
						}
					}
					if (selected) {
						nextCamera = camera
						break
					}
				} finally {
					nextCameraPos = (nextCameraPos + 1) % cameraList.size
				}
			}
		}
		// switch camera
		if (nextCamera != null)
			return this.switchToCamera(nextCamera)
		Log.e(TAG, "switchToNextCamera() - No camera to switch")
		return false
	}
	
	
	// Synchronize state properties from camera
	@AccessOnDependencyThread
	private fun syncStatesFromCamera() {
		val camera = this.camera
		if (camera != null) {
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_STATE, camera[Camera.PROP_STATE])
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, camera[Camera.PROP_PREVIEW_STATE])
			this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, camera[Camera.PROP_IS_PREVIEW_RECEIVED])
		}
		else {
			// With no camera, the mirrored state reads as closed, preview unavailable and nothing
			// received.
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_STATE, Camera.State.CLOSED)
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, OperationState.UNAVAILABLE)
			this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, false)
		}
	}
	
	
	// Synchronize state properties to camera
	@AccessOnDependencyThread
	private fun syncStatesToCamera() = this.camera?.set(Camera.PROP_CAPTURE_ROTATION, this[OnePlusCamera.PROP_ROTATION])
	
	
	// Track camera launch event.
	@AccessOnDependencyThread
	private fun trackCameraLaunchEvent(startMode:OnePlusCamera.StartMode) {
		// track event
		run {
			val data = Bundle()
			val startModeValue = when (startMode) {
				// Secure and normal variants map to the same launch mode; any start mode not
				// listed counts as photo.
				OnePlusCamera.StartMode.NORMAL_FRONT_PHOTO, OnePlusCamera.StartMode.SECURE_FRONT_PHOTO -> EventTracker.LaunchStartMode.SELFIE.value
				OnePlusCamera.StartMode.NORMAL_BOKEH, OnePlusCamera.StartMode.SECURE_BOKEH -> EventTracker.LaunchStartMode.BOKEH.value
				OnePlusCamera.StartMode.NORMAL_MANUAL -> EventTracker.LaunchStartMode.MANUAL.value
				OnePlusCamera.StartMode.NORMAL_VIDEO, OnePlusCamera.StartMode.SECURE_VIDEO, OnePlusCamera.StartMode.SERVICE_VIDEO -> EventTracker.LaunchStartMode.VIDEO.value
				else -> EventTracker.LaunchStartMode.PHOTO.value
			}
			data.putInt("start_mode", startModeValue)
			// Service mode overrides the launching source; unknown sources are logged as 0.
			val sourceValue = if (this.isServiceMode)
				EventTracker.LaunchSource.SERVICE.value
			else when (this.get(OnePlusCamera.PROP_CAMERA_LAUNCHING_SOURCE)) {
				OnePlusCamera.LaunchingSource.NORMAL -> EventTracker.LaunchSource.NORMAL.value
				OnePlusCamera.LaunchingSource.WIGGLE -> EventTracker.LaunchSource.WIGGLE.value
				OnePlusCamera.LaunchingSource.POWER_KEY -> EventTracker.LaunchSource.POWER_KEY.value
				OnePlusCamera.LaunchingSource.GESTURE -> EventTracker.LaunchSource.GESTURE.value
				else -> 0
			}
			data.putInt("Source", sourceValue)
			this.eventTracker?.logEvent("camera.launch", data)
		}
		
		this.eventTracker?.oneTrace("capture_mode",
				when (startMode) {
					// Front photo start modes trace as PHOTO; start modes not listed trace as
					// UNKNOWN.
					OnePlusCamera.StartMode.NORMAL_FRONT_PHOTO -> EventTracker.CaptureModeOneTrace.PHOTO.value
					OnePlusCamera.StartMode.NORMAL_MANUAL -> EventTracker.CaptureModeOneTrace.MANUAL.value
					OnePlusCamera.StartMode.NORMAL_VIDEO -> EventTracker.CaptureModeOneTrace.VIDEO.value
					OnePlusCamera.StartMode.NORMAL_BOKEH -> EventTracker.CaptureModeOneTrace.BOKEH.value
					OnePlusCamera.StartMode.SECURE_FRONT_PHOTO -> EventTracker.CaptureModeOneTrace.PHOTO.value
					OnePlusCamera.StartMode.SECURE_VIDEO -> EventTracker.CaptureModeOneTrace.VIDEO.value
					OnePlusCamera.StartMode.SECURE_BOKEH -> EventTracker.CaptureModeOneTrace.BOKEH.value
					OnePlusCamera.StartMode.SERVICE_VIDEO -> EventTracker.CaptureModeOneTrace.VIDEO.value
					else -> EventTracker.CaptureModeOneTrace.UNKNOWN.value
				}
		)
		// Camera details are traced only when a camera and the value exist.
		this.camera?.rawId?.let { this.eventTracker?.oneTrace("connected_camera_ids", it) }
		this.camera?.lensType?.let { this.eventTracker?.oneTrace("active_camera_type", when (it) {
			CameraInfo.LensType.DEFAULT -> EventTracker.CaptureTypeOneTrace.DEFAULT.value
			CameraInfo.LensType.WIDE -> EventTracker.CaptureTypeOneTrace.WIDE.value
			CameraInfo.LensType.TELE -> EventTracker.CaptureTypeOneTrace.TELE.value
			CameraInfo.LensType.MULTIPLE -> EventTracker.CaptureTypeOneTrace.MULTIPLE.value
		}) }
	}
	
	
	// Unbind camcorder.
	@AccessOnDependencyThread
	private fun unbindCamcorder(handle:CamcorderBindingHandle) {
		this.verifyAccess()
		
		// check current status
		if (this.camcorderBindingHandle != handle)
			return
		
		// stop preview
		Log.w(TAG, "unbindCamcorder() - Unbind from ${handle.camcorder}")
		// Preview is stopped before the binding and callback are dropped; -1 is passed when the
		// timeout feature gives no value.
		this.stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1L))
		
		// detach from current camcorder
		this.camcorderBindingHandle = null
		this.camcorder?.removeCallback(Camcorder.PROP_CAMCORDER_STATE, this.camcorderStateChangedCallback)
		
		// clear property
		this.setReadOnly(OnePlusCamera.PROP_CAMCORDER, null)
	}
	
	
	// Unlock current camera.
	@AccessOnDependencyThread
	private fun unlockCamera(handle:CameraLockHandle) {
		this.verifyAccess()
		
		// get handle
		if (!this.cameraLockHandles.remove(handle))
			return
		if (FEATURE_TRACK_CAMERA_LOCK.isTrue) {
			Log.t(TAG, "unlockCamera() - Unlock $handle, ${this.cameraLockHandles.size} handle(s) remain")
			Log.printShortStackTrace(TAG)
		}
		if (this.cameraLockHandles.isNotEmpty())
			return
		
		// no lock handles
		this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_LOCKED, false)
	}
	
	
	// Unlock rotation.
	@AccessOnDependencyThread
	private fun unlockRotation(handle:RotationLockHandle) {
		this.verifyAccess()
		
		// get handle
		if (!this.rotationLockHandles.remove(handle))
			return
		if (FEATURE_TRACK_ROTATION_LOCK.isTrue) {
			Log.t(TAG, "unlockRotation() - Unlock $handle, ${this.rotationLockHandles.size} handle(s) remain")
			Log.printShortStackTrace(TAG)
		}
		if (this.rotationLockHandles.isNotEmpty()) {
			// set remaining rotation
			val oldRotation = this.rotation
			// When some locks remain, the rotation from the last handle left in the set is
			// applied. HashSet order is not insertion order, so this handle is not necessarily the
			// most recent lock.
			val newRotation = this.rotationLockHandles.last().rotation
			this.rotation = newRotation
			this.notifyPropertyChanged(OnePlusCamera.PROP_ROTATION, oldRotation, newRotation)
			return
		}
		
		// no rotation handles
		Log.w(TAG, "unlockRotation()")
		this.setReadOnly(OnePlusCamera.PROP_IS_ROTATION_LOCKED, false)
		// After the last lock is released, the latest listener orientation is reapplied with the
		// second argument set to true so the rotation catches up with the device.
		this.onDeviceOrientationChanged(this.orientationFromListener, true)
	}
	
	
	// Unregister camera filter
	@AccessOnDependencyThread
	private fun unregisterCameraFilter(handle:CameraFilterHandle) {
		this.verifyAccess()
		this.cameraFilterHandles.remove(handle)
	}
	
	
	// Unregister key event handler.
	@AccessOnDependencyThread
	private fun unregisterKeyEventHandler(handle:KeyEventHandlerHandle) {
		this.verifyAccess()
		
		// get handle
		if (!this.keyEventHandlerHandles.remove(handle))
			return
		
		// remove from active list
		var removeKeys:MutableSet<Int>? = null
		// Keys are gathered first and deleted afterwards, because deleting inside this loop would
		// shift the SparseArray indices being walked.
		for (i in 0 until this.activeKeyEventHandlerHandles.size()) {
			// Identity comparison; one handler may be active for several key codes, and each of
			// those keys is removed.
			if (this.activeKeyEventHandlerHandles.valueAt(i) === handle) {
				val keyCode = this.activeKeyEventHandlerHandles.keyAt(i)
				if (removeKeys == null)
					removeKeys = HashSet()
				removeKeys.add(keyCode)
				Log.w(TAG, "unregisterKeyEventHandler() - Active key event handler ${handle.handler} for $keyCode has been removed")
			}
		}
		removeKeys?.run { for (keyCode in this)
			this@CameraActivity.activeKeyEventHandlerHandles.delete(keyCode)
		}
	}
	
	
	// Update camera preview state debug item.
	@AccessOnDependencyThread
	private fun updateCameraPreviewStateDebugItem() {
		// The item is closed and its handle cleared outside debug mode or in factory mode.
		if (!this.isDebugMode || this.isFactoryMode) {
			this.cameraPreviewStateDebugItemHandle = Handle.close(this.cameraPreviewStateDebugItemHandle)
			return
		}
		val debugView = this.visualDebugView ?: return
		var handle = this.cameraPreviewStateDebugItemHandle
		// The debug item is created lazily, and created again if the stored handle was closed or
		// is null.
		if (!handle.isValid) {
			handle = debugView.createItem(VisualDebugView.ItemPriority.HIGH)
			this.cameraPreviewStateDebugItemHandle = handle
		}
		if (handle != null)
			debugView.updateItem(handle, "Preview state: ${this[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE]}")
	}
}
